/*
 * Holds one Paint, opaque black serif at 14 without anti-aliasing, that Draw's text methods use.
 */
package com.telrozo.noruhito;

import android.graphics.Paint;
import android.graphics.Typeface;

class Font {
	Paint Font=null;
	Font(){
	 	Font = new Paint();
	 	Font.setARGB(255, 0, 0, 0);
	 	Font.setTypeface(Typeface.SERIF);
	 	Font.setTextSize(14f);
	 	Font.setAntiAlias(false);
	}
};
