/*
 * Builds yes/no, OK-only and one-to-three-button alert dialogs that cannot be cancelled. Each
 * button listener writes its code, 0, 1 or 2, into the shared field ret and sets the activity
 * result. Show, Show3 and Show5 post the dialog to the handler and return at once. Show2, Show4
 * and Show6 wrap them and poll ret until a button is pressed or c.Gmode changes. Because ret is
 * shared, only one answer can be pending at a time.
 */
package com.telrozo.noruhito;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

public class Dialogs {
    AlertDialog.Builder ad;
	String title;
	String message;
	Handler handler = new Handler();
	/**
	 * ret is volatile because the listener writes it and a waiting loop on another thread reads
	 * it; -1 means no answer yet.
	 */
	volatile int ret=-1;

	GameMain c;

	Dialogs(GameMain c2){
	 	c=c2;
	}

	int Show( Activity activity, String titleText,String messageText){
		ret=-1;
		title=titleText;
		message=messageText;

		String  Yname,Nname ;
		// LocaleFlg 0 picks Japanese labels, and any other value picks English.
		if (c.LocaleFlg==0){
			Yname="はい";
			Nname="いいえ";
		}else{
			Yname="Yes";
			Nname="No";
		}

		ad=new AlertDialog.Builder( activity );
		ad.setTitle(title);
        ad.setMessage(message);
		ad.setPositiveButton(Yname,new DialogInterface.OnClickListener( ) {
                     public void onClick(DialogInterface dialog,int whichButton) {
                 		activity.setResult(Activity.RESULT_OK);
                 		ret=0;
                     } });
         ad.setNegativeButton(Nname,new DialogInterface.OnClickListener( ) {
                     public void onClick(DialogInterface dialog,int whichButton) {
                    	 //キャンセルする
                  		activity.setResult(Activity.RESULT_CANCELED);
                  		ret=1;
                     } });
		// The dialog is built and shown through the handler after 1 ms; if showing throws, ret
		// stays -1.
		handler.postDelayed( new Runnable (){
			public void run(){
         		try {
         			ad.setCancelable(false);
			  		ad.create( );
			  		ad.show( );
         		} catch (Exception e) {}
			}
	  	} ,1);
		// This returns before the dialog appears, so a caller that needs the answer uses Show2.
		return ret;
	}
	int Show2( String title ,String mess){
		int Gmodeback=c.Gmode;
		ret=-1;

		// The wait ends on a button press, giving 0 or 1, or when c.Gmode leaves its value at
		// entry, giving -1.
		Show(c.activity,title,mess);

		while(ret<0 && c.Gmode==Gmodeback)c.l.sleep(5);
		return ret;
	}

	/**
	 * Only the OK button exists, so any answer is 0.
	 */
	int Show3( Activity activity, String titleText,String messageText){
		ret=-1;
		title=titleText;
		message=messageText;

		ad=new AlertDialog.Builder( activity );
		ad.setTitle(title);
        ad.setMessage(message);
		ad.setPositiveButton("OK",new DialogInterface.OnClickListener( ) {
                     public void onClick(DialogInterface dialog,int whichButton) {
                 		activity.setResult(Activity.RESULT_OK);
                 		ret=0;
                     } });
		handler.postDelayed( new Runnable (){
    		public void run(){
         		try {
         			ad.setCancelable(false);
			  		ad.create( );
			  		ad.show( );
         		} catch (Exception e) {}
			}
	  	} ,1);
		return ret;
	}
	int Show4( String title ,String mess){
		int Gmodeback=c.Gmode;
		ret=-1;

		// It waits like Show2, so it returns 0 on OK or -1 if c.Gmode changed first.
		Show3(c.activity,title,mess);

		while(ret<0 && c.Gmode==Gmodeback)c.l.sleep(5);
		return ret;
	}

	/**
	 * btnnum sets the buttons: 1 gives the positive button (0), 2 adds the neutral one (1) and 3
	 * adds the negative one (2). btn needs that many entries, and with 0 no button can set ret.
	 */
	int Show5( Activity activity, String titleText,String messageText,String[] btn,int btnnum){
		ret=-1;
		title=titleText;
		message=messageText;

		ad=new AlertDialog.Builder( activity );
		ad.setTitle(title);
        ad.setMessage(message);
        if(btnnum>0){
        	ad.setPositiveButton(btn[0],new DialogInterface.OnClickListener( ) {
        		public void onClick(DialogInterface dialog,int whichButton) {
        			activity.setResult(Activity.RESULT_OK);
        			ret=0;
        		} });
		}
        if(1<btnnum){
        	ad.setNeutralButton(btn[1],new DialogInterface.OnClickListener( ) {
        		public void onClick(DialogInterface dialog,int whichButton) {
        			activity.setResult(Activity.RESULT_CANCELED);
        			ret=1;
        		} });
		}
        if(2<btnnum){
        	ad.setNegativeButton(btn[2],new DialogInterface.OnClickListener( ) {
                     public void onClick(DialogInterface dialog,int whichButton) {
                  		activity.setResult(Activity.RESULT_FIRST_USER);
                  		ret=2;
                     } });
        }

		handler.postDelayed( new Runnable (){
    		public void run(){
         		try {
         			ad.setCancelable(false);
			  		ad.create( );
			  		ad.show( );
         		} catch (Exception e) {}
			}
	  	} ,1);
		return ret;
	}
	int Show6( String title ,String mess,String[] btn,int btnnum){
		int Gmodeback=c.Gmode;
		ret=-1;

		// With btnnum 0, only a change of c.Gmode ends this wait.
		Show5(c.activity,title,mess,btn,btnnum);

		while(ret<0 && c.Gmode==Gmodeback)c.l.sleep(5);
		return ret;
	}
}
