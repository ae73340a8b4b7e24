/*
 * Shows a banner ad at the bottom of the screen and a small column of up to four image ads. The
 * constructor starts loading the banner and posts a job that builds a transparent full-screen
 * layout. In that layout a blank spacer pushes the banner to the bottom. Show, Hide and Release
 * send the codes 1, 0 and -1 to the handler, so the layout only changes on the handler's thread.
 * LoadAdsdStart fills the message and image slots in random order. AdsDraw and AdsSelect then draw
 * and hit-test those slots, and LoadAdsdEnd releases the images.
 */
package com.telrozo.noruhito;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Random;

// AdViewクラス
// AdMod を使うとき
public class Ads_AdMob extends Activity {

	Handler handler = new Handler();
	int inputflg=0;

	String str;

	LinearLayout layout=null;
	Runnable layoutRunnable;
	AdView adsview=null;

	Handler handler2 = new Handler();
	LinearLayout layout2=null;
	Runnable adsRunnable;

	int plm2=0;
	/**
	 * Slot i of lpAdsMess goes with slot i of lpAdsImage; only slots 0 to 3 are ever filled.
	 */
	String[] lpAdsMess = new String[100];
	Image[] lpAdsImage = new Image[100];

	GameMain c;

    Ads_AdMob(GameMain c2){
        c=c2;

 		// The banner starts loading at once; the layout job attaches it later, only if it is still
 		// non-null then.
 		adsview = new AdView(c.activity,AdSize.BANNER,"YOUR_ADMOB_PUBLISHER_ID");
		AdRequest adrq = new AdRequest();
		adsview.loadAd(adrq);

    	// 広告レイアウトの表示・非表示・解放
    	handler = new Handler() {
    		public void handleMessage(Message msg) {
    			// -1 detaches and drops the layout and destroys the banner. After it, Show and Hide
    			// find layout null and do nothing.
    			if( msg.what==-1 ){
    				if(layout!=null){
						layout.setEnabled(false);
						layout.removeAllViews();
						layout.removeCallbacks(layoutRunnable);
						layout.setVisibility(View.INVISIBLE);
						layout.destroyDrawingCache();
    				}
    				if(adsview!=null){
						adsview.destroy();
    				}
					adsview=null;
					layout=null;
					System.gc();
    			}
    			if( msg.what==0 ){
    				if(layout!=null){
						layout.setEnabled(false);
		        		layout.setGravity(Gravity.CENTER_HORIZONTAL); //位置を中央にしておく
						layout.setVisibility(View.INVISIBLE);
    				}
    			}
    			if( msg.what==1 ){
    				if(layout!=null){
						layout.setEnabled(true);
		        		layout.setGravity(Gravity.CENTER_HORIZONTAL); //位置を中央にしておく
    					layout.setVisibility(View.VISIBLE);
    				}
    			}
    			super.handleMessage(msg);
    		}
    	};
    	// The job is kept in layoutRunnable so that Release can cancel it if it has not run yet.
    	handler.postDelayed( layoutRunnable = new Runnable(){
    		public void run() {
				int w=c.ViewWidth;
				// The banner height follows the width at a 6.4 ratio: a width of 480 gives a
				// height of 75.
				int h=(int)(w/6.4f);
				// 一番下に広告を表示させる
				layout = new LinearLayout(c.activity);
				layout.setBackgroundColor(Color.argb(0,0,0,0)); //透明色とする
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER_HORIZONTAL); //位置を中央にしておく
				// Activityに貼り付け
				LinearLayout.LayoutParams vw = new LinearLayout.LayoutParams(c.ViewWidth,c.ViewHeight);	//最大の領域
				c.activity.addContentView(layout,vw);

				TextView text1 = new TextView(c.activity);
				text1.setText(" ");		//スペースとする
				text1.setTextSize(10);
				// The spacer takes all the height above the banner: with ViewHeight 800 and h 75
				// it is 725 tall.
				text1.setHeight(c.ViewHeight-h);
				text1.setTextColor(Color.rgb(255,255,255));
				LinearLayout.LayoutParams layoutWrap = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				text1.setLayoutParams(layoutWrap);
				layout.addView(text1);

				if(adsview!=null){
					//広告を作る
					adsview.setBackgroundColor(Color.argb(128,0,0,0));
					LinearLayout.LayoutParams layout1 = new LinearLayout.LayoutParams(w,h);
            	        adsview.setLayoutParams(layout1);
					layout.addView(adsview);
				}
				// The layout starts hidden and disabled and stays so until Show sends 1.
				layout.setEnabled(false);
				layout.setVisibility(View.INVISIBLE);
    		}
    	},0);

	}

	void Release(){
		handler.sendEmptyMessage(-1);
		// Cancelling the pending job keeps the layout from being built after the -1 message has
		// cleared it.
		handler.removeCallbacks(layoutRunnable);
		layoutRunnable=null;
	}

	void Show(){
		handler.sendEmptyMessage(1);
	}

	void Hide(){
		handler.sendEmptyMessage(0);
	}

	//////////////////////////////////////////////////////////////////////
	// 広告をロードする　START

	void LoadAdsdStart(){
		handler2.postDelayed( adsRunnable= new Runnable(){
			public void run(){
				int j=0;
				roll rl = new roll(c);
				// 従来の広告を使う
				String AdsMess = rl.GetKoukoku1(c.LocaleFlg);

				// With no message list, no slots are filled.
				if(AdsMess==null)return;

	            Random rand = new Random(System.currentTimeMillis());

    			String web[] = AdsMess.split(",");

    			int num=web.length;
    			int tmp;
    			// Each index gets a random key, and the bubble sort moves ids with their keys, so
    			// id ends as a random order: keys 5, -2, 9 give ids 1, 0, 2.
    			int[] key = new int[num+1];
    			int[] id = new int[num+1];
    			// ランダムなキーで並び替えて広告の順番を混ぜる
    			for(int i=0;i<num;i++){
    				key[i]=rand.nextInt();
    				id[i]=i;
    			}
    			for(int i=0;i<num-1;i++) {
    				for(int k=num-1;k>i;k--) {
    					if(key[k-1]>key[k]) {
    						tmp=key[k-1];
    						key[k-1]=key[k];
    						key[k]=tmp;
    						tmp=id[k-1];
    						id[k-1]=id[k];
    						id[k]=tmp;
    					}
    				}
    			}

    			j=0;
    			for(int i=0;i<num;i++){
    				//広告の内容
    				lpAdsMess[j] = web[id[i]];

					//広告用の画像を取得する
					String str = "png"+(id[i]/10)+(id[i]%10)+".png";
					lpAdsImage[j] = rl.GetKoukoku2(str,c.LocaleFlg);
					// j only advances when an image was found, so a message without an image is
					// overwritten by the next one.
					if(lpAdsImage[j]!=null)j++;

	    			// Filling stops after four usable slots.
	    			if(j>=4)break;
    			}

			}
		},0);
	}

    void LoadAdsdEnd(){
    	for(int i=0;i<5;i++){
    		if(lpAdsImage[i]!=null)c.l.ReleaseImage(lpAdsImage[i]);
    		lpAdsImage[i]=null;
    	}
		handler2.sendEmptyMessage(-1);
		// This cancels the loading job if it has not started yet.
		handler2.removeCallbacks(adsRunnable);	//広告の表示取り消し
		adsRunnable=null;
		c.l.sleep(5);
    }

    void AdsDraw(Canvas g, int px,int py){
		int i;

		// Slot i is drawn as a 40 by 40 box at px, py+50i in Draw's doubled logical units.
		for(i=0;i<4;i++){
			if(lpAdsImage[i]==null)continue;
			//下に広告を表示させる
			c.d.drawScaledImage(g,lpAdsImage[i],px+0,py+0+i*50,40,40, 0,0,40,40);
		}

    }

    int AdsSelect(int px,int py,int xx,int yy,int xx2,int yy2){
    	// 広告を選択する
    	int i;

		// Hit-testing runs only when xx and yy are negative and xx2 and yy2 positive; the point
		// tested is (xx2, yy2).
		if( xx<0 && yy<0 && xx2>0 && yy2>0 ){
			for(i=0;i<4;i++){
				if(lpAdsImage[i]==null)continue;
				//タッチされたかチェックする
	    		if((px-5)<xx2 && xx2<(px+40+5) && (py+0+i*50-5)<yy2 && yy2<(py+0+i*50+40+5) ){
	    			// 広告をタッチした
	    			c.l.sleep(5);

	    	    	roll rl = new roll(c);
	    	    	rl.GoSite(lpAdsMess[i]);
	    			return 1;
	    		}
			}
		}
		// The result is 1 when a slot was touched and its message passed to GoSite, and 0
		// otherwise.
		return 0;
    }


}
