/*
 * Hosts the GameMain view full-screen and passes lifecycle and options-menu events to it by
 * writing fields on that one instance. onCreate builds the view, installs it and calls run.
 * onPause and onResume pause or resume the first looping sound, flip LoopingFlg and set
 * RestartFlg. Each menu choice only stores a flag (MenuBtn, ExitBtn, SelectBtn) for the game code
 * to act on. The BGM entry also toggles and saves the volume. Every callback other than onCreate
 * dereferences base, so it relies on onCreate having run first.
 */
package com.telrozo.noruhito;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import java.util.Locale;

public class GameMainActivity extends Activity  {

	GameMain base = null;
	 /**
	  * Only item4 is read again later, to swap its icon when BGM is toggled; in the non-Japanese
	  * branch item0 to item3 stay unassigned.
	  */
	 MenuItem item0;
	 MenuItem item1;
	 MenuItem item2; 
	 MenuItem item3; 
	 MenuItem item4; 
	 @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		base = new GameMain(this);
		setContentView(base);
		base.setKeepScreenOn(true);
		base.run();
               
    }
	 
	 @Override
	 protected void onPause()
	 {
     super.onPause();
     if (base.lpSound[0] != null)  base.lpSound[0].pause();
     base.LoopingFlg = 0;
     // RestartFlg is set to 1 on both pause and resume, so the game sees a restart request after
     // either transition.
     base.RestartFlg = 1;
	 }
	 @Override
	 protected void onResume()
	 {
	     super.onResume();
	     if (base.lpSound[0] != null)  base.lpSound[0].play();
	     base.LoopingFlg = 1;
	     base.RestartFlg = 1;
	 }

	 //３．終了時の処理（finish。quitとかの処理）
	public void exit() { this.finish (); }
	///オプションメニュー
	///オプションメニューの登録
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Locale.equals needs an exact match with ja_JP; every other default locale, including
		// other Japanese variants, gets the English labels.
		if (Locale.JAPAN.equals(Locale.getDefault())) {
		   // The item ids 0 to 4 are the values onOptionsItemSelected switches on, so the ids and
		   // the case labels must change together.
		   int button_id = 0;
		   int index = 0;
		   int group_id = 0;
		   item0 = menu.add(group_id, button_id, index, "タイトル");
		   item0.setIcon(android.R.drawable.ic_menu_rotate);
		   button_id = 1;
		   item1 = menu.add(group_id,button_id,index,"終了");
		   item1.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		   button_id = 2;
		   item2 = menu.add(group_id,button_id,index,"説明");
		   item2.setIcon(android.R.drawable.ic_menu_help);
		   button_id = 3;
		   item3 = menu.add(group_id,button_id,index,"ランキングを見る");
		   item3.setIcon(android.R.drawable.ic_menu_view);
		   button_id = 4;
		   item4 = menu.add(group_id,button_id,index,"BGM");
		   item4.setIcon(android.R.drawable.ic_lock_silent_mode_off);
		} else {
			//strings.xmlからリソースを読み出してメニューにセットしても良し
			//今回は生リテラルで
			int button_id = 0;
			int index = 0;
			int group_id = 0;
			menu.add(group_id,button_id,index,"title").setIcon(android.R.drawable.ic_menu_rotate);
			button_id = 1;
			menu.add(group_id,button_id,index,"quit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			button_id = 2;
			menu.add(group_id,button_id,index,"explanation(site)").setIcon(android.R.drawable.ic_menu_help);
			button_id = 3;
			menu.add(group_id,button_id,index,"net ranking(site)").setIcon(android.R.drawable.ic_menu_view);
			button_id = 4;
			item4 = menu.add(group_id,button_id,index,"BGM");
			item4.setIcon(android.R.drawable.ic_lock_silent_mode_off);
		}
	   return true;
	}
	
	//メニューが閉じたときに呼ばれる
    @Override
    public void onOptionsMenuClosed (Menu menu){
        super.onOptionsMenuClosed  (menu);
        // Closing the menu clears MenuBtn unless the title item set it to 1, which keeps that
        // request alive for the game loop.
        if (base.MenuBtn != 1)   base.MenuBtn = 0;
    }
	//オプションメニューの選択didしたときの処理
	@Override
	public boolean onOptionsItemSelected(MenuItem Item) {
	  switch(Item.getItemId()){
	      case 0:
	    	  base.MenuBtn = 1;
	  	      break;
	    case 1:
	      base.ExitBtn = 99;
	      break;
	    case 2:
	  	  base.SelectBtn = 2;
	      break;
	    case 3:
	  	  base.SelectBtn = 3;
	      break;
	    case 4:
	      // Toggles between silent and full: BgmVol 0 becomes 5 with the sound-on icon, and any
	      // other value becomes 0 with the silent icon.
	      if (base.BgmVol == 0) {
	  		  base.BgmVol = 5;
		      item4.setIcon(android.R.drawable.ic_lock_silent_mode_off);
	      } else {
	  		  base.BgmVol = 0;
		      item4.setIcon(android.R.drawable.ic_lock_silent_mode);
	      }
  	      // Overwrites the first character of text2 with 5 minus BgmVol, so on writes "0" and off
  	      // writes "5"; text2 must be at least one character long.
  	      base.s.text2 = (5-base.BgmVol) + base.s.text2.substring(1);
  	      base.s.Save();
  	      // BgmVol*20 maps 5 to 100 and 0 to 0; any exception from the sound call is swallowed, so
  	      // the saved setting still stands.
  	      try {if (base.lpSound[0] != null)  base.lpSound[0].SetSoundVolum(base.BgmVol*20);}
  	      catch (Exception e) {}
  	      break;
	  }
	  return true;
	}
}
