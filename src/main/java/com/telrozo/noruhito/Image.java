/*
 * Wraps one Bitmap and reports its width and height.
 */
package com.telrozo.noruhito;

import android.graphics.Bitmap;

class Image {
	Bitmap bmp = null;
	int getWidth () { return bmp.getWidth(); }
	int getHeight() { return bmp.getHeight(); }
}
