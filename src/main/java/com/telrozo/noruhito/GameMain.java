/*
 * Runs a tower-stacking game on an Android SurfaceView, with every screen drawn into one back
 * buffer image that Flip copies to the surface. The constructor calls init, which wires up the
 * helper objects, reads the saved volume and picks the Japanese or English assets. run waits for
 * the back buffer and then starts run2 on a single-thread executor, where a loop switches on Gmode
 * between Titel, GameMode, TotalScore and the other screens. UI-thread callbacks write the input
 * fields bt, nx, ny, touchX and touchY. Once per frame the game thread calls GetKeyData, which
 * shifts those values into previous-frame copies for press and release detection and runs the
 * confirmation dialogs. surfaceDestroyed sets LoopingFlg to 0, and GetKeyData then holds the game
 * thread until surfaceChanged sets it back to 1.
 */
package com.telrozo.noruhito;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GameMain extends SurfaceView implements SurfaceHolder.Callback
{
	Handler		handler=new Handler();
	Activity	activity;
	GameMainActivity gamemainactivity = null;
	Context		contexter = null;
	Loader		l = null;
	Draw		d = null;
	Paint		Font;
	Dialogs		Dia = null;
	Scratch		s = null;
	Net		net = null;
	Adv		a = null;
	Ads_AdMob	ads = null;
	InputName	inputname = null;
	SoundData[]	lpSound;
	/**
	 * Key state written by the UI thread: bt is 1 while the centre or enter key is held, and nx
	 * and ny are -1, 0 or 1 for the d-pad direction. The screen loops also overwrite bt from touch
	 * each frame.
	 */
	int bt=0;
	int nx=0;
	int ny=0;
	/**
	 * bt2, nx2 and ny2 hold the values saved at the previous GetKeyData call, taken through btbak,
	 * nxbak and nybak. So bt==1 && bt2==0 marks a fresh press, and bt==0 && bt2==1 marks a
	 * release.
	 */
	int bt2=0;
	int nx2=0;
	int ny2=0;
	int btbak=0;
	int nxbak=0;
	int nybak=0;
//////////////////////////////////////////////////
//	タッチデータ
/////////////////////////////////////////////////
	int[][] TouchEventPosition = new int[20][7];
	/**
	 * Pointer count of the most recent touch event. A failed read leaves the previous count in
	 * place.
	 */
	int TouchEventCount = 0;
	/**
	 * Physical display size used to scale raw touch coordinates to the 240x400 game space. Both
	 * start at 1 so a touch before init cannot divide by zero.
	 */
	int ViewWidth = 1;
	int ViewHeight = 1;
//////////////////////////////////////////////////	
	Image	lpBackBuffer = null;
	Image	lpVkey = null;
	/**
	 * ExitBtn is raised to 1 by the back key. GetKeyData handles 1 and 99 and then resets it to 0,
	 * and while it is nonzero GameMode and TotalScore skip their frames.
	 */
	int	ExitBtn=0;
	/**
	 * MenuBtn is set to 99 by the menu key, but GetKeyData opens the return-to-title dialog only
	 * for the value 1. Any nonzero value pauses the GameMode and TotalScore loops.
	 */
	int	MenuBtn=0;
	/**
	 * SelectBtn 2 and 3 make GetKeyData call rl.GoSite with 2 and 1 respectively.
	 */
	int	SelectBtn=0;
	/**
	 * 0 when the default locale equals Locale.JAPAN, otherwise 1. It selects the Japanese or
	 * English images, strings and dialogs throughout.
	 */
	int	LocaleFlg;
	/**
	 * Screen selector read by run2: 0 title, 1 game, 2 rl.ScrMode(0,...), 3 total score, 4 site
	 * prompt. -1 or any other value ends the loop and the process.
	 */
	int	Gmode=0;
	/**
	 * 0 while the surface is destroyed. GetKeyData spins on it, so the game thread makes no
	 * further frames until surfaceChanged sets 1.
	 */
	int	LoopingFlg=1;
	/**
	 * Set to 1 when the surface is destroyed. Inside GameMode, 1 and 2 mark the restart countdown
	 * and the wait for release.
	 */
	int	RestartFlg=0;
	Random rand = new Random();
	public GameMain(GameMainActivity act)
	{
		super(act);
		gamemainactivity = act;
		init(act);
    }
	/**
	 * Shuts down the scheduled executor if it still exists when the view is collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		if(executor != null) {executor.shutdown();}
		executor = null;
		super.finalize();
	}
    /**
     * The activity==null guard makes the setup run only once per instance. A second call leaves
     * every field as it is.
     */
    void init(Activity act){
    	if(activity == null){
    		activity=act;
    		contexter = act;
    		setFocusable(true);
    		setFocusableInTouchMode(true);
    		setClickable(true);
    		requestFocus();
//////////////////////////////////////////////////
//	タッチデータ
//////////////////////////////////////////////////
    		WindowManager wm = (WindowManager)contexter.getSystemService(Context.WINDOW_SERVICE);
    		Display dp = wm.getDefaultDisplay();
    		ViewWidth = dp.getWidth();
    		ViewHeight = dp.getHeight();
//////////////////////////////////////////////////
    		getHolder().addCallback(this);
    		// The surface buffer is fixed at 480x800, which is twice the 240x400 space used for
    		// touch coordinates. For that reason DrawBlock doubles its coordinates.
    		getHolder().setFixedSize(480,800);
    		l = new Loader(contexter);
    		d = new Draw(contexter, 0);
    		Dia = new Dialogs(this);
    		s = new Scratch(contexter);
    		inputname = new InputName(this);
    		net = new Net(this);
    		a = new Adv(this,l);
    		ads = new Ads_AdMob(this);
    		lpSound = new SoundData[5];
    		for(int i=0;i<20;i++){
    			for(int j=0;j<5;j++){
    				TouchEventPosition[i][j]=0;
    			}
    		}
    		// s.text2 falls back to "011" when empty and is saved back before use. Only its first
    		// character is read here.
    		s.Load();
    		if(s.text2.length()==0){
    			s.text2="011";
    		}
    		s.Save();
    		// BgmVol is 5 minus the first digit of s.text2. For example "011" gives 5, which the
    		// screens then scale to volume 5*20 = 100.
    		BgmVol=5-Integer.parseInt(s.text2.substring(0,1));
    		if(lpBackBuffer!=null){
    			l.ReleaseImage(lpBackBuffer);
    		}
    		lpBackBuffer = l.CreateImage(240,400);
    		// Only an exact match with Locale.JAPAN selects 0. Any other default locale, including
    		// other Japanese variants, selects 1.
    		if(Locale.JAPAN.equals(Locale.getDefault())){
    			LocaleFlg = 0;
    		}
    		else{
    			LocaleFlg = 1;
    		}
    	}
    }
   /**
    * The back key is consumed on ACTION_DOWN and returns true, so the default back handling never
    * runs. ExitBtn is only raised from 0, so a pending 99 is kept.
    */
   @Override
   public boolean dispatchKeyEvent(KeyEvent event){
      if(event.getAction() == KeyEvent.ACTION_DOWN){
   		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
   			if(ExitBtn==0)ExitBtn=1;
   			return true;
   		}
   		// The menu key sets MenuBtn=99 but still passes the event on to the superclass.
   		if(event.getKeyCode() == KeyEvent.KEYCODE_MENU){
   			MenuBtn=99;
   		}
      }
      return super.dispatchKeyEvent(event);
   }
   /**
    * D-pad keys set nx, ny or bt on press. The back branch repeats the dispatchKeyEvent rule in
    * case the event reaches here.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(ExitBtn==0)ExitBtn=1;
		}
   		if (keyCode == KeyEvent.KEYCODE_DPAD_UP){ ny=-1;}
   		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN){ ny=1;}
   		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT){ nx=-1;}
   		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){ nx=1;}
   		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER){ bt=1;}
   		if (keyCode == KeyEvent.KEYCODE_ENTER){ bt=1;}
   		return super.onKeyDown(keyCode, event);
   }
   
   /**
    * Each release clears a direction only if it still holds that key's value. For example, press
    * up (ny=-1), press down (ny=1), then release up: ny stays 1.
    */
   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
   		if (keyCode == KeyEvent.KEYCODE_DPAD_UP){ if(ny==-1){ny=0;}}
   		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN){ if(ny==1){ny=0;}}
   		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT){ if(nx==-1){nx=0;}}
   		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){ if(nx==1){nx=0;}}
   		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER){ bt=0;}
   		if (keyCode == KeyEvent.KEYCODE_ENTER){ bt=0;}
   		return super.onKeyUp(keyCode, event);
   }
   /**
    * Converts only the first pointer into touchX and touchY in 240x400 space and uses -999 as the
    * no-touch marker. Every path returns true, so the event is always consumed.
    */
   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
//////////////////////////////////////////////////
//	タッチデータ
//////////////////////////////////////////////////
	int PointCount;
	try{
		// If reading the pointer count throws, or the count is zero or less, the touch is cleared
		// to -999 and no position is read.
		PointCount = event.getPointerCount();
	}
	catch(Exception e){
		touchX=-999;
		touchY=-999;
		return true;
	}
	TouchEventCount = PointCount;
	if(PointCount<=0){
		touchX=-999;
		touchY=-999;
		return true;
	}
	int[] Action = {-1,-1,-1,-1,-1,-1};
	int n = 0;
	try{
		n = event.getAction();
	}
	catch(Exception e){
		n=0;
	}
	// 先頭のポインタのみ判定する
	int i=0;
	if(i>=0 && i<=5){
		// Masking with 0xFF strips the pointer-index bits from the action. The POINTER_UP and
		// POINTER_DOWN tests compare the unmasked value, so they match only for index 0, and other
		// secondary-pointer events fall to the else branch and count as a move.
		if((n&0xFF)==MotionEvent.ACTION_DOWN)
			{Action[i]=0;}
		else if((n&0xFF)==MotionEvent.ACTION_UP)
			{Action[i]=1;}
		else if((n&0xFF)==MotionEvent.ACTION_MOVE)
			{Action[i]=2;}
		else if((n&0xFF)==MotionEvent.ACTION_CANCEL)
			{Action[i]=1;}
		else if(n==MotionEvent.ACTION_POINTER_UP)
			{Action[i]=1;}
		else if(n==MotionEvent.ACTION_POINTER_DOWN)
			{Action[i]=0;}
		else{
			Action[i]=2;
		}
	}
	int xx=0,yy=0;
	try{
		// getX and getY without an index read pointer 0, whatever pointer caused the event.
		xx = (int)event.getX();
		yy = (int)event.getY();
		// The multiply runs before the integer divide. For example, with ViewWidth 1080 a raw x of
		// 540 gives 540*240/1080 = 120.
		touchX=(xx*240/ViewWidth);
		touchY=(yy*400/ViewHeight);
		// A release or cancel replaces the position with -999, so screens see the finger as gone
		// on the next GetKeyData.
		if(Action[0]==1){touchX=-999;touchY=-999;}
	}
	catch(Exception e){
		touchX=-999;
		touchY=-999;
	}
      return true;
   }
   /**
    * touchXback and touchYback are intermediate stores. After each GetKeyData, touchX2 and touchY2
    * hold the position sampled at the previous call.
    */
   int touchX=0,touchY=0,touchXback=0,touchYback=0;
   int touchX2=0,touchY2=0;
   String AdsMess = "";
   /**
    * Background music level from 0 to 5. Each screen sets the sound volume to BgmVol*20.
    */
   int BgmVol=5;
   /**
    * Running sum of every finished game's height, capped at 99999999. It is loaded from s.text5 in
    * run2 and written back there by GameMode.
    */
   int totalscr=0;
   /**
    * DrawFps counts frames since fpsTime and recomputes fps about once a second.
    */
   long fpsTime=System.currentTimeMillis();
   long fpsCount=0;
   float fps=0;
   /**
    * Must be called once per frame by the game thread before it reads input. Besides shifting the
    * input history, it runs the exit and menu dialogs and blocks while the surface is gone.
    */
   void GetKeyData(){
      touchX2 = touchXback;
      touchY2 = touchYback;
      touchXback = touchX;
      touchYback = touchY;
      nx2 = nxbak;
      ny2 = nybak;
      bt2 = btbak;
      nxbak = nx;
      nybak = ny;
      btbak = bt;
      // Each SelectBtn request is cleared, along with MenuBtn, before the site is opened, so it
      // fires only once.
      if(SelectBtn==2){
    	  SelectBtn=0;
    	  MenuBtn=0;
    	  roll rl = new roll(this);
    	  rl.GoSite(2);
      }
      if(SelectBtn==3){
    	  SelectBtn=0;
    	  MenuBtn=0;
    	  roll rl = new roll(this);
    	  rl.GoSite(1);
      }
      // On the title screen (Gmode 0), or when ExitBtn is 99, the quit question is asked. On any
      // other screen only 1 asks about returning to the title.
      if(ExitBtn==1 || ExitBtn==99){
	   			if(Gmode==0 || ExitBtn==99){
	   				if(LocaleFlg ==0){
	   					Dia.Show(activity, "確認","終了しますか？");
	   				}
	   				else{
	   					Dia.Show(activity, "confirmation", "quit game?");
	   				}
	   				// Dia.ret below zero is treated as no answer yet. The game thread waits here,
	   				// so no frames are drawn while the dialog is open.
	   				while(Dia.ret<0){
	   					l.sleep(10);
	   				}
	   				// A result of 0 is taken as yes and sets Gmode to -1. The screen loops check
	   				// Gmode after GetKeyData and break out, and run2 then ends the program.
	   				if(Dia.ret==0){
	   					Gmode = -1;
	   				}
	   				ExitBtn=0;
	   			}
	   			else{
			      // Here a yes sets Gmode 0. The current screen's loop sees Gmode change and
			      // returns, and run2 then shows the title.
			      if(ExitBtn==1){
					if(LocaleFlg ==0){
						Dia.Show(activity, "確認","タイトルへ戻りますか？");
					}
					else{
						Dia.Show(activity, "confirmation", "return to title?");
					}
					while(Dia.ret<0){
	   					l.sleep(10);
					}
					if(Dia.ret==0){
						Gmode = 0;
					}
					ExitBtn=0;
				}
	   			}
      }
      // Same confirmation as the back-key path, but it is triggered only by MenuBtn exactly 1.
      if(MenuBtn==1){
			if(LocaleFlg ==0){
				Dia.Show(activity, "確認","タイトルへ戻りますか？");
			}
			else{
				Dia.Show(activity, "confirmation", "return to title?");
			}
			while(Dia.ret<0){
	   			l.sleep(10);
			}
			if(Dia.ret==0){
				Gmode = 0;
			}
			MenuBtn=0;
      }
      // Holds the game thread while the surface is destroyed, so Flip is not called until
      // surfaceChanged sets LoopingFlg to 1.
      while(LoopingFlg == 0){
	     l.sleep(2);
      }
   }
   /**
    * Created by run and used once to start run2. run2 and finalize shut it down.
    */
   ScheduledExecutorService executor;
   /**
    * Resumes the looping background music if it is loaded and releases the wait in GetKeyData.
    */
   @Override
   public void surfaceChanged(SurfaceHolder holder, 
		   int format, int width, int height) {
	    if(lpSound[0] != null){
	    	lpSound[0].play();
	    }
	    LoopingFlg = 1;
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * Pauses both sound slots and stops the game loop at its next GetKeyData. RestartFlg=1 sends a
	 * running GameMode back through the countdown when the surface returns.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	    if(lpSound[0] != null){
	    	lpSound[0].pause();
	    }
	    if(lpSound[1] != null){
	    	lpSound[1].pause();
	    }
	    LoopingFlg = 0;
	    RestartFlg = 1;
	}
	
	/**
	 * Copies the back buffer to the surface and adds the fps overlay. It does nothing before the
	 * buffer exists, and it skips the frame when lockCanvas returns null because the surface is
	 * not ready.
	 */
	void Flip(){
		if(lpBackBuffer==null){
			return;
		}
      	SurfaceHolder hold = getHolder();
		// Every successful lock is matched by unlockCanvasAndPost below. Each Flip is therefore
		// one complete posted frame.
		Canvas canvas = hold.lockCanvas();
		if(canvas != null){
			d.setClip(canvas, 0, 0, 240, 400);
			if(lpBackBuffer!=null){
				canvas.drawBitmap(lpBackBuffer.bmp, 0,0,null);
			}
			DrawFps(canvas);
			hold.unlockCanvasAndPost(canvas);
		}
	}
	
	/**
	 * Called once per Flip, so fpsCount counts posted frames.
	 */
	void DrawFps(Canvas g){
		// 1秒ごとにフレーム数からFPSを求めて数え直す
		fpsCount++;
		long now=System.currentTimeMillis();
		// For example, 50 frames counted over 1250 ms gives 50*1000/1250 = 40, shown as "40fps"
		// after the +0.5 rounding.
		if(now-fpsTime>=1000){
			fps=fpsCount*1000f/(now-fpsTime);
			fpsCount=0;
			fpsTime=now;
		}
		// 右上に小さく表示（色と文字サイズは元に戻す）
		int col=d.color;
		float size=d.font.Font.getTextSize();
		d.setFont(-1);
		d.setColor(d.getColorOfRGB(255,0,0));
		d.drawStringR(g,(int)(fps+0.5f)+"fps",238,1);
		d.font.Font.setTextSize(size);
		d.setColor(col);
	}
	/**
	 * Fades the back buffer to white (flg 1) or black (any other flg) over 10 frames, each
	 * followed by Flip and l.sleep(24). Each overlay is drawn on top of the last, so the coverage
	 * builds up.
	 */
	void BlackOrWhiteOut(int flg){
		Canvas g = new Canvas(lpBackBuffer.bmp);
		int c;
		// Alpha runs k*255/10 = 0, 25, 51 ... 229 across the 10 steps.
		for(int k=0;k<10;k++){
			if(flg==1){
				c=d.getColorOfARGB(k*255/10,255,255,255);
			}
			else{
				c=d.getColorOfARGB(k*255/10,0,0,0);
			}
			d.setColor(c);
			d.fillRect(g,0,0,240,400);
			Flip();
			l.sleep(24);
		}
		d.setColor(0);
	}
	/**
	 * Reverse of BlackOrWhiteOut: fades from white (flg 1) or black to the current frame over 11
	 * frames.
	 */
	void BlackOrWhiteIn(int flg){
		Canvas g = new Canvas(lpBackBuffer.bmp);
		// A snapshot of the frame is taken first, so each step can restart from the clean image
		// rather than stacking overlays. It is released at the end.
		Image lpBack2 = l.CreateImage(g.getWidth(), g.getHeight());
		Canvas g2 = new Canvas(lpBack2.bmp);
		g2.drawBitmap(lpBackBuffer.bmp,0,0,null);
		int c;
		// k counts down from 10 to 0, so alpha runs 255, 229 ... 25, 0, and the last frame is the
		// untouched image.
		for(int k=10;k>=0;k--){
			g.drawBitmap(lpBack2.bmp,0,0,null);
			if(flg==1){
				c=d.getColorOfARGB(k*255/10,255,255,255);
			}
			else{
				c=d.getColorOfARGB(k*255/10,0,0,0);
			}
			d.setColor(c);
			d.fillRect(g,0,0,240,400);
			Flip();
			l.sleep(24);
		}
		l.ReleaseImage(lpBack2);
		d.setColor(0);
	}
	/**
	 * Draws Moji in col0 at the eight neighbouring pixel offsets, then in col1 at the centre,
	 * giving a one-pixel outline.
	 */
	void DrawBold(Canvas g,String Moji,int x,int y,int col0,int col1){
		d.setColor(col0);
		d.drawString(g,Moji,x-1,y-1);
		d.drawString(g,Moji,x-1,y+1);
		d.drawString(g,Moji,x+1,y+1);
		d.drawString(g,Moji,x+1,y-1);
		d.drawString(g,Moji,x+0,y-1);
		d.drawString(g,Moji,x+0,y+1);
		d.drawString(g,Moji,x-1,y+0);
		d.drawString(g,Moji,x+1,y+0);
		d.setColor(col1);
		d.drawString(g,Moji,x+0,y+0);
	}
	/**
	 * Parses a signed integer starting at index s. It reads at most 8 characters, including the
	 * sign, and stops at the first non-digit. For example, atoi("x-123a",1) gives -123, and
	 * atoi("-123456789",0) gives -1234567.
	 */
	int atoi(String moji,int s){
		int suu=0;
		int vec=1;
		char n;
		int k=0;
		// The 8-character window is clipped to the string end. When s is at or past the end, the
		// loop never runs and 0 is returned.
		if(moji.length()<s+8){
			k=moji.length();
		}
		else{
			k=s+8;
		}
		for(int i=s;i<k;i++){
			n=moji.charAt(i);
			// A '-' is accepted only as the first character read. A later '-' stops parsing.
			if(i==s && n=='-'){
				vec=-1;
				continue;
			}
			if('0'<=n && n<='9'){
				suu*=10;
				suu+=n-'0';
			}
			else{
				break;
			}
		}
		return suu*vec;
	}
	/**
	 * Like atoi, but a '.' switches to fractional digits. The 8-character window includes the sign
	 * and the point.
	 */
	float atof(String moji,int s){
		float suu=0;
		float vec=1;
		float flg=0;
		char n;
		int k=0;
		if(moji.length()<s+8){
			k=moji.length();
		}
		else{
			k=s+8;
		}
		for(int i=s;i<k;i++){
			n=moji.charAt(i);
			if(i==s && n=='-'){
				vec=-1;
				continue;
			}
			// Every '.' resets the divisor to 10. A second point therefore starts a new fractional
			// scale rather than stopping parsing.
			if('.'==n){
				flg=10;
				continue;
			}
			if('0'<=n && n<='9'){
				if(flg==0){
					suu*=10;
					suu+=n-'0';
				}
				else{
					// Each fractional digit is divided by the current power of ten. For example,
					// "3.25" gives 3 + 2/10 + 5/100 = 3.25.
					suu+=(n-'0')/flg;
					flg*=10;
				}
			}
			else{
				break;
			}
		}
		return suu*vec;
	}
	/**
	 * Returns the next Gmode: items 0–3 give 1–4, the share icon gives 0, and a negative Gmode is
	 * passed through. The loop ends on a release (touchX below -99) after a frame that had a
	 * selection, or when Gmode changes.
	 */
	int Titel(){
		// All title drawing goes into the back buffer through this canvas, and Flip presents it.
		Canvas g = new Canvas(lpBackBuffer.bmp);
		int sel=-1;
		int sel2=-1;
		int startFlg=0;
		int GmodeBack = Gmode;
		int n;
		bt=0;
		n=0;
		// Image slots are filled sparsely (0, 3, 4, 8, 9, 16 to 18, 20) so indices match the game
		// screen's sheet numbers. The release loop at the end passes all 30 slots.
		Image[] lpChImg = new Image[30];
		if(LocaleFlg==0){
			lpChImg[n] = l.LoadImage("taitle.png");
		}
		else{
			lpChImg[n] = l.LoadImage("taitle2.png");
		}
		n=3;lpChImg[n] = l.LoadImage("tori.png");
		n=4;lpChImg[n] = l.LoadImage("hari.png");
		n=8;lpChImg[n] = l.LoadImage("parts.png");
		n=9;lpChImg[n] = l.LoadImage("item.png");
		n=16;lpChImg[n] = l.LoadImage("bg1.png");
		n=17;lpChImg[n] = l.LoadImage("bg2.png");
		n=18;lpChImg[n] = l.LoadImage("bg3.png");
		n=20;lpChImg[n] = l.LoadImage("twicon.png");
	    lpSound[0] = l.LoadSound("bgm1.mid", 0);
	    l.SetSoundLoop(lpSound[0]);
	    if(lpSound[0] != null){
	    	lpSound[0].play();
	    }
	    if(lpSound[0] != null){
	    	lpSound[0].SetSoundVolum(BgmVol*20);
	    }
    	// Builds the same moving-block and tower scene as GameMode as a backdrop. p holds the two
    	// moving blocks, centerp holds the pivot, and tp holds the tower pieces.
    	Polygon[] p = new Polygon[16];
    	Polygon[] tp = new Polygon[60];
    	Polygon[] centerp = new Polygon[3];
    	float BackX=240f/2;
    	float BackY=180f;
    	float StartX = BackX,StartY=BackY+16*2;
    	for(int i=0;i<3;i++){
    		centerp[i] = new Polygon();
    	}
    	for(int i=0;i<16;i++){
    		p[i] = new Polygon();
    	}
    	// Tower pieces start every 10 units below StartY. Indices 0 to 5 get a 40x10 shape
    	// (32*1.25) and the rest get a 480x20 ground slab.
    	for(int i=0;i<60;i++){
    		tp[i] = new Polygon();
    		tp[i].x=StartX;
    		tp[i].y=i*10+StartY;
    		if(i<=5){
    			tp[i].createVertex(32*1.25f, 10);
    		}
    		else{
    			tp[i].createVertex(480, 20);
    		}
    		tp[i].setPos(null, tp[i].x, tp[i].y, 0);
    	}
		// Piece 50 is moved 500 below the start and used only as a position anchor.
		tp[50].x=StartX;
		tp[50].y=500+StartY;
    	// Only block 0 is spawned at first. type -1 marks slot 1 as empty, so the spawn rules
    	// below fill it later.
    	for(int i=0;i<1;i++){
    		BlockMaker(rand,i,p,StartX,StartY);
    	}
    	p[1].type=-1;
    	// Sorts the first 20 pieces by y so index 0 is the top of the tower.
    	BlockSort(20,tp);
		do{
			GetKeyData();
			if(Gmode != GmodeBack){break;}
			sel2=sel;
			sel=-1;
			// Menu rows: item i is hit when 23<touchX<219 and 32*i+217 < touchY < 32*i+242. For
			// example, touchY 250 lies in the row for i=1 (249 to 274).
			if(23<touchX && touchX<(240-21)){
				for(int i=0;i<(3+1);i++){
					if(32*i+217<touchY && touchY<(32*i+217+25)){
						sel=i;
					}
				}
			}
			// The share icon area (200<x<240, 70<y<110) exists only for LocaleFlg 0, matching
			// where the icon is drawn.
			if(LocaleFlg==0){
				if(200<touchX && touchX<(240)){
					if(70<touchY && touchY<(70+40)){
						sel=10;
					}
				}
			}

			// Clears the frame and then draws the three background layers at fixed offsets.
			d.setColor(d.getColorOfARGB(255,255,255,255));
			d.fillRect(g,0,0,480,400);
			d.setColor(d.getColorOfARGB(255,0,0,0));
			d.fillRect(g,0,400,480,400);
			d.drawImage(g, lpChImg[18], 0, 0-50);
			d.drawImage(g, lpChImg[17], 0, 0);
			d.drawImage(g, lpChImg[16], 0, 0+50);
        	// Only blocks with type 0 are moving and advance by vecx.
        	for(int i=0;i<2;i++){
        		if(p[i].type==0){
        			p[i].x+=p[i].vecx;
		        }
		    }
			// A new block is made only when both blocks have passed the tower centre by half their
			// width plus 16 in their own direction of travel. If the new one overlaps the other
			// vertically, it is lifted to sit just above it.
			for(int i=0;i<2;i++){
				if((p[0].vecx>0 && p[0].x>=BackX+p[0].width/2+16 || p[0].vecx<0 && p[0].x<=BackX-p[0].width/2-16) && (p[1].vecx>0 && p[1].x>=BackX+p[1].width/2+16 || p[1].vecx<0 && p[1].x<=BackX-p[1].width/2-16) && p[i].type==0){
        			if(i==0 && p[1].type<0){
        				BlockMaker(rand,1,p,StartX,StartY);
        				if(p[1].y<=p[0].y+p[0].height && p[0].y<=p[1].y+p[1].height){
        					p[1].y=p[0].y-p[1].height;
        					p[1].backy=p[1].y;
        				}
        			}
        			else if(p[0].type<0){
        				BlockMaker(rand,0,p,StartX,StartY);
        				if(p[0].y<=p[1].y+p[1].height && p[1].y<=p[0].y+p[0].height){
        					p[0].y=p[1].y-p[0].height;
        					p[0].backy=p[0].y;
        				}
        			}
        		}
		        // A slot is also refilled whenever one slot is empty (type<0) and the other is not
		        // moving. The new block is raised by the other's height if it would start too low.
		        if(i==0 && p[1].type<0 && p[0].type!=0){
    				BlockMaker(rand,1,p,StartX,StartY);
    				if(p[1].y>=StartY-p[0].height*2-p[1].height){
        				p[1].backy=p[1].y-=(p[0].height+p[1].height*0);
    				}
		        }
		        else if(p[0].type<0 && p[1].type!=0){
    				BlockMaker(rand,0,p,StartX,StartY);
    				if(p[0].y>=StartY-p[1].height*2-p[0].height){
        				p[0].backy=p[0].y-=(p[1].height+p[0].height*0);
    				}
        		}
		    }
		    // A moving block that has left the 240-wide view by more than 20 plus its width is
		    // marked empty.
		    for(int i=0;i<2;i++){
	        	if(p[i].type==0){
	        		if(p[i].x+p[i].width<0-20 && p[i].vecx<0 || p[i].x-p[i].width>240+20 && p[i].vecx>0){
	        			p[i].type=-1;
	        		}
	        	}
		    }

		    d.setColor(d.getColorOfRGB(0,0,0));
        	// Transforms are reset and rebuilt from x and y every frame, so rotations never build
        	// up from frame to frame.
        	OpGL.LoadIdentity(tp[50].localMatrix);
        	OpGL.LoadIdentity(tp[50].worldMatrix);
    		tp[50].setPos(null, StartX, StartY, 0);
		    for(int i=20-1;i>=0;i--){
	        	OpGL.LoadIdentity(tp[i].localMatrix);
	        	OpGL.LoadIdentity(tp[i].worldMatrix);
		    	tp[i].setPos(null, tp[i].x, tp[i].y, 0);
		    }
        	OpGL.LoadIdentity(centerp[0].localMatrix);
        	OpGL.LoadIdentity(centerp[0].worldMatrix);
    		centerp[0].setPos(null, StartX, StartY, 0);
    		tp[50].setPos(null, StartX, StartY, 0);
		    for(int i=0;i<20;i++){
				DrawBlock(g,i,tp);
		    }
		    // Blocks are drawn by mode: 0 as a polygon, 1 as a white box with a row of 8px spikes,
		    // 2 to 5 as item icons, and plus or minus 6 as a two-frame sprite.
		    for(int i=0;i<2;i++){
	        	if(p[i].mode==0){
			    	d.setColor(d.getColorOfRGB(0,0,0));
	        		p[i].setPos(null, p[i].x, p[i].y, 0);
					DrawBlock(g,i,p);
	        	}
	        	else if(p[i].mode==1){
			    	d.setColor(d.getColorOfRGB(255,255,255));
					d.fillRect(g,(int)(p[i].x-p[i].width/2),(int)p[i].y+5,(int)p[i].width,(int)p[i].height-5);
			    	d.setColor(d.getColorOfRGB(0,0,0));
					d.drawRect(g,(int)(p[i].x-p[i].width/2),(int)p[i].y+5,(int)p[i].width,(int)p[i].height-5);
					// Spikes start at half the width's remainder modulo 8, so the row is centred.
					// For example, width 44 starts at 2 and draws 5 spikes.
					for(int j=((int)(p[i].width)%8)/2;j<=((int)(p[i].width)-8);j+=8){
						d.drawScaledImage(g,lpChImg[4], (int)(p[i].x-p[i].width/2) +1+j, (int)p[i].y-8+1+5, 8, 8, 0, 0, 8, 8);
					}
	        	}
	        	else if(p[i].mode==2){
					d.drawScaledImage(g,lpChImg[9], (int)(p[i].x-p[i].width/2), (int)p[i].y, 16, 16, 0, 0, 16, 16);
	        	}
	        	else if(p[i].mode==3){
					d.drawScaledImage(g,lpChImg[9], (int)(p[i].x-p[i].width/2), (int)p[i].y, 16, 16, 16, 0, 16, 16);
	        	}
	        	else if(p[i].mode==4){
					d.drawScaledImage(g,lpChImg[9], (int)(p[i].x-p[i].width/2), (int)p[i].y, 16, 16, 32, 0, 16, 16);
	        	}
	        	else if(p[i].mode==5){
					d.drawScaledImage(g,lpChImg[9], (int)(p[i].x-p[i].width/2), (int)p[i].y, 16, 16, 48, 0, 16, 16);
	        	}
	        	else if(Math.abs(p[i].mode)==6){
	        		int k=(int)p[i].x;
	        		if(k<0){k=-k;}
	        		if(p[i].vecx>0){
	        			d.drawScaledImage(g,lpChImg[3], (int)(p[i].x-p[i].width/2)+1, (int)p[i].y, 32, 32, ((k/15)%2)*32, 0, 32, 32);
	        		}
	        		else{
	        			d.drawScaledImage(g,lpChImg[3], (int)(p[i].x-p[i].width/2)+1, (int)p[i].y, 32, 32, ((k/15)%2)*32, 32, 32, 32);
	        		}
	        	}
		    }
		    // When the ad area reports a hit, all touch history is cleared. The same tap then
		    // cannot select a menu row or end the loop.
		    ads.AdsDraw(g, 5, 5);
		    n=ads.AdsSelect(5, 5, touchX, touchY, touchX2, touchY2);
		    if(n==1){
				touchY=-999;
				touchX=-999;
				touchYback=-999;
				touchXback=-999;
				touchY2=-999;
				touchX2=-999;
		    }
			if(LocaleFlg==0){
				d.drawImage(g,lpChImg[20],200,70);
			}

			// The title image and its highlighted rows come from one sheet. Row sel is copied from
			// sheet y 800+53*sel onto screen y 435+65*sel.
			d.drawScaledImageOfRoll(g,lpChImg[0],0, 0,480,800,0, 0,480,800);

			d.setColor(d.getColorOfARGB(200,0,0,0));
			if(sel==0){
				d.drawScaledImageOfRoll(g,lpChImg[0],0,435,480,53,0,800,480,53);
			}
			if(sel==1){
				d.drawScaledImageOfRoll(g,lpChImg[0],0,500,480,53,0,853,480,53);
			}
			if(sel==2){
				d.drawScaledImageOfRoll(g,lpChImg[0],0,565,480,53,0,906,480,53);
			}
			if(sel==3){
				d.drawScaledImageOfRoll(g,lpChImg[0],0,630,480,53,0,959,480,53);
			}
			// The fade-in and ads.Show run once, after the first frame has been fully composed.
			if(startFlg==0){
				BlackOrWhiteIn(0);
				ads.Show();
				startFlg=1;
			}
			Flip();
			this.l.sleep(30);
		}while(sel2<0 || touchX>=-99);
		// Titel owns these images and the bgm. They are released before returning, whichever exit
		// was taken.
		for(int i=0;i<30;i++){
			l.ReleaseImage(lpChImg[i]);
			lpChImg[i] = null;
		}
	    BlackOrWhiteOut(0);
		ads.Hide();
	    l.ReleaseSound(lpSound[0]);
	    lpSound[0] = null;
	    if(sel2==10){
			// Twitterにつぶやく
			roll rl = new roll(this);
			// Fills score data through rl.GetSCData and puts sc[0] into the share message as the
			// reached distance. The title stays by returning 0.
			int[] sc  = new int[200];
			String[] st = new String[200];
			rl.GetSCData(sc,st);
			String mm = "https://twitter.com/intent/tweet?text=のるひとで";
			mm += sc[0];
			mm += "ｍの記録を達成！%0Aサンプルスタジオ%0Ahttp://studio.example/sp/";
			rl.GoSite(mm);
			return 0;
		}
	    if(Gmode<0){return Gmode;}
	    if(sel2==0){return 1;}
	    if(sel2==1){return 2;}
	    if(sel2==2){return 3;}
	    return 4;
	}
	/**
	 * Four-neighbour outline for centred text: col1 at the offsets, then col2 on top.
	 */
	void DrawBoldC(Canvas g,String m,int x,int y,int col1,int col2){
		d.setColor(col1);
		d.drawStringC(g,m,x+1,y+0);
		d.drawStringC(g,m,x-1,y+0);
		d.drawStringC(g,m,x+0,y+1);
		d.drawStringC(g,m,x+0,y-1);
		d.setColor(col2);
		d.drawStringC(g,m,x,y);
	}
	/**
	 * Draws the last four digits of Suu right-aligned so the final digit ends at xx, using 32x32
	 * glyphs. For example, 12345 draws 2345. A '-' is skipped.
	 */
	void DrawSuu(Canvas g,Image lpChImg,int Suu,int xx,int yy){
		String M="";
		if(lpChImg==null){
			return;
		}
		M+=Suu;
		int len=M.length();
		byte[] by = M.getBytes();
		for(int k=len-1;k>=0;k--){
			// k-(len-4)>=0 keeps only the last four characters of the decimal string.
			if(k-(len-4)>=0){
				int i=by[k];
				if(48<=i && i<=57){
					i-=48;
					// Digits 1 to 9 sit in a three-column grid at ((d-1)%3, (d-1)/3), and 0 sits
					// at (64,96). For example, 5 reads the cell at (32,32).
					if(i==0){
						d.drawScaledImage(g,lpChImg,xx+(k-len)*32,yy, 32, 32, 64, 96, 32, 32);
					}
					else{
						i--;
						d.drawScaledImage(g,lpChImg,xx+(k-len)*32,yy, 32, 32, (i%3)*32, (i/3)*32, 32, 32);
					}
				}
			}
		}
	}
	/**
	 * Integer power by repeated multiplication for jou>0, and 1 otherwise. For example, ipow(10,3)
	 * = 1000. Large results wrap as Java int arithmetic does.
	 */
	int ipow(int suu,int jou){
		int dx = suu;
		if(jou>0){
		    for(int i=0;i<jou-1;i++){
		    	suu*=dx;
		    }
		    return suu;
		}
		return 1;
    }
	/**
	 * Draws Suu as exactly len digits, left to right, 11px apart, with 10x12 glyphs from sheet row
	 * y 72 at x = digit*10. Shorter numbers get leading zeros.
	 */
	void DrawSuu(Canvas g,Image lpChImg,int Suu,int xx,int yy,int len,int type){
			for(int k=0;k<len;k++){
				// Digit k is Suu % 10^(len-k) / 10^(len-k-1). For example, Suu 345 with len 3 and
				// k 0 gives 345%1000/100 = 3.
				d.drawScaledImage(g,lpChImg,xx+(k+0)*11, yy,10,12, (Suu%ipow( 10,len-(k+0))/ipow(10,len-(k+1)))*10,72, 10,12);
			}
	}
	/**
	 * Counts decimal digits for non-negative values up to 8 digits. For example, 12345 gives 5,
	 * while 0 and negative values give 1, and the 10^8 bound keeps the result at most 8.
	 */
	int GetSuuLength(int Suu){
		int i=10;
		int j=1;
		while(i<100000000 && Suu>=i){
			i*=10;
			j++;
		}
		return j;
	}
	/**
	 * Twice the signed area of triangle a, b, c. Its sign shows on which side of the line through
	 * c the points fall, and 0 means they are collinear.
	 */
	float Signed2DTriArea(POINT a, POINT b, POINT c)
	{
		return (a.x - c.x) * (b.y - c.y) - (a.y - c.y) * (b.x - c.x);
	}

	/**
	 * Returns 1 when segment ab properly crosses segment cd, else 0. Touching or collinear cases
	 * give a zero area and fail the strict tests.
	 */
	int Test2DSegmentSegment(POINT a, POINT b, POINT c, POINT d)
	{
		float a1 = Signed2DTriArea(a, b, d);
		float a2 = Signed2DTriArea(a, b, c);
		// a1 and a2 have opposite signs only when d and c lie on opposite sides of line ab.
		if (a1 * a2 < 0.0f) 
		{
			// a4 is the area for b, derived from the other three instead of computed again. For
			// example, ab (0,0)-(2,2) and cd (0,2)-(2,0) give a1 -4, a2 4, a3 -4, a4 4, which is a
			// crossing.
			float a3 = Signed2DTriArea(c, d, a);
			float a4 = a3 + a2 - a1;
			if (a3 * a4 < 0.0f && a3 != a4) {
			return 1;
			}
		}
		return 0;
	}
	/**
	 * Packs the eight coordinates into points and returns the Test2DSegmentSegment result.
	 */
	int HitCheck(float ax,float ay,float bx,float by,float cx,float cy,float dx,float dy){//0か1を返す
//	a[x,y]b[x,y]が線分 c[x,y]d[x,y]が線分 引数は(ax,ay,bx,by,cx,cy,dx,dy)
			POINT a=new POINT();
			POINT b=new POINT();
			POINT c=new POINT();
			POINT d=new POINT();
			a.x=ax;a.y=ay;
			b.x=bx;b.y=by;
			c.x=cx;c.y=cy;
			d.x=dx;d.y=dy;
			if(Test2DSegmentSegment(a,b,c,d)==1){
				return 1;
			}
			return 0;
	}
	/**
	 * Axis-aligned box overlap with inclusive edges, so boxes that only touch still count as a
	 * hit.
	 */
	int HitCheck2(float ax1,float ay1,float ax2,float ay2,float bx1,float by1,float bx2,float by2){
		if(ax1<=bx2 && bx1<=ax2 && ay1<=by2 && by1<=ay2){
			return 1;
		}
		return 0;
	}
	/**
	 * Respawns slot i as a new moving block with a random kind, size, side, height and speed.
	 * Afterwards type 0 marks it as moving.
	 */
	void BlockMaker(Random rand,int i,Polygon[] p,float StartX,float StartY)
	{
    	float speed=1;
		// nextInt()%50 can be negative, so the sign is dropped to get 0 to 49. 49, 48, 47 and 46
		// give item modes 5, 4, 3, 2 at 3/4 speed, 40 to 45 give mode 6, 35 to 39 give mode 1, and
		// the rest give mode 0.
		int j=rand.nextInt()%50;
		if(j<0){j=-j;}
    	if(j>=49){
    		p[i].mode=5;
    		speed=0.75f;
    	}
    	else if(j>=48){
    		p[i].mode=4;
    		speed=0.75f;
    	}
    	else if(j>=47){
    		p[i].mode=3;
    		speed=0.75f;
    	}
    	else if(j>=46){
    		p[i].mode=2;
    		speed=0.75f;
    	}
    	else if(j>=40){
    		p[i].mode=6;
    	}
    	else if(j>=35){
    		p[i].mode=1;
    	}
    	else{
    		p[i].mode=0;
    	}
    	// Mode 6 is 32x16 and items are 16x16. Plain and spiked blocks get a random size below.
    	if(p[i].mode==6){
    		p[i].createVertex(16*2f, 8*2);
    	}
    	else if(p[i].mode>=2){
    		p[i].createVertex(16*1f, 16*1f);
    	}
        else{
        	// The remainder here ranges from -9 to 9, so this branch covers -9 through 3. It makes
        	// widths 30 to 59 with height 10 or 20, and the other branch makes width 20 or 30 with
        	// height 30 or 40.
        	if(3>=rand.nextInt()%10){
				j=rand.nextInt()%30;
				if(j<0){j=-j;}
				j+=30;
				int k=rand.nextInt()%2;
				if(k<0){k=-k;}
				k++;
				k*=10;
        		p[i].createVertex(j,k);
        	}
        	else{
				j=rand.nextInt()%2;
				if(j<0){j=-j;}
				j+=2;
				j*=10;
				int k=rand.nextInt()%2;
				if(k<0){k=-k;}
				k+=3;
				k*=10;
        		p[i].createVertex(j,k);
        	}
        }
		// |j|<50 starts the block off the left edge moving right at 5*speed. Otherwise it starts
		// off the right edge moving left.
		j=rand.nextInt()%100;
		if(j*j<50*50){
			p[i].x = -p[i].width-480/32;
			p[i].vecx = 5*speed;
		}
		else{
			p[i].x = 480/1+p[i].width+480/32;
			p[i].vecx = -5*speed;
		}
		p[i].vecy=0;
		// The height offset is rounded down to 0, 5, 10 or 15. For example, StartY 232, height 10
		// and j 5 give y = 232-18-10-5 = 199.
		j=rand.nextInt()%20;
		if(j<0){j=-j;}
		j=(j/5)*5;
		j=(int) StartY-18*1-(int) p[i].height-j;
		p[i].y = j;
		p[i].type=0;
		// The start x is computed on a 480-wide scale and then halved into 240 space. For example,
		// width 40 from the left gives (-40-15)/2 = -27.5.
		p[i].x/=2;
		p[i].backx = p[i].x;
		p[i].backy = p[i].y;
	}
	/**
	 * Draws the balance needle from the pivot (240,120) to a point on a radius-45 circle in
	 * doubled coordinates. prm -1 points left, 0 points up and 1 points right.
	 */
	void DrawMeasuringInstrument(Canvas g,float prm,int SindouFlg){
		int top=120/3;
		// While SindouFlg counts down, prm is nudged by 0.1, switching sign with its parity, so
		// the needle trembles.
		if(SindouFlg>0){
			float ff = 1;
			if(SindouFlg%2==0){ff*=-1;}
			prm+=(ff)/10.0f;
		}
		if(prm>1){prm=1;}
		if(prm<-1){prm=-1;}
		// After clamping to [-1,1], (prm, sqrt(1-prm²)) lies on the unit circle. For example, prm
		// 0 ends at (240,30) and prm 1 ends at (330,120).
		float x = prm;
		float y = (float) Math.sqrt(1-prm*prm);
		d.setColor(d.getColorOfRGB(0,0,0));
		Paint paint = new Paint();
		paint.setColor(d.getColorOfRGB(0,0,0));
		paint.setAntiAlias(false);
		paint.setStrokeWidth(4*1 * 2f);
		paint.setStyle(Paint.Style.STROKE);
		g.drawLine(((int)(x*45)+120)*2, ((int)(top-y*45)+20)*2, 480/2, 240/2, paint);
	}
	/**
	 * Exchange-sorts the first Num pieces by ascending y, copying through a scratch Polygon, then
	 * clears each piece's parent and child links.
	 */
	void BlockSort(int Num,Polygon[] p){
		Polygon scb = new Polygon();
		for(int i=0;i<Num;i++){
			for(int j=i+1;j<Num;j++){
				if(p[i].y>p[j].y){
					scb.copy(p[i]);
					p[i].copy(p[j]);
					p[j].copy(scb);
				}
			}
		}
		// Link clearing starts at index Num itself, so the array must hold at least Num+1 entries.
		for(int i=Num;i>=0;i--){
			p[i].lpChild[0]=null;
			p[i].ChildCount = 0;
			p[i].lpParent =  null;
		}
	}
	/**
	 * Draws piece Num with no offset.
	 */
	void DrawBlock(Canvas g,int Num,Polygon[] p){
		DrawBlock(g,Num,p,0,0);
	}
	/**
	 * Moves each of the piece's 8 vertices through its world matrix and fills the resulting
	 * polygon. Every coordinate, offsets included, is doubled from 240x400 space into the 480x800
	 * buffer.
	 */
	void DrawBlock(Canvas g,int Num,Polygon[] p,int offx,int offy){
		float[] mx = new float[16];
		float[] wmx = new float[16];
		float[] ret = new float[16];
		int[] plx = new int[10];
		int[] ply = new int[10];
		int i;
		for(i=0;i<16;i++){
			wmx[i] = p[Num].worldMatrix[i];
		}
		// Each vertex becomes a translation-only matrix. After multiplying by the world matrix,
		// elements 12 and 13 are read as the transformed point.
		for(i=0;i<8;i++){
        	OpGL.LoadIdentity(mx);
        	mx[12] = p[Num].vertex[i][0];
        	mx[13] = p[Num].vertex[i][1];
        	OpGL.MultMatrix(ret, mx, wmx);
        	plx[i] = (int) (ret[12])*2+offx*2;
        	ply[i] = (int) (ret[13])*2+offy*2;
		}
		d.fillPolygon2(g, plx, ply, 8);
	}
	/**
	 * One game: the player jumps onto passing blocks so they land on the tower, scoring height and
	 * shifting Balance. It returns when Gmode leaves 1, or after a tap on the result display.
	 */
	int GameMode(){
		System.gc();
		Random rand = new Random(System.currentTimeMillis());
		int StartTime=0;
		int Suu=1,Suu2=1;
		int UpCount=1;
		float Balance=0;
		float Balance2=0;
		float BalanceVec=0;
		int JumpFlg=0;
		// state: -2 countdown, -1 wait for release, 0 play, 10 knocked off by a side hit, 11 tower
		// toppled, 12 landed on a spiked block, 15 result display.
		int state=-2;
		int startFlg=0;
		int RaidFlg=0;
		int SindouFlg=0;
		int HabatakiFlg=0;
		int HabatakiUse=0;
		float Vecx=0;
		float Vecy=0;
		float vpow=0;
		float hpow=0;
		float MojiFlg=0;
		float MojiTime=99999;
		float JumpPow=0;
		float[] pos = new float[5];
		float[] YRoll = new float[4];
		float JumpPowUp=0;		// ジャンプ力1.15倍（残りフレーム）
		int HabatakiMessage=0;		// バタバタ力増大
		int HabatakiPower=30;		// 60
		int BlockSpeedDown=0;		// 障害物速度減少（残りフレーム）
		int BlockSpeedUp=0;		// 障害物速度増加（残りフレーム）
		int ToriRaid=0;				// 鳥にさらわれて＋２m（残りフレーム）
		int JumpStopCount=0;		// ジャンプ不能時間
		int NotJumpFlg=1;
		YRoll[0]=0;
		YRoll[1]=0;
		YRoll[2]=0;
		YRoll[3]=0;
		// AnmPtn maps the jump counter AnmCount (0 to 16) to a cell of the 2x2 jump sheet
		// lpChImg[13].
		int[] AnmPtn = new int[16+1];
		AnmPtn[0] = 0;
		AnmPtn[1] = 0;
		AnmPtn[2] = 1;
		AnmPtn[3] = 1;
		AnmPtn[4] = 1;
		AnmPtn[5] = 2;
		AnmPtn[6] = 2;
		AnmPtn[7] = 2;
		AnmPtn[8] = 3;
		AnmPtn[9] = 3;
		AnmPtn[10] = 1;
		AnmPtn[11] = 1;
		AnmPtn[12] = 1;
		AnmPtn[13] = 1;
		AnmPtn[14] = 1;
		AnmPtn[15] = 1;
		AnmPtn[16] = 1;
		int AnmCount =0;
		int n;
		Canvas g = new Canvas(lpBackBuffer.bmp);
		Image[] lpChImg = new Image[30];
		n=0;lpChImg[n] = l.LoadImage("char0.png");
		if(LocaleFlg==0){
			n=1;lpChImg[n] = l.LoadImage("chip.png");
		}
		else{
			n=1;lpChImg[n] = l.LoadImage("chip2.png");
		}
		n=2;lpChImg[n] = l.LoadImage("yama.png");
		n=3;lpChImg[n] = l.LoadImage("tori.png");
		n=4;lpChImg[n] = l.LoadImage("hari.png");
		if(LocaleFlg==0){
			n=5;lpChImg[n] = l.LoadImage("mes.png");
		}
		else{
			n=5;lpChImg[n] = l.LoadImage("mes2.png");
		}
		n=6;lpChImg[n] = l.LoadImage("char1.png");
		n=7;lpChImg[n] = l.LoadImage("vchip.png");
		n=8;lpChImg[n] = l.LoadImage("parts.png");
		n=9;lpChImg[n] = l.LoadImage("item.png");
		n=10;lpChImg[n] = l.LoadImage("chip3.png");
		n=11;lpChImg[n] = l.LoadImage("chip4.png");
		n=12;lpChImg[n] = l.LoadImage("chip5.png");
		n=13;lpChImg[n] = l.LoadImage("chip6.png");
		n=14;lpChImg[n] = l.LoadImage("chip7.png");
		n=15;lpChImg[n] = l.LoadImage("chip8.png");
		n=16;lpChImg[n] = l.LoadImage("bg1.png");
		n=17;lpChImg[n] = l.LoadImage("bg2.png");
		n=18;lpChImg[n] = l.LoadImage("bg3.png");
		n=19;lpChImg[n] = l.LoadImage("bg4.png");
		n=20;lpChImg[n] = l.LoadImage("bg5.png");
	    lpSound[0] = l.LoadSound("bgm1.mid", 0);
	    l.SetSoundLoop(lpSound[0]);
	    if(lpSound[0] != null){
	    	lpSound[0].play();
		    lpSound[0].SetSoundVolum(BgmVol*20);
	    }
    	// Same scene setup as Titel, except only tp[0] is the small 40x10 base piece. BackY starts
    	// at 200, so StartY is 232 here.
    	Polygon[] p = new Polygon[16];
    	Polygon[] tp = new Polygon[60];
    	Polygon[] centerp = new Polygon[3];
    	float BackX=240f/2;
    	float BackY=400f/2;
    	float StartX = BackX,StartY=BackY+16*2;
    	for(int i=0;i<3;i++){
    		centerp[i] = new Polygon();
    	}
    	for(int i=0;i<16;i++){
    		p[i] = new Polygon();
    	}
    	for(int i=0;i<60;i++){
    		tp[i] = new Polygon();
    		tp[i].x=StartX;
    		tp[i].y=i*10+StartY;
    		if(i==0){
    			tp[i].createVertex(32*1.25f, 10);
    		}
    		else{
    			tp[i].createVertex(480, 20);
    		}
    		tp[i].setPos(null, tp[i].x, tp[i].y, 0);
    	}
		tp[50].x=StartX;
		tp[50].y=500+StartY;
    	for(int i=0;i<1;i++){
    		BlockMaker(rand,i,p,StartX,StartY);
    	}
    	p[1].type=-1;
    	
    	BlockSort(20,tp);
    	int i,j;
		int HiScr=0;
    	// The best score is read from s.text1 characters 6 to 14, but only when the string is
    	// longer than 15. Otherwise HiScr stays 0.
    	if(s.text1.length()>6+9){
			n=6;
			HiScr=Integer.parseInt(s.text1.substring(n,n+9));
    	}
		// Cleared so that a RestartFlg set by an earlier surface loss does not trigger the restart
		// countdown at the start.
		RestartFlg=0;
		while(true){
			GetKeyData();
		  	if(Gmode != 1){break;}
	      	// While a dialog request is pending, frames are skipped entirely, so physics and
	      	// drawing stop.
	      	if(MenuBtn!=0 || ExitBtn!=0){
				l.sleep(10);
				continue;
	      	}
				// A touch in the bottom band (y 310–400) is the jump button. A touch in the upper
				// area (y<280) sets RestartFlg=1 with StartTime=100. The countdown below then
				// already exceeds 90, so the same frame drops to state -1 with RestartFlg 2. Play
				// resumes only after the bottom button is pressed and released.
				if(touchX>0 && touchX<240 && 310<touchY && touchY<400){
					bt=1;
				}
				else if(touchX>0 && touchX<240 && touchY>0 && touchY<280){
					RestartFlg=1;
					StartTime=100;
					bt=0;
				}
				else{
					bt=0;
				}
				// During the landing stun (JumpStopCount>0) any press is ignored.
				if(state==0 && JumpStopCount>0){
					bt=0;
				}
				// In the failure states, RestartFlg is cleared so the countdown branches cannot
				// take over.
				if(state>1){
					RestartFlg=0;
				}
			  	// state -2 is the pre-start countdown. StartTime grows by 4 per frame and passes 90
			  	// after 23 frames, or the countdown ends early on a fresh press. state -1 then waits
			  	// for a release (bt 0 after bt2 1) before play begins at state 0.
			  	if(state==-2 || RestartFlg==1){
			  		if(bt==1 && bt2==0){
			  			state=-1;
			  			if(RestartFlg==1){RestartFlg=2;}
			  		}
			  		StartTime+=4;
			  		if(StartTime>90){
				  		StartTime=0;
				  		state=-1;
			  			if(RestartFlg==1){RestartFlg=2;}
			  		}
				}
			  	else if(state==-1 || RestartFlg==2){
			  		if(bt==0 && bt2==1){
			  			state=0;
			  			RestartFlg=0;
			  		}
			  	}
			  	else if(state==0){
			  		// NotJumpFlg is raised when the player rests on or carries a block. The next
			  		// frame then drops both bt and bt2, so no jump or flap starts from it.
			  		if(NotJumpFlg!=0){bt2=0;bt=0;}
			  		float BackY2=BackY;
				    // Vecy is the player's height above the base. BackY is the screen y derived
				    // from it, and BackY2 keeps last frame's value for the foot sweep test.
				    BackX=StartX+(int)Vecx;
				    BackY=StartY-16*2-(int)Vecy;
				    Vecx+=vpow;
				    
				    // HabatakiPower is the flap budget per jump: 60 frames while the flap bonus
				    // lasts, 30 otherwise.
				    if(HabatakiMessage>0){
				    	HabatakiPower=60;
				    }
				    else{
				    	HabatakiPower=60/2;
				    }
				    if(JumpPowUp>0){JumpPowUp-=1;}
				    if(HabatakiMessage>0){HabatakiMessage--;}
				    if(BlockSpeedDown>0){BlockSpeedDown--;}
				    if(BlockSpeedUp>0){BlockSpeedUp--;}
				    if(ToriRaid>0){ToriRaid--;}
				    HabatakiUse=0;
				    // Holding the button while falling with budget left caps the fall at -0.49 per
				    // frame. RaidFlg must be 0, so carrying a block disables flapping.
				    if(bt==1 && hpow<0 && RaidFlg==0 && HabatakiFlg<HabatakiPower){
				    	hpow-=3.92f/2;
				    	if(hpow<=-0.49f){
				    		hpow = -0.49f;
				    	}
					    // A fresh press while falling adds 3.92 on top, so one tap turns -0.49
					    // into an upward 3.43.
					    if(bt2==0 && bt==1){
					    	hpow+=3.92f/1;
					    }
					    if(HabatakiFlg==0){HabatakiFlg=1;}
					}
					else{
				    	hpow-=3.92f/2;
					}
				    if(bt==1 && HabatakiFlg>0 && HabatakiFlg< HabatakiPower && RaidFlg==0){HabatakiUse=1;HabatakiFlg++;}
				    // Fall speed is capped at -15 per frame.
				    if(hpow<-60/4){hpow=-60/4;}
				    Vecy+=hpow;
				    // Reaching the base clamps height and speed to zero. A landing from a jump
				    // starts a 2-frame shake unless one is already running.
				    if(Vecy<=0){
				    	Vecy=0;
				    	hpow=0;
				    	if(JumpFlg!=0 && SindouFlg==0){
				    		SindouFlg=2;
				    	}
				    	JumpFlg=0;
				    }
				    // A fresh press on the ground sets JumpPow 6.5333, or 7.513 with the jump
				    // bonus. While held, each frame adds JumpPow to hpow and multiplies JumpPow by
				    // 0.75, so a longer hold jumps higher.
				    if(bt==1){
					    if(JumpFlg==0 && bt2==0 && BackY>=StartY-16*2){
				        	Vecy=0;
				    		JumpPow=6.5333333f;
						    if(JumpPowUp>0){JumpPow*=1.15f;}
					    	JumpFlg++;
				        }
					    	hpow+=JumpPow;
					    	JumpPow*=0.75f;
				    }
				    // Releasing the button ends the boost at once, except during the forced boost
				    // of RaidFlg 3.
				    if(bt==0 && RaidFlg!=3){JumpPow=0;}
				    // RaidFlg 2 comes from landing on a mode 6 block. It turns into a forced
				    // upward boost (RaidFlg 3) that keeps adding a decaying JumpPow whether or not
				    // the button is held.
				    if(RaidFlg==2){
				        Vecy-=2*hpow;
					    BackY=StartY-16*2-(int)Vecy;
			    		JumpPow=4.9f;
				    	RaidFlg=3;
				    	hpow=0;
				    	JumpFlg=1;
				   		AnmCount=0;
				    }
				    if(RaidFlg==3){
				    	hpow+=JumpPow;
				    	JumpPow*=0.75f;
				    }
				    // On the ground the stun counts down. Using the whole flap budget in a jump
				    // pushes Balance 0.15 further from the centre as a penalty, and then all jump
				    // state resets.
				    if(BackY>=StartY-16*2){
				    	if(--JumpStopCount<=0){
				    		JumpStopCount=0;
				    	}
				    	if(HabatakiFlg>=HabatakiPower){
				        	if(Balance<0){
				        		Balance-=0.15f;
				        	}
				        	if(Balance>0){
				        		Balance+=0.15f;
				        	}
				    	}
				    	HabatakiFlg=0;
				    	BackY=StartY-16*2;
				   		AnmCount=0;
				    	RaidFlg=0;
				    }
				    // Using up the flap budget sets an 8-frame stun. Frames 8 to 5 use sheet 10
				    // and frames 4 to 1 use sheet 11.
				    if(HabatakiFlg>=HabatakiPower){JumpStopCount=8;}
				    // The jump animation counter stops at 9 while airborne and resets on the
				    // ground.
				    if(JumpFlg!=0){
				    	if(AnmCount<17-8){
					    	++AnmCount;
					    	}
				    }
				    else{
				    	AnmCount=0;
				    }
				    NotJumpFlg=0;
		    	    // Moving blocks advance at 0.75x or 1.25x speed while the slow or fast bonus
		    	    // lasts. Carried and falling blocks (types 1 to 3) fall with gravity 0.98 up
		    	    // to 10 per frame.
		    	    for(i=0;i<2;i++){
			        	if(p[i].type==0){
			        		if(BlockSpeedDown>0){
			        			p[i].x+=p[i].vecx*0.75f;
			        		}
			        		else if(BlockSpeedUp>0){
			        			p[i].x+=p[i].vecx*1.25f;
			        		}
			        		else{
			        			p[i].x+=p[i].vecx;
			        		}
			        	}
			        	// While the player descends, a carried block is kept pinned just under the
			        	// player's feet.
			        	if(p[i].type==1 || p[i].type==2 || p[i].type==3 ){
			        		if(hpow<0){
			        			p[i].y=BackY+16*2;
			        		}
			        		p[i].vecy+=0.98f;
			        		if(p[i].vecy>10){p[i].vecy=10;}
			        		p[i].y+=p[i].vecy;
			        	}
				    }
				    for(i=0;i<2;i++){
			        	// HitCheck sweeps the feet from last frame's height to this frame's and
			        	// tests the crossing against the block's top edge, widened by 6 on each
			        	// side.
			        	if((p[i].type==1||p[i].type==3||p[i].type==4) && hpow<=0 && HitCheck((int)BackX,(int)BackY+16*2,BackX,16*2+BackY2+hpow-5*2,p[i].x-p[i].width/2-3*2,p[i].y,p[i].x+p[i].width/2+3*2,p[i].y)==1){
			            	p[i].y=BackY+16*2;
			        	}
			        	// Only moving blocks with a non-negative mode can collide. A mode 6 block
			        	// that was already ridden has mode -6 and is skipped.
			        	if(p[i].type==0 && p[i].mode>=0){
			        		// Items always take the side-contact path. Solid blocks take it only
			        		// when the feet did not cross their top edge this frame.
			        		if((p[i].mode>1 && p[i].mode!=6) || (HitCheck((int)BackX,(int)BackY+16*2,BackX,16*2+BackY2+hpow-5*2,p[i].x-p[i].width/2-3*2,p[i].y,p[i].x+p[i].width/2+3*2,p[i].y)!=1)){
			        			// 横からぶつかった場合（アイテムは取得）
			        			if(p[i].x-p[i].width/2<BackX+3*2 && BackX-3*2<p[i].x+p[i].width/2 && p[i].y<(int)BackY+16*2 && (int)BackY+16*2-11*2<p[i].y+p[i].height){
			        				// Touching an item starts its 300-frame effect and clears
			        				// every other effect: mode 2 jump, 3 flap, 4 blocks faster, 5
			        				// blocks slower. Mode 999 matches no drawing branch, so the
			        				// item disappears.
			        				if(p[i].mode>1 && p[i].mode!=6){
					        			if(p[i].mode==2){
					        				p[i].mode=999;
					        				JumpPowUp=5*60;
					        				HabatakiMessage=0;
					        				BlockSpeedDown=0;
					        				BlockSpeedUp=0;
					        				ToriRaid=0;
					        			}
					        			else if(p[i].mode==3){
					        				p[i].mode=999;
					        				JumpPowUp=0;
					        				HabatakiMessage=5*60;
					        				BlockSpeedDown=0;
					        				BlockSpeedUp=0;
					        				ToriRaid=0;
					        			}
					        			else if(p[i].mode==4){
					        				p[i].mode=999;
					        				JumpPowUp=0;
					        				HabatakiMessage=0;
					        				BlockSpeedDown=0;
					        				BlockSpeedUp=5*60;
					        				ToriRaid=0;
					        			}
					        			else if(p[i].mode==5){
					        				p[i].mode=999;
					        				JumpPowUp=0;
					        				HabatakiMessage=0;
					        				BlockSpeedDown=5*60;
					        				BlockSpeedUp=0;
					        				ToriRaid=0;
					        			}
				        			}
				        			else{
					        			// A side hit knocks the player off (state 10), pushed along
					        			// the block's direction at three times its speed.
					        			p[i].type=1;
							        	vpow = p[i].vecx*3;
								        state=10;
								        Vecy=0;
					        			hpow+=2*5*1;
					        		}
			        			}
				        	}
				        	else{
				        		// 上に乗った場合
				        		if(hpow<=0){
				        			// A landing on top always blocks the next jump. While falling
				        			// the block is pulled up under the feet; while rising the
				        			// player is placed on the block.
				        			NotJumpFlg=1;
						        	p[i].y=BackY+16*2-1*1;
				        		}
				        		else{
				        			NotJumpFlg=1;
				        			BackY = p[i].y - 16*2 -1*1;
				        			Vecy=StartY-16*2-BackY;
				        		}
					        	// The landing result depends on the block mode and applies only
					        	// when hpow<=0.
					        	if(hpow<=0){
					        		// Mode 0 becomes a carried block (type 1) with its motion
					        		// stopped. RaidFlg 1 then disables flapping until the player
					        		// touches the ground.
					        		if(p[i].mode==0){
					        			AnmCount=10;
										RaidFlg=1;
					        			p[i].vecx=0;
					        			p[i].vecy=0;
					        			p[i].type=1;
						        	}
					        		else if(p[i].mode==1){
					        			AnmCount=0;
					        			vpow =p[i].vecx;
								        state=12;
								        Vecy=0;
					        			hpow=2*5;
						        	}
					        		else if(p[i].mode==6){
					        			AnmCount=0;
				    					RaidFlg=2;
				    					p[i].x-=p[i].vecx;
						    			BackY=p[i].y-16*2;
								        Vecy=StartY-16*2-BackY;
								        p[i].mode = -6;
		    			        		JumpPowUp=0;
		    			        		HabatakiMessage=0;
		    			        		BlockSpeedDown=0;
		    			        		BlockSpeedUp=0;
		    			        		ToriRaid=50;
								        if(true){
								  		    int k=2;
								    		Suu2 = Suu;
								    		UpCount+=k;
							    			Suu += k;
									    	if(Suu>99999999){
									    		Suu=99999999;
									    	}
								        }
					        		}
						        }
				        	}
			        	}
				    }
				    // Same respawn rules as on the title screen, run after collisions so freed
				    // slots refill in the same frame.
				    for(i=0;i<2;i++){
				        if((p[0].vecx>0 && p[0].x>=BackX+p[0].width/2+16 || p[0].vecx<0 && p[0].x<=BackX-p[0].width/2-16) && (p[1].vecx>0 && p[1].x>=BackX+p[1].width/2+16 || p[1].vecx<0 && p[1].x<=BackX-p[1].width/2-16) && p[i].type==0){
				        	if(i==0 && p[1].type<0){
				        		BlockMaker(rand,1,p,StartX,StartY);
				        		if(p[1].y<=p[0].y+p[0].height && p[0].y<=p[1].y+p[1].height){
				        			p[1].y=p[0].y-p[1].height;
				        			p[1].backy=p[1].y;
				        		}
				        	}
				        	else if(p[0].type<0){
				        		BlockMaker(rand,0,p,StartX,StartY);
				        		if(p[0].y<=p[1].y+p[1].height && p[1].y<=p[0].y+p[0].height){
				        			p[0].y=p[1].y-p[0].height;
				        			p[0].backy=p[0].y;
				        		}
				        	}
					    }
				        if(i==0 && p[1].type<0 && p[0].type!=0){
			    			BlockMaker(rand,1,p,StartX,StartY);
			    			if(p[1].y>=StartY-p[0].height*2-p[1].height){
				    			p[1].backy=p[1].y-=(p[0].height+p[1].height*0);
			    			}
				        }
				        else if(p[0].type<0 && p[1].type!=0){
			    			BlockMaker(rand,0,p,StartX,StartY);
			    			if(p[0].y>=StartY-p[1].height*2-p[0].height){
		    					p[0].backy=p[0].y-=(p[1].height+p[0].height*0);
			    			}
				        }
				    }
				    // YRoll[i] records how far carried block i has sunk into the tower top this
				    // frame, as a value from -height to 0.
				    YRoll[1]=0;
					YRoll[0]=0;
				    // A carried or resting block at or below StartY that overlaps a tower piece in
				    // x gets its overlap into YRoll. On first contact a carried block starts a
				    // 5-frame shake and becomes type 3.
				    for(i=0;i<2;i++){
			        	if((p[i].type==1||p[i].type==3)){
			        		int k;
			        		p[i].backy=p[i].y;
			        		if((p[i].y+p[i].height>=StartY)){
				        		for(k=0;k<20;k++){
					    			if(tp[k].y<=p[i].y+p[i].height && tp[k].x-tp[k].width/2-p[i].width/2<p[i].x && p[i].x<tp[k].x+tp[k].width/2+p[i].width/2){
					    				NotJumpFlg=1;
										YRoll[i]=-(p[i].y+p[i].height-tp[k].y);
										if(-YRoll[i]>=p[i].height){
											YRoll[i]=-p[i].height;
										}
										if(-YRoll[i]<=0){
											YRoll[i]=0;
										}
										if(p[i].type==1){
							        		SindouFlg=5;
										}
										p[i].type=3;
										break;
					    			}
					    		}
						    }
				    		// Each block's y is reset from its saved backy minus the other block's
				    		// YRoll. Both blocks therefore sink by the same amount as the one
				    		// touching the tower.
				    		for(int m=0;m<2;m++){
				    			NotJumpFlg=1;
				    			if(m==1){
				    			p[0].y=p[0].backy-YRoll[1];
				    			}
								if(m==0){
									p[1].y=p[1].backy-YRoll[0];
				    			}
				    		}
			        	}
				    }
				    // Final placement pass: moving blocks may leave the view, resting blocks join
				    // the tower, and falling blocks land lower down or drop away.
				    for(i=0;i<2;i++){
			        	if(p[i].type==0){
			        		YRoll[i]=0;
			        		if(p[i].x+p[i].width<0-20 && p[i].vecx<0 || p[i].x-p[i].width>480/2+20 && p[i].vecx>0){
			        			p[i].type=-1;
			        		}
			        	}
			        	else if(p[i].type==1 || p[i].type==3){
				    		// A carried block that has reached StartY and overlaps a tower piece
				    		// horizontally is added to the top of the tower.
				    		if((p[i].y+p[i].height*0>=StartY)){
				    			int k;
				        		for(k=0;k<20;k++){
					    			if(tp[k].y<=p[i].y+p[i].height){
					    				if(tp[k].x-tp[k].width/2-p[i].width/2<p[i].x && p[i].x<tp[k].x+tp[k].width/2+p[i].width/2){
					    					break;
					    				}
					    			}
					    		}
				        		if(k<20){
									if(i==1){p[0].backy = p[0].y;}
									if(i==0){p[1].backy = p[1].y;}
									YRoll[i]=0;
								    // Height gained in tens: (StartY - tp[k].y + height)/10. For
								    // example, a piece at StartY and a 20-tall block give 2
								    // points.
								    k=(int) (StartY-tp[k].y+p[i].height)/10;
						    		Suu2 = Suu;
						    		UpCount+=k;
					    			Suu += k;
							    	if(Suu>99999999){
							    		Suu=99999999;
							    	}
								    // Later blocks tip the balance harder: ff = 1 + Suu/500,
								    // capped at 2.
								    float ff = Suu/500.0f+1;
								    if(ff>2){ff=2;}
						        	Balance2=Balance;
						        	// Balance shifts by offset/400 times width/10 times height/10
						        	// times ff. For example, a 40x10 block 20 to the right with
						        	// Suu 250 adds 20/400*4*1*1.5 = 0.3.
						        	Balance +=(p[i].x-StartX)/400f*p[i].width/10*(p[i].height/10)*ff;
						        	// MojiFlg 2 means |Balance| grew, 0 means it fell by more than
						        	// 0.15 in the square-root measure, and 1 means a smaller
						        	// improvement. The bonus 2-MojiFlg then adds 0, 2 or 1.
						        	if(Balance2*Balance2<Balance*Balance){
						        		MojiFlg=2;
						        	}
						        	else if(Math.sqrt(Balance2*Balance2-Balance*Balance)>0.15){
						        		MojiFlg=0;
						        	}
						        	else{
						        		MojiFlg=1;
						        	}
						        	MojiTime=0;
						    		Suu+=2-MojiFlg;
							    	if(Suu>99999999){
							    		Suu=99999999;
							    	}
							    	// Every tower piece shifts down one slot and k*10 lower. The
							    	// placed block becomes the new top piece at StartY, so the
							    	// tower scrolls down as it grows.
							    	for(j=18;j>=0;j--){
							    		tp[j+1].copy(tp[j]);
							    		tp[j+1].y=tp[j].y+k*10;
							    	}
							    	tp[0].copy(p[i]);
							    	tp[0].x=p[i].x;
							    	tp[0].y=StartY;
				        			// The placed block is parked far left and marked empty,
				        			// freeing its slot for a new spawn.
				        			p[i].x=-1000;
				        			p[i].vecx=-5*1;
				        			p[i].type=-1;
				            		BlockSort(20,tp);
								}
				    		}
				    		// A carried block that reaches StartY without meeting the tower
				    		// becomes a falling block (type 2).
				    		if(p[i].type==1 && p[i].y>=StartY){
				    			p[i].type=2;
				    			p[i].y+=2;
				    			YRoll[i]=0;
				    		}
			        	}
				    	else if(p[i].type==2){
				    		YRoll[i]=0;
				    		// A block that falls below y 500 still shifts Balance but scores
				    		// nothing. It becomes a moving block at x -1000, which the next
				    		// off-screen check marks empty.
				    		if(p[i].y>500){
						    	float ff = (Suu/500f)+1;
						    	if(ff>2){ff=2;}
					        	Balance +=(p[i].x-StartX)/400f*p[i].width/10*(p[i].height/10)*ff;
				        		p[i].x=-1000;
				        		p[i].vecx=-10;
				        		p[i].type=0;
				           		BlockSort(20,tp);
								SindouFlg=5;
				    		}
				    		else{
				    			int k;
				        		// A falling block that hits any tower piece lands there. It scores
				        		// (tp[k].y - StartY + height)/10, clamped to at least 0, plus the
				        		// balance bonus, and becomes the new top slot at that piece's y
				        		// minus its own height.
				        		for(k=0;k<20;k++){
					    			if((tp[k].x-tp[k].width/2<p[i].x+p[i].width/2 && p[i].x-p[i].width/2<tp[k].x+tp[k].width/2 && tp[k].y<=p[i].y+p[i].height && p[i].y<=tp[k].y+tp[k].height)){
					        			int ox=(int)(tp[k].y-StartY+p[i].height)/10;
					        			if(ox<0){ox=0;}
							    		Suu2 = Suu;
							    		UpCount+=ox;
						    			Suu += ox;
								    	if(Suu>99999999){
								    		Suu=99999999;
								    	}
								    	float ff = (Suu/500f)+1;
								    	if(ff>2){ff=2;}
							        	Balance2=Balance;
							        	Balance +=(p[i].x-StartX)/400f*p[i].width/10*(p[i].height/10)*ff;
							        	if(Balance2*Balance2<Balance*Balance){
							        		MojiFlg=2;
							        	}
							        	else if(Math.sqrt(Balance2*Balance2-Balance*Balance)>0.15){
							        		MojiFlg=0;
							        	}
							        	else{
							        		MojiFlg=1;
							        	}
							        	MojiTime=0;
							    		Suu+=2-MojiFlg;
								    	if(Suu>99999999){
								    		Suu=99999999;
								    	}
								    	ox=(int)tp[k].y;
								    	for(j=18;j>=0;j--){
								    		tp[j+1].copy(tp[j]);
								    	}
								    	tp[0].copy(p[i]);
								    	tp[0].x=p[i].x;
								    	tp[0].y=ox-p[i].height;
					        			p[i].x=-1000;
					        			p[i].vecx=-10;
					        			p[i].type=-1;
					        			ox=(int)tp[0].y;
					            		BlockSort(20,tp);
										SindouFlg=5;
					    			}
					    		}
				    		}
				    	}
			        }
				    // A balance beyond ±1 topples the tower (state 11). Balance is clamped back to
				    // ±1 first, so the needle stops at the end of its scale.
				    if(Balance*Balance>(1)){
					    // Sets each of the 20 pieces flying sideways at 5*Balance plus a random
					    // part from -4.9 to 4.9.
					    if(Balance>1){Balance=1;}
					    if(Balance<-1){Balance=-1;}
					    state=11;
					    for(i=0;i<20;i++){
						    tp[i].vecx=10/2*Balance + rand.nextInt()%50/10.0f;
						    tp[i].vecy=0;
					    }
				    }
			  	}
			  	// All failure states share gravity 1.96 for the player and carried blocks, while
			  	// moving blocks keep sliding.
			  	if(state==10 || state==11 || state==12 || state==13 || state==14 || state==15){
				    for(i=0;i<2;i++){
					    if(p[i].type==1){
					    	p[i].vecy+=1.96f*1;
					    	p[i].y+=p[i].vecy;
					    }
					    if(p[i].type==0){
					    	p[i].x+=p[i].vecx;
					    }
				    }
				    Vecx+=vpow;
				    hpow-=1.96f*1;
				    Vecy+=hpow;
			  	}
			    // Knock-off and spike states end once the player is 200 below the base or beyond
			    // 184 plus the block width to either side.
			    if(state==10 || state==12){
			    	if(Vecy<-200f || Vecx<(-184f - p[0].width) || (184f + p[0].width)<Vecx){
			    		state=15;
			    		StartTime=0;
			    	}
			    }
			    else if(state==11){
				    // All 20 pieces fall. The result shows only when none is still above y 320 and
				    // the player has left the same bounds.
				    for(i=0;i<20;i++){
					    tp[i].x+=tp[i].vecx;
					    tp[i].vecy+=1.96f*1;
					    tp[i].y+=tp[i].vecy;
				    }
				    for(i=0;i<20;i++){
				    	if(tp[i].y<320f){break;}
				    }
				    if(i==20 && (Vecy<-200f || Vecx<-184f || (184f<Vecx))){
				    	state=15;
				    	StartTime=0;
				    }
			    }
			    else if(state==15){
			    	// StartTime drives the result animation from 0 to 30, 2 per frame. A fresh tap
			    	// before 30 jumps straight to 30, and a tap at 30 ends the game.
			    	StartTime+=2;
			    	if(StartTime>30){StartTime=30;}
				      if(bt==1 && bt2==0){
					      if(StartTime>=30){break;}
					      StartTime=30;
				      }
			    }
				  // UpCount is capped like Suu.
				  if(UpCount>99999999){
					  UpCount=99999999;
				  }
			      d.setColor(d.getColorOfRGB(255,255,255));
			      d.fillRect(g,0,0,480,800);
					  // Parallax: the shown height (at most 4000) moves five layers at different
					  // rates. For example, Suu2 2000 puts the farthest layer at 2000*480/4000-410
					  // = -170, and a layer is drawn only when it overlaps the view.
					  i = Suu2;
					  if(i>4000){i=4000;}
  					  j=i*480/1/4000-410;
					  if(j+480>=0 && j<480){
			    		  d.drawImage(g, lpChImg[20], 0, j);
					  }
					  j = i/20+35;
					  if(j+480>=0 && j<480){
			    		  d.drawImage(g, lpChImg[19], 0, j);
					  }
					  j = i/5+20;
					  if(j+480>=0 && j<480){
			    		  d.drawImage(g, lpChImg[18], 0, j);
					  }
					  j = i*3/5+50+20;
					  if(j+480>=0 && j<480){
			    		  d.drawImage(g, lpChImg[17], 0, j);
					  }
					  j = i*3/4+50+20;
					  if(j+480>=0 && j<480){
			    		  d.drawImage(g, lpChImg[16], 0, j);
					  }
  					  // Above 0.7 imbalance the player sprite jitters by -1 to 1 pixels.
  					  int x=0;
  					  int y=0;
  					  if(Balance<-0.7f || Balance>0.7f){
  						x=rand.nextInt()%2;
  						y=rand.nextInt()%2;
  					  }
					  // Failure states draw the falling sprite. Its column depends on the
					  // horizontal direction, and state 12 shows a three-step animation from sheet
					  // 14.
					  if(state>=10){
						  if(state==12){
							  Vecy=0;
							  AnmCount++;
							  if(true){
								  int k = AnmCount/3;
								  if(k>2){k=2;}
				        		  d.drawScaledImage(g,lpChImg[14 ],(int)(BackX+Vecx)-8*2, (int)BackY+5, 16*2, 16*2, (k%2)*32,(k/2)*32, 32,32);
							  }
						  }
						  else if(Vecx<0){
				        	  d.drawScaledImage(g,lpChImg[12 ],(int)(BackX+Vecx)-8*2, (int)(BackY-Vecy), 32, 16*2, 0,32, 32,32);
						  }
						  else{
				        	  d.drawScaledImage(g,lpChImg[12 ],(int)(BackX+Vecx)-8*2, (int)(BackY-Vecy), 32, 16*2, 32,32, 32,32);
						  }
					  }
					  else if(JumpStopCount>4){
						  // JumpStopCount 8 down to 5 maps to cells 0 to 3 of sheet 10.
						  n=4-(JumpStopCount-4);
			        	  d.drawScaledImage(g,lpChImg[10],(int)BackX-8*2,(int)BackY, 16*2, 16*2, (n%2)*32,(n/2)*32, 32,32);
					  }
					  else if(JumpStopCount>0){
						  // JumpStopCount 4 down to 1 maps to cells 0 to 3 of sheet 11.
						  n=3-(JumpStopCount-1);
			        	  d.drawScaledImage(g,lpChImg[11],(int)BackX-8*2,(int)BackY, 16*2, 16*2, (n%2)*32,(n/2)*32, 32,32);
					  }
					  else{
						  // In the air, the flap sheet replaces the jump animation while flapping.
						  // Its second row is used once half of the flap budget is spent.
						  if(JumpFlg!=0){
							  if(HabatakiUse==0){
				        		  d.drawScaledImage(g,lpChImg[13],(int)BackX-8*2,(int)BackY, 16*2, 16*2, (AnmPtn[AnmCount]%2)*32,(AnmPtn[AnmCount]/2)*32, 32,32);
							  }
							  else{
								  if(HabatakiFlg<HabatakiPower/2){
				        			  d.drawScaledImage(g,lpChImg[15],(int)BackX-8*2,(int)BackY, 16*2, 16*2, (HabatakiFlg%2)*32,0*32, 32,32);
								  }
								  else{
				        			  d.drawScaledImage(g,lpChImg[15],(int)BackX-8*2,(int)BackY, 16*2, 16*2, (HabatakiFlg%2)*32,1*32, 32,32);
								  }
							  }
						  }
						  else{
							  if(Balance<-0.7f || Balance>0.7f){
				        		  d.drawScaledImage(g,lpChImg[12 ],(int)BackX-8*2+x,(int)BackY+y, 16*2, 16*2, 32,0, 32,32);
							  }
							  else{
				        		  d.drawScaledImage(g,lpChImg[12 ],(int)BackX-8*2,(int)BackY, 16*2, 16*2, 0,0, 32,32);
							  }
						  }
					  }
					  
					  // The message cell is fixed by Suu modulo n, so a given score always shows
					  // the same message. Scores under 20 and state 12 pick from three cells.
					  if(state>=10 || state==12){
						  n=4;
						  if(Suu<20 || state==12){
							  n=3;
						  }
			        	  d.drawScaledImage(g,lpChImg[5 ],(int)BackX-12*2+(int)Vecx,(int)BackY-(int)Vecy-16*2, 48, 16*2, (Suu%n/(n-n/2))*48,(1-Suu%n%2)*32, 48,32);
					  }

					  // The shown score Suu2 climbs by 1 per frame toward Suu, so gains roll up
					  // instead of jumping.
					  n=0;
					  d.drawImage(g,lpChImg[1],n,n,n,n,240,70);
					  n=GetSuuLength(Suu2);
					  DrawSuu(g,lpChImg[1],Suu2,(46-n*11),20,n,1);
					  // Balance and Balance2 are clamped to ±1 before driving the needle.
					  if(Suu2<Suu){Suu2++;}
				      if(Balance<-1){Balance=-1;}
				      if(Balance>1){Balance=1;}
				      if(Balance2<-1){Balance2=-1;}
				      if(Balance2>1){Balance2=1;}
				      // The needle speed is reset to 75% of the remaining gap only when the next
				      // step would move away from or past the target. For example, a target of 0.4
				      // from 0 gives 0.3, 0.6, 0.45, 0.3, 0.375, a damped swing.
				      if((BalanceVec+Balance2>=Balance && Balance<Balance2)){
				    	  BalanceVec=(Balance-Balance2)*0.75f;
				      }
				      if((BalanceVec+Balance2<=Balance && Balance>Balance2)){
				    	  BalanceVec=(Balance-Balance2)*0.75f;
				      }
				      // A speed under 0.01 snaps the needle straight to Balance.
				      if(-0.01f<BalanceVec && BalanceVec<0.01f){
				    	  BalanceVec=Balance-Balance2;
				      }
				      Balance2+=BalanceVec;
				      DrawMeasuringInstrument(g,Balance2,SindouFlg);
				      d.setColor(d.getColorOfRGB(0,0,0));
		        	  OpGL.LoadIdentity(tp[50].localMatrix);
		        	  OpGL.LoadIdentity(tp[50].worldMatrix);
		    		  tp[50].setPos(null, StartX, StartY, 0);
				      for(i=20-1;i>=0;i--){
			        	  OpGL.LoadIdentity(tp[i].localMatrix);
			        	  OpGL.LoadIdentity(tp[i].worldMatrix);
			    		  // Pieces get a random tilt each frame: strong and scaled by Balance
			    		  // above 0.7 imbalance, otherwise small and fading with the shake
			    		  // counter.
			    		  if(Balance<-0.7f || Balance>0.7f){
					    	  tp[i].AddRotate(null,2,(rand.nextInt()%100)/50.0f*Balance);
			    		  }
			    		  else{
			    			  if(SindouFlg>0){
			    				  tp[i].AddRotate(null,2,(rand.nextInt()%100)/100.0f*SindouFlg/5);
			    			  }
			    		  }
			    		  tp[i].setPos(null, tp[i].x, tp[i].y, 0);
				      }
				      if(SindouFlg>0){
				      	SindouFlg--;
				      }
		        	  OpGL.LoadIdentity(centerp[0].localMatrix);
		        	  OpGL.LoadIdentity(centerp[0].worldMatrix);
		    		  centerp[0].setPos(null, StartX, StartY, 0);
		    		  tp[50].setPos(null, StartX, StartY, 0);
		    		  centerp[0].getPos(null, pos);
		    		  	StartX = pos[0];
		    		  	StartY = pos[1];
						  for(i=0;i<20;i++){
							  // When the carried blocks sink into the top, the whole tower is
							  // drawn lower by that depth.
							  int j2=(int)(YRoll[0]+YRoll[1]);
							  if(j2>0){j2=0;}
							DrawBlock(g,i,tp,0,-j2);
					      }
		    		  	for(i=0;i<2;i++){
			        	if(p[i].mode==0){
					    	d.setColor(d.getColorOfRGB(0,0,0));
			        		p[i].setPos(null, p[i].x, p[i].y, 0);
							DrawBlock(g,i,p);
			        	}
			        	else if(p[i].mode==1){
					    	d.setColor(d.getColorOfRGB(255,255,255));
							d.fillRect(g,(int)(p[i].x-p[i].width/2),(int)p[i].y+5,(int)p[i].width,(int)p[i].height-5);
					    	d.setColor(d.getColorOfRGB(0,0,0));
							d.drawRect(g,(int)(p[i].x-p[i].width/2),(int)p[i].y+5,(int)p[i].width,(int)p[i].height-5);
							for(int j2=((int)(p[i].width)%8)/2;j2<=((int)(p[i].width)-8);j2+=8){
								d.drawScaledImage(g,lpChImg[4], (int)(p[i].x-p[i].width/2) +1+j2, (int)p[i].y-8+1+5, 8, 8, 0, 0, 8, 8);
							}
			        	}
			        	else if(p[i].mode==2){
							d.drawScaledImage(g,lpChImg[9], (int)(p[i].x-p[i].width/2), (int)p[i].y, 16, 16, 0, 0, 16, 16);
			        	}
			        	else if(p[i].mode==3){
							d.drawScaledImage(g,lpChImg[9], (int)(p[i].x-p[i].width/2), (int)p[i].y, 16, 16, 16, 0, 16, 16);
			        	}
			        	else if(p[i].mode==4){
							d.drawScaledImage(g,lpChImg[9], (int)(p[i].x-p[i].width/2), (int)p[i].y, 16, 16, 32, 0, 16, 16);
			        	}
			        	else if(p[i].mode==5){
							d.drawScaledImage(g,lpChImg[9], (int)(p[i].x-p[i].width/2), (int)p[i].y, 16, 16, 48, 0, 16, 16);
			        	}
			        	else if(Math.abs(p[i].mode)==6){
			        		int j2 = (int)p[i].x;
			        		if(j2<0){j2=-j2;}
			        		if(p[i].vecx>0){
					        	d.drawScaledImage(g,lpChImg[3], (int)(p[i].x-p[i].width/2)+1, (int)p[i].y-5, 32, 32, ((j2/15)%2)*32, 0, 32, 32);
			        		}
			        		else{
			        			d.drawScaledImage(g,lpChImg[3], (int)(p[i].x-p[i].width/2)+1, (int)p[i].y-5, 32, 32, ((j2/15)%2)*32, 32, 32, 32);
			        		}
			        	}
		    		  	}
				      // In play, two warning stripes scroll in opposite directions with a
				      // 240-frame period while imbalance exceeds 0.7.
				      if(state==0 && (Balance<-0.7f || Balance>0.7f)){
				    	  StartTime++;
				    	  if(StartTime>240){
				    		  StartTime=0;
				    	  }
				    	  for(i=0;i<2;i++){
				    		  d.drawImage(g,lpChImg[1],-StartTime+i*240,85,0,85,240,15);
				    	  }
				    	  for(i=-1;i<1;i++){
				    		  d.drawImage(g,lpChImg[1],StartTime+i*240,290,0,85,240,15);
				    	  }
				      }
		  			d.setColor(d.getColorOfRGB(0,0,0));
		  			// The bottom band is the jump button area. Its pressed image follows bt, which
		  			// is set from touches in that band.
		  			int Y=310;
		  			d.fillRect(g,0,Y,240,120);
				    if(bt==0){
				    	d.drawScaledImageOfRoll(g,lpChImg[7],0, 620,480,120,0, 0,480,120);
				    }
				    else{
				    	d.drawScaledImageOfRoll(g,lpChImg[7],0, 620,480,120,0, 120,480,120);
				    }
		  			d.setColor(d.getColorOfRGB(0,0,0));
		  			if(LocaleFlg==0){
			  			d.setFont(0);
				  			if(JumpPowUp>0){
				  				d.drawString(g, "ジャンプ力↑　残"+(int)JumpPowUp+"f", 5, 70);
				  			}
				  			if(HabatakiMessage>0){
				  				d.drawString(g, "バタバタ力↑　残"+HabatakiMessage+"f", 5, 70);
				  			}
				  			if(BlockSpeedDown>0){
				  				d.drawString(g, "障害物速度↓　残"+BlockSpeedDown+"f", 5, 70);
				  			}
				  			if(BlockSpeedUp>0){
				  				d.drawString(g, "障害物速度↑　残"+BlockSpeedUp+"f", 5, 70);
				  			}
				  			if(ToriRaid>0){
				  				d.drawString(g, "ボーナス　+2ｍ", 5, 70);
				  			}
						    // The record banner shows as soon as the live score passes the stored
						    // best.
						    if(HiScr<Suu){
							      d.drawScaledImageOfRoll(g,lpChImg[1],340,0,139,68,0, 332,139,68);
							      d.setColor(d.getColorOfRGB(255,255,255));
							      d.drawString(g, "記録更新中！" , 175, 35);
						    }
		  			}
		  			else{
			  			d.setFont(-1);
			  			if(JumpPowUp>0){
			  				d.drawString(g, "Jump power up "+(int)JumpPowUp+"f remaining", 5, 70);
			  			}
			  			if(HabatakiMessage>0){
			  				d.drawString(g, "Floating power up "+HabatakiMessage+"f remaining", 5, 70);
			  			}
			  			if(BlockSpeedDown>0){
			  				d.drawString(g, "Block Speed down "+BlockSpeedDown+"f remaining", 5, 70);
			  			}
			  			if(BlockSpeedUp>0){
			  				d.drawString(g, "Block Speed up "+BlockSpeedUp+"f remaining", 5, 70);
			  			}
			  			if(ToriRaid>0){
			  				d.drawString(g, "+2m bonus", 5, 70);
			  			}
			  			d.setFont(0);
					    if(HiScr<Suu){
						      d.drawScaledImageOfRoll(g,lpChImg[1],340,0,139,68,0, 332,139,68);
						      d.setColor(d.getColorOfRGB(255,255,255));
						      d.drawString(g, "new record!" , 175, 35);
					    }
		  			}
				    // The placement message stays for 10 frames. MojiFlg 2 has no message.
				    if(MojiTime<100/10){
				    	++MojiTime;
						  d.setFont(0);
				    	if(MojiFlg==0){
				    		d.drawScaledImage(g, lpChImg[1], 139, 10*7, 72,15,53,10*10,72,15);
				    		d.drawImage(g,lpChImg[1],139+72,10*7,120,10*7,14,12);
				    		d.drawImage(g,lpChImg[1],139+87,10*7,139,10*7,15,12);
				    	}
				    	if(MojiFlg==1){
				    		d.drawScaledImage(g, lpChImg[1],168,10*7, 52,15,0,10*10,52,15);
				    		d.drawImage(g,lpChImg[1],168+52,10*7,120,10*7,20,12);
				    	}
				  	}
				    // Before play, the prompt shows a resume graphic when a restart is pending and
				    // the normal start graphic otherwise.
				    if(state<=-1){
				    	if(RestartFlg!=0){
				    		d.drawImage(g, lpChImg[1], 10*2, 85*2, 0, 113, 105*2, 15);
				    	}
				    	else{
				    		d.drawImage(g, lpChImg[8], 10*2, 85*2, 0, 100-60, 205, 14);
				    	}
				    }
					  if(state==15){
						  d.setColor(d.getColorOfRGB(0,0,0));
						  j=StartTime;
						  if(j>20){j=20;}
				      	  d.setClip(g, 0,85*2-j,240,j*2);
						  d.fillRect(g,0,85*2-j, 240, j*2);
						  i=Suu;
		    	          // The result band opens up to 40 tall while the score counts up from 0.
		    	          // For example, Suu 90 at StartTime 10 shows 30.
		    	          if(StartTime<30){
		    	        	  i=(int)((float)Suu*StartTime/30);
		    	          }
						  n=GetSuuLength(i);
						  DrawSuu(g,lpChImg[1],i,240/2-n*10/2-5,80*2,n,1);
						  d.drawImage(g,lpChImg[1],240/2+n*10/2-5+4*2,81*2,100,0+72,10,12);
				      	  d.setClip(g, 0,0,240,400);
					  }
			  // The fade-in runs once, after the first frame has been composed.
			  if(startFlg==0){startFlg=1;BlackOrWhiteIn(0);}
		      	Flip();
		      	l.sleep(25);
		}
		BlackOrWhiteOut(0);
	    for(i=0;i<2;i++){
	    	l.ReleaseSound(lpSound[i]);
	    	lpSound[i] = null;
	    }
		for(i=0;i<30;i++){
			l.ReleaseImage(lpChImg[i]);
		}
		System.gc();
	      // Only a game that ended through the result tap adds to the total. A dialog that changed
	      // Gmode skips it.
	      if(Gmode == 1){
    		// Adds Suu one unit at a time, stopping at 99999999, so the running total never goes
    		// past the cap.
    		for(i=0;i<Suu;i++){
    			totalscr++;
    			if(totalscr>=99999999){
    		    	break;
    			}
    		}
    		if(totalscr>99999999){
    			totalscr=99999999;
    		}
    		// The total is stored as text in s.text5, where run2 reads it back at startup.
    		s.text5 = ""+totalscr;
			roll rl = new roll(this);
			rl.ScrMode(1,Suu,0,1);
	      }
		return Gmode;
	}
	/**
	 * Shows totalscr as blocks dropping onto a growing tower. It uses a pool of 100 block objects
	 * that are reused, and a count that rises with each landing. It ends on a tap once the
	 * character has landed, or when Gmode changes.
	 */
	void TotalScore(){
		Canvas g = new Canvas(lpBackBuffer.bmp);
		int GmodeBack = Gmode;
		int n;
		Image[] lpChImg = new Image[30];
		n=0;lpChImg[n] = l.LoadImage("chip3.png");
		n=1;lpChImg[n] = l.LoadImage("chip4.png");
		n=16;lpChImg[n] = l.LoadImage("bg1.png");
		n=17;lpChImg[n] = l.LoadImage("bg2.png");
		n=18;lpChImg[n] = l.LoadImage("bg3.png");
		n=19;lpChImg[n] = l.LoadImage("bg4.png");
		n=20;lpChImg[n] = l.LoadImage("bg5.png");
		// p is the pool of falling blocks. tp holds the tower pieces, starting at y 310 and 10
		// apart.
		Polygon[] p = new Polygon[100];
		Polygon[] tp = new Polygon[100];
		int state=0;
		int skipflg=0;
		int count=0;
		int count2=0;
		float yy=-300;
		int anm=0;
		int anm2=0;
		int[][] mojipos = new int[10][7+1];
		for(int i=0;i<100;i++){
			p[i] = new Polygon();
			p[i].x=120;
			// The first totalscr blocks, at most 100, wait above the screen 20 apart. Spare blocks
			// are parked at -999999.
			if(i<totalscr){
				p[i].y=20-(i+1)*20;
			}
			else{
				p[i].y=-999999;
			}
			// Width is 40 plus a remainder from -19 to 19.
			p[i].createVertex(40+rand.nextInt()%20, 10);
			p[i].setPos(null, p[i].x, p[i].y, 0);
		}
		for(int i=0;i<100;i++){
			tp[i] = new Polygon();
			tp[i].x=120;
			tp[i].y=i*10+310;
			tp[i].createVertex(40+rand.nextInt()%20, 10);
			tp[i].setPos(null, tp[i].x, tp[i].y, 0);
		}
		float vecy=0;
		float vec3=0;
		float[] vecy2 = new float[100];
		// mojipos columns: 0 x, 1 y, 2 font, 3 life countdown, 4 value shown, 5 drift direction, 6
		// drift speed, 7 drift total.
		for(int i=0;i<5;i++){
			mojipos[i][0] = Math.abs(rand.nextInt())%240;
			mojipos[i][1] = Math.abs(rand.nextInt())%48+70+i*48;
			mojipos[i][2] = Math.abs(rand.nextInt())%5;
			mojipos[i][3] = i*100/5;
			mojipos[i][5] = Math.abs(rand.nextInt())%4;
			mojipos[i][6] = Math.abs(rand.nextInt())%3;
		}
		// The -9999 markers make a touch left over from the previous screen count as not pressed.
		touchY=-9999;
		touchX=-9999;
		do{
			GetKeyData();
      		if(Gmode != GmodeBack){break;}
      		if(touchX>0 && touchY>0){
      			bt=1;
      		}
      		else{
      			bt=0;
      		}
		      	if(MenuBtn!=0 || ExitBtn!=0){
					l.sleep(10);
					continue;
		      	}
					// The first tap while blocks fall skips ahead. When totalscr exceeds 100,
					// count jumps to totalscr-100 and the queue is re-stacked, and from then on
					// every block falls at 100 per frame.
					if(state==1 && bt==1 && bt2==0){
						if(skipflg==0 && totalscr>100){
							count=totalscr-100;
							for(int i=0;i<100;i++){
								p[i].y=20-i * 20;
							}
						}
						skipflg=1;
					}
					if(state==3 && bt==1 && bt2==0){break;}
					if(state>=1){
						// A zero or negative total goes straight to the character drop.
						if(totalscr<=0){
							state=2;
						}
						for(int i=0;i<100;i++){
							// Queued blocks above y -10 fall at a fixed totalscr/100+1. Below that
							// they accelerate by 1 per frame.
							if(p[i].y>-9998){
								if(p[i].y<-10){
									vecy2[i] = (totalscr/100f)+1;
								}
								else{
									vecy2[i] += 1f;
								}
								if(skipflg==1){vecy2[i]=100f;}
								p[i].y+=vecy2[i];
							}
						}
						for(int i=0;i<100;i++){
							// A landing shifts 21 tower entries down one slot. The new top takes
							// the block's size and sits 10 above the old top.
							if(p[i].y>=tp[0].y-10){
								vecy2[i] = 0f;
								for(int j=20;j>=0;--j){
									tp[j+1].y=tp[j].y;
									tp[j+1].createVertex(tp[j].width,tp[j].height);
								}
								tp[0].y=tp[1].y-10*1.0f;
								tp[0].createVertex(p[i].width,p[i].height);
								// The landed block is reused at the back of the queue, 20 above
								// the highest other block.
								p[i].y=20;
								p[i].createVertex(40+rand.nextInt()%20, 10);
								for(int j=0;j<100;j++){
									if(i==j){continue;}
									if(p[j].y-20<=p[i].y){
										p[i].y=p[j].y-20;
									}
								}
								count++;
								// Once count passes totalscr-100, no more reuses are needed, so
								// the block is parked. Reaching totalscr starts the character
								// drop.
								if(count>totalscr-100){
									p[i].y=-999999;
								}
								if(count>=totalscr){
									state=2;
								}
							}
						}
						// When the tower top rises to y 200, everything scrolls down by the
						// overshoot, halved if it is 20 or less. vecy is cleared after use, so the
						// scroll is worked out fresh each frame.
						if(200 >=tp[0].y){
							vecy+=200-tp[0].y;
							if(vecy<=20*1){vecy/=2;}
						}
						for(int j=0;j<50;j++){
							tp[j].y+=vecy;
						}
						boolean flg=false;
						// Blocks pushed past the tower top are clamped onto it. The next pass
						// lifts any block within 10 of another by 10, so stacked blocks do not
						// overlap.
						for(int i=0;i<100;i++){
							p[i].y+=vecy;
							if(p[i].y>=tp[0].y-10*1){
								p[i].y=tp[0].y-10;
								flg=true;
							}
						}
						if(flg){
							for(int i=0;i<100;i++){
								for(int j=0;j<100;j++){
									if(i==j){continue;}
									if(p[j].y-10 < p[i].y && p[i].y <= p[j].y+10){
										p[j].y-=10;
									}
								}
							}
						}
						vecy*=0;
					}
					// The character falls with gravity 1 onto the top and steps through 8 frames,
					// 5 calls each. state 3 then waits for a tap.
					if(state==2){
						// yy starts at -300, and vec3 grows by 1 per frame as the fall speed.
						yy += vec3;
						vec3 += 1;
						if(32+yy >= tp[0].y){
							yy = tp[0].y - 32;
							if(++anm2>4){anm2=0;anm++;}
							if(anm>7){anm=7;state=3;
							}
						}
					}
			      	d.setColor(d.getColorOfRGB(255,255,255));
			      	d.fillRect(g, 0, 0, 240, 400);
			      	// The shown count never goes down, even when the skip changes count.
			      	if(count>count2){count2=count;}
					int i,j;
					// Same parallax as GameMode, driven by count2/10.
					i = count2/10;
					if(i>4000){i=4000;}
					j=i*480/4000-410;
					if(j+480>=0 && j<480){
						d.drawImage(g, lpChImg[20], 0, j);
					}
					j = i/20+35;
					if(j+480>=0 && j<480){
						d.drawImage(g, lpChImg[19], 0, j);
					}
					j = i/5+20;
					if(j+480>=0 && j<480){
						d.drawImage(g, lpChImg[18], 0, j);
					}
					j = i*3/5+50+20;
					if(j+480>=0 && j<480){
						d.drawImage(g, lpChImg[17], 0, j);
					}
					j = i*3/4+50+20;
					if(j+480>=0 && j<480){
						d.drawImage(g, lpChImg[16], 0, j);
					}
					for(i=0;i<5;i++){
						if(mojipos[i][4]>0){
							// Label alpha peaks at life 50 and fades both ways. For example, life
							// 25 gives 255-25*255/50 = 128.
							int k=255-Math.abs(50-mojipos[i][3])*255/50;
					      	d.setColor(d.getColorOfARGB(k,200,200,200));
					      	d.setFont(mojipos[i][2]);
							// Direction 0 drifts right, 1 left, 2 down and 3 up, by the running
							// total divided by 5.
							if(mojipos[i][5]==0){
						      	d.drawStringC(g, mojipos[i][4]+"m", mojipos[i][0]-120+mojipos[i][7]/5, mojipos[i][1]);
						      	mojipos[i][7]+=mojipos[i][6];
							}
							if(mojipos[i][5]==1){ 
						      	d.drawStringC(g, mojipos[i][4]+"m", mojipos[i][0]-120-mojipos[i][7]/5, mojipos[i][1]);
						      	mojipos[i][7]-=mojipos[i][6];
							}
							if(mojipos[i][5]==2){
						      	d.drawStringC(g, mojipos[i][4]+"m", mojipos[i][0]-120, mojipos[i][1]+mojipos[i][7]/5);
						      	mojipos[i][7]+=mojipos[i][6];
							}
							if(mojipos[i][5]==3){
						      	d.drawStringC(g, mojipos[i][4]+"m", mojipos[i][0]-120, mojipos[i][1]-mojipos[i][7]/5);
						      	mojipos[i][7]-=mojipos[i][6];
							}
						}
						mojipos[i][3]--;
						// Before the character drop, expired labels respawn with the current
						// count2. Afterwards they stay at life 0, which is fully transparent.
						if(mojipos[i][3]<0){
							if(state<2){
								mojipos[i][3]=100;
								mojipos[i][0] = Math.abs(rand.nextInt())%240;
								mojipos[i][1] = Math.abs(rand.nextInt())%48+70+i*48;
								mojipos[i][2] = Math.abs(rand.nextInt())%5;
								mojipos[i][4] = count2;
								mojipos[i][5] = Math.abs(rand.nextInt())%4;
								mojipos[i][6] = Math.abs(rand.nextInt())%3;
							}
							else{
								mojipos[i][3]=0;
							}
						}
					}
				d.setColor(d.getColorOfRGB(0,0,0));
		        // Only blocks below y 20 and tower pieces above y 310 are drawn. The black bands
		        // at the top and bottom cover the rest.
		        for(i=0;i<100;i++){
		        	if(p[i].y>20){
	        		p[i].setPos(null, p[i].x, p[i].y, 0);
						DrawBlock(g,i,p);
		        	}
			    }
		        for(i=0;i<20;i++){
		        	if(tp[i].y<310){
	        		tp[i].setPos(null, tp[i].x, tp[i].y, 0);
						DrawBlock(g,i,tp);
					}
			    }
				    // The character's eight frames come from two 2x2 sheets: frames 0 to 3 from
				    // the first and 4 to 7 from the second.
				    if(state>=2){
						if(anm<4){
							d.drawImage(g, lpChImg[0], 104, (int)yy, (anm%2)*32,(anm/2)*32, 32, 32);
						}
						else{
							d.drawImage(g, lpChImg[1], 104, (int)yy, ((anm-4)%2)*32,((anm-4)/2)*32, 32, 32);
						}
				    }
		  			d.setColor(d.getColorOfARGB(255,0,0,0));
		  			int Y=310/1;
		  			d.fillRect(g,0,Y,240,90);
		  			d.fillRect(g,0,0,240,30/1+40);

		  			d.setColor(d.getColorOfRGB(255,255,255));
		  			d.setFont(2);
		  			d.drawStringC(g, "TOTAL SCORE " , 0, 10+10);
		  			d.drawStringC(g, count2+"m" , 0, 320);
			    // The first frame fades in and moves to state 1, so the blocks start falling only
			    // after the fade.
			    if(state==0){state=1;BlackOrWhiteIn(0);}
				Flip();
			  	l.sleep(60);
		}while(true);
		// Fades out and releases this screen's images.
		BlackOrWhiteOut(0);
		for(int i=0;i<30;i++){
			l.ReleaseImage(lpChImg[i]);
		}
	}
	/**
	 * Waits until init has made the back buffer, or until Gmode is -1, and then starts run2 once,
	 * 1 ms later, on a new single-thread executor.
	 */
	public void run(){
		for(;lpBackBuffer == null;){
			if(Gmode == -1){
				break;
			}
			l.sleep(10);
		}
		executor = Executors.newSingleThreadScheduledExecutor();
		executor.schedule(new Runnable(){
			@Override
			public void run(){
					run2();
				}
			}, 1, TimeUnit.MILLISECONDS);
	}
	/**
	 * Runs every screen on the executor thread until the loop ends, then ends ad loading, shuts
	 * down the executor, calls gamemainactivity.exit and ends the process with System.exit(0).
	 */
	public void run2()
	{
   			  roll rl = new roll(this);
				ads.LoadAdsdStart();
   			  // A missing or non-numeric s.text5 makes parseInt throw, and the total starts at 0.
   			  try{
   				  totalscr = Integer.parseInt(s.text5);
   			  }
   			  catch (Exception e) {
   				  totalscr = 0;
   			  }
		for(;;)
		{
			System.gc();
			if(Gmode==0){
				Gmode = Titel();
			}
			else if(Gmode==1){
				Gmode = GameMode();
			}
			else if(Gmode==2){
				// Gmode is left at 2 here, so the loop calls ScrMode again unless ScrMode changes
				// Gmode.
				rl = new roll(this);
				rl.ScrMode(0, 0, 0, 0);
			}
			else if(Gmode==3){
				// After the total score screen the loop always returns to the title.
				TotalScore();
				Gmode=0;
			}
			else if(Gmode==4){
				// The title is the default. Only a yes to the site question opens the site and
				// ends the program.
				Gmode=0;
				// && binds tighter than ||, so only the dialog for the current LocaleFlg is shown.
				// Show2 returning 0 counts as yes.
				if(LocaleFlg == 0 && Dia.Show2("確認","「サンプルスタジオ」のサイトを表示しますか？")==0
						|| LocaleFlg == 1 && Dia.Show2("confirmation","go to \"SAMPLE STUDIO\"?")==0){
					rl = new roll(this);
					rl.GoSite(0);
					break;
				}
			}
			else{
				// Gmode -1 from a quit dialog, or any unknown value, ends the loop.
				Gmode=-1;
				break;
			}
		}
		l.sleep(1);
		ads.LoadAdsdEnd();
	    if(executor != null) {executor.shutdown();}
	    executor = null;
		System.gc();
		gamemainactivity.exit();
		System.exit(0);
	}	
	/**
	 * Draws an on-screen d-pad and button into the back buffer from the lpVkey sheet. Both x
	 * positions are first shifted left by d.width, and nothing is drawn without a back buffer.
	 */
	void DrawVkey(){
		int x1=0;
		int x2=321;
		x1-=d.width;
		x2-=d.width;
		if(lpBackBuffer==null || lpBackBuffer.bmp==null){
			return;
		}
		Canvas g = new Canvas(lpBackBuffer.bmp);
    	d.setColor(d.getColorOfRGB(0,0,0));
    	d.fillRect(g,-20/1*4,0,20/1*4,240/1);
    	d.fillRect(g,240/1,0,20/1*4,240/1);
        d.drawImage(g,lpVkey,x1,80,0,0,80,80);
        // On a diagonal the knob moves 40/3 = 13 px on each axis instead of 20, which keeps its
        // travel close to the straight distance.
        if(nx!=0 && ny!=0){
        	d.drawImage(g,lpVkey,x1+nx*20*2/3,80+ny*20*2/3,80,0,80,80);
        }
        else
        {
        	d.drawImage(g,lpVkey,x1+nx*20,80+ny*20,80,0,80,80);
        }
         if (bt==0){
        	d.drawImage(g,lpVkey,x2,80,0,80,80,80);
        }
         else{
        	 d.drawImage(g,lpVkey,x2,80,80,80,80,80);
        }
		
	}
}
