/*
 * Shows an input overlay over the game view and blocks the calling thread until it closes. GetName
 * offers a text field for a name of up to six characters, and Number offers a spinner of the
 * values start through end. Each method stores a Runnable in layoutTask that builds the views and
 * posts it to handler. The caller then polls game.GetKeyData, pausing through game.l.sleep(20),
 * until inputflg becomes 1, the game mode changes or ExitBtn becomes 1. The OK button or handler
 * message 0 tears the overlay down and sets inputflg.
 */
package com.telrozo.noruhito;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

class InputName {

	/**
	 * Handler() binds to the Looper of the thread that constructs InputName. GetName and Number
	 * must therefore be called from another thread, or the posted layout task and the close
	 * message could never run while they poll.
	 */
	Handler handler = null;
	/**
	 * Stays 0 while the overlay is open and becomes 1 when it closes. It is volatile because the
	 * handler thread writes it while the caller's loop reads it.
	 */
	volatile int inputflg = 0;
	GameMain game = null;
	LinearLayout layout = null;
	Button btnRead = null;
	/**
	 * Holds the pre-filled value on entry and the result on exit; it is volatile for the same
	 * cross-thread reason as inputflg.
	 */
	volatile String name;
	EditText editText = null;
	TextView text1    = null;
	TextView text2 = null;
	Spinner  spinner  = null;
	/**
	 * The spinner settings are copied into fields so the anonymous layout Runnable can read them
	 * after Number has stored them.
	 */
	int numSel;
	int numStart;
	int numEnd;
	String numMess = "";
	String numUnit = "";
	
	InputName(GameMain base){
		game = base;
    	handler = new Handler(){
		//メッセージを受け取ったときの処理
		@Override
		public void handleMessage(Message msg){
			// Message 0 closes the overlay without reading the input, so name keeps the value it
			// had on entry.
			if (msg.what==0) {
				if (layout != null) {
					layout.setEnabled(false);
					layout.removeAllViews();
					layout.removeCallbacks(layoutTask);
					layout.setVisibility(View.INVISIBLE);
					layout.destroyDrawingCache();
					((ViewGroup) layout.getParent()).removeView(layout);
				}
				// Set even when no layout exists yet, so a waiting caller is released whichever
				// way the overlay closes.
				inputflg = 1;
				if (editText != null) {
					// Hides the soft keyboard through the field's window token before the
					// reference is dropped below.
					InputMethodManager imm = (InputMethodManager)game.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
				btnRead = null;
				editText = null;
				text1 = null;
				text2 = null;
				spinner = null;
				layout = null;
				System.gc();
			}
			super.handleMessage(msg);
		}
		};
	}
	
	String GetName(String Name) {
		// The mode at entry; if the game mode changes while waiting, the overlay is closed.
		int GmodeBack = game.Gmode;
		name = Name;
		inputflg = 0;
layoutTask = new Runnable(){
	@Override
	public void run(){

	layout = new LinearLayout(game.activity);						//レイアウトの作成
	layout.setBackgroundColor(Color.rgb(0, 0, 0));
	layout.setOrientation(LinearLayout.VERTICAL);					//縦に格納していくように設定
	layout.setGravity(Gravity.CENTER_HORIZONTAL);					//デフォルトは左寄りなので、中央に変更
	//    ContentViewの作成
	game.activity.addContentView(layout,
			new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,	//横いっぱい（MATCH_PARENT）
					LayoutParams.FILL_PARENT));						//縦いっぱい（MATCH_PARENT）
	//テキストビューにより文字の表示（wrap_content…文字のサイズにあわせて拡大縮小）
	text1 = new TextView(game.activity);
	if (game.LocaleFlg == 0) {
		text1.setText("名前を入力してください\r\n（最大６文字まで）");
	} else {
		text1.setText("your name\r\n(max is 6 character)");
	}
	text1.setTextSize(24);
	text1.setTextColor(Color.rgb(255,255,255));
	text1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
	layout.addView(text1);
	//edittext
	editText = new EditText(game.activity);
	// The field starts with the Name passed in, so confirming without edits returns it unchanged.
	editText.setText(name, TextView.BufferType.NORMAL);
	editText.setOnKeyListener(new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
		    // Enter key-down is consumed but does not submit. Back key-down hands focus back to
		    // the game view and sets ExitBtn to 1, which the wait loop turns into a close.
		    boolean ret = false;
		    // イベントを取得するタイミングには、ボタンが押されてなおかつエンターキーだったときを指定
		    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
				ret = true;
		    } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			    if (keyCode == KeyEvent.KEYCODE_BACK) {
			    		game.setFocusableInTouchMode(true);
			    		game.setClickable(true);
					game.requestFocus();
					game.ExitBtn = 1;
					ret = true;
			    }
				}
		    return ret;
		}
	});
	editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
		    if (hasFocus) {
				InputMethodManager imm = (InputMethodManager)game.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, 0);
		    } else {
				InputMethodManager imm = (InputMethodManager)game.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		    }
		}
	});
	// The filter caps typed input at six characters; a longer Name that comes back through message
	// 0 is cut by the check after the wait loop.
	editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
	editText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
	layout.addView(editText);
	text2 = new TextView(game.activity);
	// Large full-width-space TextViews act as blank padding rows. The text2 field is reassigned
	// below, so only the last spacer stays referenced.
	text2.setText("　");
	text2.setTextSize(64);
	text2.setTextColor(Color.rgb(255,255,255));
	text2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
	layout.addView(text2);
	//ボタンの生成と登録
	btnRead = new Button(game.activity);
	if (game.LocaleFlg == 0) {
		btnRead.setText(" 決定 ");
	} else {
		btnRead.setText(" ok ");
	}
	btnRead.setTextSize(24);
	btnRead.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the typed text (on an exception name keeps its previous value), removes the
			// overlay, and sets inputflg so the waiting caller returns.
			if (v == btnRead) {//OK ボタンを選択の時の処理
				try {
					name = editText.getText().toString();
				} catch (Exception e){}
				if (layout != null) {
					layout.setEnabled(false);
					layout.removeAllViews();
					layout.removeCallbacks(layoutTask);
					layout.setVisibility(View.INVISIBLE);
					layout.destroyDrawingCache();
					((ViewGroup) layout.getParent()).removeView(layout);
				}
				inputflg = 1;
				btnRead = null;
				editText = null;
				text1 = null;
				text2 = null;
				spinner = null;
				layout = null;
				System.gc();
			}
		}
	});
	btnRead.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
	layout.addView(btnRead);
	text2 = new TextView(game.activity);
	text2.setText("　");
	text2.setTextSize(78);
	text2.setTextColor(Color.rgb(255,255,255));
	text2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
	layout.addView(text2);
	// Taking focus fires the focus listener above, which shows the soft keyboard.
	editText.requestFocus();
	editText.setEnabled(true);
	}};
	// The views are built on the handler's thread after a 1 ms delay; the loop below starts at
	// once, so it may run before the overlay exists.
	handler.postDelayed(layoutTask, 1);
		do {
			game.GetKeyData();
			game.l.sleep(20);
			// A mode change closes the overlay and ends the wait at once, returning name as it
			// stands.
			if (game.Gmode != GmodeBack) {
				handler.sendEmptyMessage(0);
				GmodeBack = game.Gmode;
				break;
			}
			if (game.ExitBtn == 1) {
				handler.sendEmptyMessage(0);
				// Setting ExitBtn to 2 records that the back press has been handled, so the same
				// press does not close a later overlay.
				game.ExitBtn = 2;
				break;
			}
		} while (inputflg != 1);
		// Drops the layout task if it has not run yet, so no overlay is built after the caller has
		// returned.
		handler.removeCallbacks(layoutTask);
		layoutTask = null;
		System.gc();
		game.l.sleep(5);
		// Focus goes back to the game view so its own key and touch handling resumes.
		game.setFocusableInTouchMode(true);
		game.setClickable(true);
		game.requestFocus();
		game.requestFocusFromTouch();
		game.l.sleep(5);
		// For example, "abcdefgh" becomes "abcdef".
		if (name.length() > 6) {
			name = name.substring(0, 6);
		}
		return name;
    }
	/**
	 * Returns the chosen value as a decimal string. For example, with sel 3, start 1, end 10 and
	 * unit "pt", the items are "1pt" to "10pt", item index 2 ("3pt") starts selected, and picking
	 * "5pt" returns "5". sel must lie between start and end.
	 */
	String Number(String Name, String mess, int sel, String unit, int start, int end) {
		int GmodeBack = game.Gmode;
		name = Name;
		inputflg = 0;
		numSel   = sel;
		numStart = start;
		numEnd   = end;
		numMess  = mess;
		numUnit = unit;
layoutTask = new Runnable(){
	@Override
	public void run(){

	layout = new LinearLayout(game.activity);						//レイアウトの作成
	layout.setBackgroundColor(Color.rgb(0, 0, 0));
	layout.setOrientation(LinearLayout.VERTICAL);					//縦に格納していくように設定
	layout.setGravity(Gravity.CENTER_HORIZONTAL);					//デフォルトは左寄りなので、中央に変更
	//    ContentViewの作成
	game.activity.addContentView(layout,
			new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,	//横いっぱい（MATCH_PARENT）
					LayoutParams.FILL_PARENT));						//縦いっぱい（MATCH_PARENT）
	//テキストビューにより文字の表示（wrap_content…文字のサイズにあわせて拡大縮小）
	text1 = new TextView(game.activity);
	text1.setText(numMess);
	text1.setTextSize(22);
	text1.setTextColor(Color.rgb(255,255,255));
	text1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
	layout.addView(text1);
	//ドロップダウン
	ArrayAdapter<String> adapter = new ArrayAdapter<String>(game.activity, android.R.layout.simple_spinner_item);
	// ドロップダウンリストが選択された時に表示するレイアウトを設定。
	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	// adapter に項目を追加。
	for (int i=numStart;i<=numEnd;i++) {
		adapter.add("" +i+numUnit);
	}
	//spinner
	spinner = new Spinner(game.activity);
	layout.addView(spinner, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
	// Adapter を適用
	spinner.setAdapter(adapter);
	spinner.computeScroll();
	// Spinner positions count from start, so the value sel is at index sel minus start.
	spinner.setSelection(numSel - numStart);
	text2 = new TextView(game.activity);
	text2.setText("　");
	text2.setTextSize(64);
	text2.setTextColor(Color.rgb(255,255,255));
	text2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
	layout.addView(text2);
	//ボタンの生成と登録
	btnRead = new Button(game.activity);
	if (game.LocaleFlg == 0) {
		btnRead.setText(" 決定 ");
	} else {
		btnRead.setText(" ok ");
	}
	btnRead.setTextSize(24);
	btnRead.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == btnRead) {//OK ボタンを選択の時の処理
				try {
					// For an ArrayAdapter the item id is its position, so adding numStart turns
					// the position back into the value; for example, position 4 with start 1 gives
					// "5".
					name = "" + (spinner.getSelectedItemId() + numStart);
				} catch (Exception e){}
				if (layout != null) {
					layout.setEnabled(false);
					layout.removeAllViews();
					layout.removeCallbacks(layoutTask);
					layout.setVisibility(View.INVISIBLE);
					layout.destroyDrawingCache();
					((ViewGroup) layout.getParent()).removeView(layout);
					System.gc();
				}
				inputflg = 1;
				btnRead = null;
				editText = null;
				text1 = null;
				text2 = null;
				spinner = null;
				layout = null;
			}
		}
	});
	btnRead.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
	layout.addView(btnRead);
	text2 = new TextView(game.activity);
	text2.setText("　");
	text2.setTextSize(78);
	text2.setTextColor(Color.rgb(255,255,255));
	text2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
	layout.addView(text2);
	}};
	handler.postDelayed(layoutTask, 1);
		game.l.sleep(5);
		do {
			game.GetKeyData();
			game.l.sleep(20);
			// Unlike GetName, a mode change here does not break the loop; the wait ends when the
			// close message sets inputflg.
			if (game.Gmode != GmodeBack) {
				handler.sendEmptyMessage(0);
				GmodeBack = game.Gmode;
			}
			if (game.ExitBtn == 1) {
				handler.sendEmptyMessage(0);
				game.ExitBtn = 2;
				break;
			}
		} while (inputflg != 1);
		handler.removeCallbacks(layoutTask);
		layoutTask = null;
		System.gc();
		game.setFocusableInTouchMode(true);
		game.setClickable(true);
		game.requestFocus();
		game.l.sleep(5);
		return name;
    }
	/**
	 * Shared by both methods and by the teardown code, so two overlays must not be open at the
	 * same time.
	 */
	Runnable layoutTask;
}
