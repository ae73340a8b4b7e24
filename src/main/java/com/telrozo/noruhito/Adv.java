/*
 * Runs a scripted text adventure on a 240x240 area. Script walks the script string from the saved
 * position `count` and executes bracketed commands: window mode, images, sounds, integer flags,
 * conditional and plain jumps, choices and screen transitions. It stops at the next text block
 * ended by a blank line, at a choice, or at [END]. ScriptDraw renders the loaded images, the
 * message window and any pending choice menu, and reveals one more character of the current block
 * on each call through StringDrawStartPoint, StringDrawEndPoint and StringDrawCount. The
 * transition methods draw, call gameMain.Flip and sleep in a loop, so they block until the effect
 * ends. After a choice, the next Script call jumps forward to the label named by
 * LabelText[SelectSel].
 */
package com.telrozo.noruhito;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.Random;

public class Adv {
	/**
	 * Index into the script string where the next Script call resumes scanning.
	 */
	int count = 0;
	/**
	 * Start (inclusive) and end (exclusive) of the current text block within the script; -1 means
	 * no block has been found yet.
	 */
	int StringDrawStartPoint = -1;
	int StringDrawEndPoint = -1;
	/**
	 * Number of characters of the current block revealed so far; ScriptDraw raises it by one per
	 * call.
	 */
	int StringDrawCount = 0;
	/**
	 * Vertical offset of the bouncing marker shown under finished text; messTimer2 is its step, so
	 * the offset swings between -4 and 4.
	 */
	int messTimer1 = 0;
	int messTimer2 = 1;
	/**
	 * 0 or 2 selects the bottom message box, 1 selects free-placed text at NovePosX/NovePosY, and
	 * the starting value 9 draws no text window.
	 */
	int WindowType = 9;
	Random rand = new Random();
	int NovePosX = 0;
	int NovePosY = 0;
	/**
	 * Where the text of the current [WT,1] page begins, so DrawText2 keeps earlier blocks of that
	 * page on screen.
	 */
	int NoveStringStartPoint = -1;
	int NoveStringDrawCount = 0;
	/**
	 * Script variables read and written by the FLG, R and IF(FLG commands.
	 */
	int[] Flg;

	/**
	 * All four arrays have 15 slots, but ScriptDraw draws only image slots 0 to 9, and
	 * B/PLAY/STOP/LOOP parse a single digit, so they reach sound slots 0 to 9.
	 */
	Image[] lpWindow;
	Image[] lpImage;
	SoundData[] lpSound;
	/**
	 * ImagePos[n][0] and [1] are x and y; a y of 999 or more hides the image. ImageAlpha[n][0]
	 * must be 100 for the image to be drawn.
	 */
	int[][] ImagePos;
	int[][] ImageAlpha;
	GameMain gameMain;
	Loader loader;
	
	/**
	 * Texts of the current choice; each is also the label that is searched for when that choice is
	 * taken.
	 */
	String[] LabelText = new String[15];
	/**
	 * Nonzero while a choice is pending. Script stops at it, ScriptDraw draws the menu, and the
	 * next Script call jumps to LabelText[SelectSel].
	 */
	int StopFlg = 0;
	int SelectCount = 0;
	int SelectSel = 0;
	
	Adv(GameMain cc, Loader sendl) {
		
		gameMain = cc;
		loader = sendl;
		
		lpWindow = new Image[15];
		lpImage = new Image[15];
		lpSound = new SoundData[15];
		ImagePos = new int[15][3];
		ImageAlpha = new int[15][3];
		
		int i;
		// Only the first 11 slots are set here and in init; the remaining slots keep Java's
		// default null and 0.
		for(i=0;i<11;i++){
			lpWindow[i] = null;
			lpImage[i] = null;
			lpSound[i] = null;
			ImagePos[i][0] = 0;
			ImagePos[i][1] = 0;
			ImageAlpha[i][0] = 0;
			ImageAlpha[i][1] = 0;
		}
		
		Flg = new int[800];
		for(i=0;i<800;i++){
			Flg[i] = 0;
		}
		
		count=0;
		// The image slots are all null at this point, so init releases nothing and only resets the
		// positions and counters.
		init();
	}
	
	/**
	 * Frees the loaded scene images and resets the reading position and text state. Window images,
	 * sounds, Flg, WindowType and StopFlg are left as they are.
	 */
	void init(){
		for(int i=0;i<11;i++){
			if(lpImage[i] != null){
				loader.ReleaseImage(lpImage[i]);
			}
			lpImage[i] = null;
			ImagePos[i][0] = 0;
			ImagePos[i][1] = 0;
			ImageAlpha[i][0] = 0;
			ImageAlpha[i][1] = 0;
		}
		
		SelectCount = 0;
		StringDrawStartPoint = -1;
		StringDrawEndPoint = -1;
		StringDrawCount = 0;

		count=0;
	}
	
	/**
	 * Calls init first so the scene images are freed, then frees the window images and sounds
	 * through the loader.
	 */
	void Release(){
		init();
		
		for(int i=0;i<11;i++){
			if(lpWindow[i] != null){
				loader.ReleaseImage(lpWindow[i]);
			}
			lpImage[i] = null;
		}
		for(int i=0;i<11;i++){
			if(lpSound[i] != null){
				loader.ReleaseSound(lpSound[i]);
			}
			lpSound[i] = null;
		}
	}

	/**
	 * Restarts sound slot 0 by stopping it and playing it again. Each call is wrapped separately,
	 * so a failure in stop still lets play run and no exception escapes.
	 */
	void playSound(){
		if(lpSound[0] != null){
			try{
				lpSound[0].stop();
			}catch (Exception e) {
			}
			try{
				lpSound[0].play();
			}catch (Exception e) {
			}
		}
	}
	
	void SetSoundVolum(int num, int BgmVol){
		// The volume is stored on the loader before the slot check, so it is recorded even when
		// slot num holds no sound.
		loader.BgmVol = BgmVol;
		if(lpSound != null && lpSound[num] != null){
			loader.SetSoundVolum(lpSound[num], BgmVol);
		}
	}
	
	/**
	 * Stands in for a translucent overlay by choosing a pattern from alpha-5. At 100 or more it
	 * fills the area; at 75 or more it draws every second row and column; at 50 or more it adds
	 * diagonal lines; at 25 or more it draws single dots along the top and left edges; below 25 it
	 * draws nothing. Example: alpha 60 gives 55, the diagonal pattern.
	 */
	void spotsRect(Canvas g, int col, int alpha){
		gameMain.d.setColor(col);
		
		if(alpha-5>0){
			if(alpha-5>=100){
				gameMain.d.fillRect(g, 0,0, 240, 240);
			}else
			if(alpha-5>=75){
				for(int i=0;i<240;i+=2){
					gameMain.d.drawLine(g, i, 0, i, 240);
					gameMain.d.drawLine(g, 0, i, 240, i);
				}
			}else
			if(alpha-5>=50){
				for(int i=0;i<240;i+=2){
					gameMain.d.drawLine(g, 0+i, 0, 240+i, 240);
					gameMain.d.drawLine(g, 0, 0+i, 240, 240+i);
					gameMain.d.drawLine(g, 240-i, 0, 240-i, 240);
					gameMain.d.drawLine(g, 0, 240-i, 240, 240-i);
				}
			}else
			if(alpha-5>=25){
				for(int i=1;i<240;i+=2){
					gameMain.d.fillRect(g, i, 0,1, 1);
					gameMain.d.fillRect(g, 0, i,1, 1);
				}
			}
		}
	}

	/**
	 * Flashes lpBack in a colour chosen by flg: 0 white, 1 black, 2 red, any other value blue. k
	 * runs 2, 6, 10 and then 8, 4, 0, so spotsRect gets 20, 60, 100, 80, 40, 0. After the minus 5
	 * those give nothing, diagonals, the grid, the grid, dots and nothing; the solid fill is never
	 * reached.
	 */
	void Flash(Canvas fpg, Image lpBack, int flg){
		Image lpBack2;
		Canvas g2 = new Canvas(lpBack.bmp);
		// Holds an untouched copy of the frame so every step redraws it before its overlay, rather
		// than stacking the overlays.
		lpBack2 = gameMain.l.CreateImage(240, 240);
		
		Canvas g = new Canvas(lpBack2.bmp);
		gameMain.d.setClip(g, 0,0, 240, 240);
		gameMain.d.drawScaledImage(g, lpBack, 0, 0, 240, 240, 0,0, 240, 240);
		for(int k=2;k<=10;k+=4){
			gameMain.d.drawScaledImage(g2, lpBack2, 0, 0, 240, 240, 0,0, 240, 240);
			int v;
			if(flg==0){
				v = gameMain.d.getColorOfRGB(255,255,255);
			}else
			if(flg==1){
				v = gameMain.d.getColorOfRGB(0,0,0);
			}else
			if(flg==2){
				v = gameMain.d.getColorOfRGB(255,0,0);
			}else{
				v = gameMain.d.getColorOfRGB(0, 0, 255);
			}	
			gameMain.d.setColor(v);
			spotsRect(g2, v, k * 10);
			gameMain.Flip();
			loader.sleep(30);
		}
		for(int k=8;k>=0;k-=4){
			gameMain.d.drawScaledImage(g2, lpBack2, 0, 0, 240, 240, 0,0, 240, 240);
			int v;
			if(flg==0){
				v = gameMain.d.getColorOfRGB(255,255,255);
			}else
			if(flg==1){
				v = gameMain.d.getColorOfRGB(0,0,0);
			}else
			if(flg==2){
				v = gameMain.d.getColorOfRGB(255,0,0);
			}else{
				v = gameMain.d.getColorOfRGB(0, 0, 255);
			}	
			gameMain.d.setColor(v);
			spotsRect(g2, v, k * 10);
			gameMain.Flip();
			loader.sleep(30);
		}
		loader.ReleaseImage(lpBack2);
		gameMain.d.setColor(0);
	}

	/**
	 * Fades the back buffer toward white when flg is 1 and black otherwise. The buffer is never
	 * restored between steps, so the ten fills at alpha 0, 25, 51 ... 229 pile up and darken or
	 * lighten it step by step, 24 ms apart.
	 */
	void BlackOrWhiteOut(int flg){
		int v;
		Canvas g;
		g = new Canvas(gameMain.lpBackBuffer.bmp);

		for(int k=0;k<10;k++){
			if(flg==1){
				v = gameMain.d.getColorOfARGB(k*255/10, 255,255,255);
			}else{
				v = gameMain.d.getColorOfARGB(k*255/10, 0,0,0);
			}
			gameMain.d.setColor(v);
			gameMain.d.fillRect(g, 0,0, 240, 240);
			gameMain.Flip();
			loader.sleep(240 / 10);
		}
		gameMain.d.setColor(0);
	}
	
	/**
	 * Fades from white (flg 1) or black back to the current picture. The picture is snapshotted
	 * first, and each of the 11 steps redraws the snapshot under a fill whose alpha falls from 255
	 * to 0, so the last frame is the untouched picture.
	 */
	void BlackOrWhiteIn(int flg){
		int v;
		Canvas g;
		g = new Canvas(gameMain.lpBackBuffer.bmp);
		Image lpBack2 = loader.CreateImage(g.getWidth(), g.getHeight());
		Canvas g2 = new Canvas(lpBack2.bmp);
		g2.drawBitmap(gameMain.lpBackBuffer.bmp, 0, 0, null);
		
		for(int k=10;k>=0;k--){
			g.drawBitmap(lpBack2.bmp, 0, 0, null);
			if(flg==1){
				gameMain.d.setColor(gameMain.d.getColorOfARGB(k*255/10, 255,255,255));
			}else{
				gameMain.d.setColor(gameMain.d.getColorOfARGB(k*255/10, 0,0,0));
			}
			gameMain.d.fillRect(g, 0,0, 240, 240);
			gameMain.Flip();
			loader.sleep(240 / 10);
		}

		loader.ReleaseImage(lpBack2);

		gameMain.d.setColor(0);
	}
	
	void BlendIn(Canvas fpg, Image lpBack, Image lpBackSub, int weit, int flg){
		int[] RGB1;
		int[] RGB3;
		int w=240, h=240, left;
		int co;
		Image lpBack2, lpBack3;

		// Horizontal offset of the 240-pixel-wide area inside the larger back buffers, taken from
		// the drawer's width.
		left = gameMain.d.width;
		
		lpBack2 = gameMain.l.CreateImage(w, h);
		lpBack3 = gameMain.l.CreateImage(w, h);

		Canvas g1 = new Canvas(lpBack.bmp);
		Canvas g2 = new Canvas(lpBack2.bmp);
		Canvas g3 = new Canvas(lpBack3.bmp);

		g1.clipRect(new Rect(0, 0, gameMain.getWidth(), gameMain.getHeight()));
		// lpBack2 receives the lpBackSub area, while lpBack3 receives lpBack after ScriptDraw has
		// drawn the scene images on it; the null text and length -1 keep the message window off.
		g2.drawBitmap(lpBackSub.bmp, new Rect(left, 0, left + w, 240), new Rect(0, 0, w, h), null);
		ScriptDraw(g1, null, -1);
		g3.drawBitmap(lpBack.bmp, new Rect(left, 0, left + w, 240), new Rect(0, 0, w, h), null);

		RGB1 = new int[w * h * 4];
		RGB3 = new int[w * h * 4];
	    lpBack2.bmp.getPixels(RGB1, 0, w, 0, 0, w, h);
	    
	    // copy the new image with a low alpha so that repeated drawing blends it in
	    for(int i=0;i<h;i++){
	    	for(int j=0;j<w;j++){
	    		co = RGB1[i * h + j];
	    		RGB3[i * h + j] = 0;
	    		// Puts 32 of 255 into the alpha byte; the next line keeps the pixel's RGB bits.
	    		RGB3[i * h + j] += 32 << 24;
	    		RGB3[i * h + j] |= co & 0x00FFFFFF;
	    	}
	    }

	    lpBack2.bmp.setPixels(RGB3, 0, w, 0, 0, w, h);
		// Each frame draws lpBack3 and then k layers of the alpha-32 lpBack2 over it, so frame 0
		// shows only lpBack3 and the lpBack2 content covers more with every frame. With
		// source-over drawing, 23 layers leave about 5% of lpBack3 showing.
		for(int k=0;k<24;k++){
			g1.drawBitmap(lpBack3.bmp, left, 0, null);
			for(int i=k;i>0;i--){
				g1.drawBitmap(lpBack2.bmp, left, 0, null);
			}
			gameMain.Flip();
			loader.sleep(30);
		}
		loader.ReleaseImage(lpBack2);
		loader.ReleaseImage(lpBack3);

		gameMain.d.setColor(0);
	}
	
	/**
	 * Flickers white three times, with spotsRect alpha 50, 100, 50, 0 per flicker: dots, grid,
	 * dots, nothing. It then grows a black square from the centre (120,120) by 10 pixels per side
	 * per step; at j = 12 the square is 240 wide and covers the whole area, and lpBack is left
	 * black.
	 */
	void Flash2(Canvas fpg, Image lpBack){
		Image lpBack2;
		Canvas g = new Canvas(lpBack.bmp);
		lpBack2 = gameMain.l.CreateImage(240, 240);
		
		Canvas g2 = new Canvas(lpBack2.bmp);
		gameMain.d.setClip(g2, 0,0, 240, 240);
		gameMain.d.drawScaledImage(g2, lpBack, 0, 0, 240, 240, 0,0, 240, 240);
		for(int i=0;i<3;i++){
			for(int k=5;k<=10;k+=5){
				gameMain.d.drawScaledImage(g, lpBack2, 0, 0, 240, 240, 0,0, 240, 240);
				int v = gameMain.d.getColorOfRGB(255,255,255);
				spotsRect(g, v, k * 10);
				gameMain.Flip();
				loader.sleep(30);
			}
			for(int k=5;k>=0;k-=5){
				gameMain.d.drawScaledImage(g, lpBack2, 0, 0, 240, 240, 0,0, 240, 240);
				int v = gameMain.d.getColorOfRGB(255,255,255);
				spotsRect(g, v, k * 10);
				gameMain.Flip();
				loader.sleep(30);
			}
		}
		for(int j=0;j<=12;j+=1){
			gameMain.d.drawScaledImage(g, lpBack2, 0, 0, 240, 240, 0,0, 240, 240);
			gameMain.d.setColor(gameMain.d.getColorOfRGB(0,0,0));
			gameMain.d.fillRect(g, 120 - j * 10, 120 - j * 10, j * 10 * 2, j * 10 * 2);
			gameMain.Flip();
			loader.sleep(30);
		}

		gameMain.l.ReleaseImage(lpBack2);

		gameMain.d.setColor(0);
	}

	/**
	 * Despite the name, e is a length: it returns e characters starting at s. Example: ("abcdef",
	 * 2, 3) gives "cde". Reading past the end of moji throws.
	 */
	String memcpy(String moji, int s, int e){
		char data[] = new char[e];
		
		for(int i=0;i<e;i++){
			data[i] = moji.charAt(s + i);
		}

	    return new String(data);
	}
	
	/**
	 * Returns 1 only when e equals st's length and the chars from s match; a match that would run
	 * past the end of moji gives 0.
	 */
	int memcnp(String moji, int s, int e, String st){
		if(e == st.length() && s + e <= moji.length()){
			for(int i=0;i<st.length();i++){
				if(moji.charAt(s + i) != st.charAt(i)){
					return 0;
				}
			}
			return 1;
		}
		return 0;
	}
	
	/**
	 * Compares only the overlap of the two strings, so it returns 1 when either one is a prefix of
	 * the other, including when st is empty.
	 */
	int memcnp(String moji, String st){
		int len = st.length();
		if(len > moji.length()){
			len = moji.length();
		}
		for(int i=0;i<len;i++){
			if(moji.charAt(i) != st.charAt(i)){
				return 0;
			}
		}
		return 1;
	}
	
	/**
	 * Parses an optional leading '-' and then digits from s, stopping at the first non-digit or
	 * after 8 characters. No digits gives 0. Example: "-12,5]" from 0 gives -12, and "12]" gives
	 * 12.
	 */
	int atoi(String moji, int s){
		int suu = 0;
		int n;
		int k;
		int vec = 1;
		
		if(moji.length() < s + 8){
			k = moji.length();
		}else{
			k = s + 8;
		}
		for(int i=s;i<k;i++){
			n = moji.charAt(i);
			if(i == s && n == '-'){
				vec = -1;
			}else{
				if('0' <= n && n <= '9'){
					suu *= 10;
					suu += n - '0';
				}else{
					break;
				}
			}
		}
		return suu * vec;
	}

	int DrawText(Canvas g, String moji2, int len, int x, int y){
		int ay = 0;
		int height = 14;
		String moji;
		
		gameMain.d.setFont(0);
		height = 14;
		ay = 14;
		y -= 14;

		try{
			// Re-decodes the platform-charset bytes as UTF-8; if that throws, the original string
			// is used.
			moji = new String(moji2.getBytes(), "UTF-8");
		}catch (Exception e) {
			moji = moji2;
		}
		
		int k = moji.length();
		if(len > k){
			len = k;
		}
		for(int j=0,i=0;i<len;i++){
			if(i >= len-1 || memcnp(moji, i, 1, "\r")==1 || memcnp(moji, i, 1, "\n")==1){
				gameMain.d.setColor(gameMain.d.getColorOfRGB(255,255,255));
				gameMain.d.drawString(g, moji.substring(j, i+1), x, y + ay);
				// Skips the run of line-break characters and leaves i one before the next line's
				// first character, which becomes its start j.
				for(i++;i<len;i++){
					if(moji.charAt(i)!='\r' && moji.charAt(i)!='\n'){
						j=i;i--;
						break;
					}
				}
				ay += height;
			}
		}
		
		return ay;
	}

	/**
	 * Text for [WT,1] pages, where lines end only at "\r\n" and the first baseline is y+14. The i
	 * >= len-1 test comes first, so charAt(i+1) is never read past the end.
	 */
	int DrawText2(Canvas g, String moji2, int len, int x, int y){
		int ay = 0;
		int height = 14;
		String moji;
		
		gameMain.d.setFont(0);
		height = 14;
		ay = 14;

		moji = moji2;
		int k = moji.length();
		if(len > k){
			len = k;
		}
		for(int j=0,i=0;i<len;i++){
			// A command inside the page text is hidden by skipping forward to the next "\r\n\r\n"
			// and starting the next line after it.
			if(moji.charAt(i)=='['){
				for(;i<len-4;i++){
					if(moji.charAt(i) == '\r' &&
							moji.charAt(i+1) == '\n' &&
							moji.charAt(i+2) == '\r' &&
							moji.charAt(i+3) == '\n'){
						i+=4;j=i;i--;
						break;
					}
				}
			}else
			if(i >= len-1 || (moji.charAt(i) == '\r' &&
							moji.charAt(i+1) == '\n')){
				gameMain.d.setColor(gameMain.d.getColorOfRGB(255,255,255));
				gameMain.d.drawString(g, moji.substring(j, i+1), x, y + ay);
				i+=2;
				ay += height;
				j=i;i--;
			}
		}
		
		return ay;
	}

	/**
	 * Same line splitting as DrawText, without the charset step or the 14-pixel lift. Each line is
	 * drawn first in grey one pixel lower, as a shadow, and then in white.
	 */
	int DrawText3(Canvas g, String moji2, int len, int x, int y){
		int ay = 0;
		int height = 14;
		String moji;
		
		gameMain.d.setFont(0);
		height = 14;
		ay = 14;

		moji = moji2;
		int k = moji.length();
		if(len > k){
			len = k;
		}
		
		for(int j=0,i=0;i<len;i++){
			if(i >= len-1 || memcnp(moji, i, 1, "\r")==1 || memcnp(moji, i, 1, "\n")==1){
				gameMain.d.setColor(gameMain.d.getColorOfRGB(128,128,128));
				gameMain.d.drawString(g, moji.substring(j, i+1), x, y + 1 + ay);
				gameMain.d.setColor(gameMain.d.getColorOfRGB(255,255,255));
				gameMain.d.drawString(g, moji.substring(j, i+1), x, y + ay);
				for(i++;i<len;i++){
					if(moji.charAt(i)!='\r' && moji.charAt(i)!='\n'){
						j=i;i--;
						break;
					}
				}
				ay += height;
			}
		}
		
		return ay;
	}
	
	/**
	 * Label must end with "]"; this looks forward from i for "[" + Label and returns the index
	 * just past it, or i unchanged if none is found. Example: Label "ok]" matches "[ok]".
	 */
	int Jump(String moji, int len, int i, String Label){
		int ln = Label.length();
		
		for(int j=i;j<len-ln;j++){
			if(moji.charAt(j) == '[' && moji.charAt(j+ln) == ']'){
				if(memcnp(moji, j+1, ln,Label) == 1){
					i = j+1+ln;
					break;
				}
			}
		}
		return i;
	}
	
	/**
	 * Searches backward, starting ln characters before i, for "[" + Label, so a script can loop
	 * back to an earlier label. It returns the index just past the label's ']', or i unchanged if
	 * no match is found.
	 */
	int BJump(String moji, int len, int i, String Label){
		int ln = Label.length();
		
		for(int j=i-ln;j>=0;j--){
			if(moji.charAt(j) == '[' && moji.charAt(j+ln) == ']'){
				if(memcnp(moji, j+1, ln,Label) == 1){
					i = j+1+ln;
					break;
				}
			}
		}
		return i;
	}
	
	// Runs script commands from the current position until text to show, a selection or the end is reached.
	int Script(Canvas g, Image lpBack, Image lpBack2, String moji,int len){
		int j=0;
		int k=0;
		int Num=0;
		int EndFlg=0;
		int NoveStFlg=0;
		int i;
		int q,p;
		String Label = "";
		Canvas gb = new Canvas(lpBack.bmp);

		// Resuming after a choice: SEL left count where that call started, so this forward search
		// finds the label of the chosen text.
		if(StopFlg!=0){
			count = Jump(moji, len, count, LabelText[SelectSel] + "]");
			StopFlg=0;
		}
		
		// While the block is only partly revealed, this call just completes it and returns. The
		// next call then moves on past the block.
		if(StringDrawEndPoint-StringDrawStartPoint > StringDrawCount){
			StringDrawCount = StringDrawEndPoint-StringDrawStartPoint;
			return 0;
		}
		
		for(i=count;i<len;i++){
			// A "//" comment runs to the line end. i is left on the '\n', and the loop's i++ steps
			// past it.
			if(memcnp(moji, i, 2, "//")==1){
				for(j=i;j<len;j++){
					if(memcnp(moji, j, 1,"\n")==1 ||
						memcnp(moji, j, 2,"\r\n")==1){
						if(memcnp(moji, j, 1,"\n") == 1){
							i=j;
							break;
						}else{
							i=j+1;
							break;
						}
					}
				}
			}else
			if(memcnp(moji, i, 1, "[")==1){
				for(i++;i<len;i++){
					// [WT,1] also sets NoveStFlg, so the novel-page start is recorded at the end
					// of this call.
					if(memcnp(moji, i, 3,"WT,")==1){
						i+=3;
						WindowType=atoi(moji, i);
						
						if(WindowType==1){
							NoveStFlg = 1;
						}
						break;
					}
					// This is a separate if, so after reading X the same pass tests the chain at
					// the number. It matches nothing there and reaches the final else, which stops
					// before the ']'.
					if(memcnp(moji, i, 4,"NVX,")==1){
						i+=4;
						NovePosX = atoi(moji, i);
					}
					if(memcnp(moji, i, 4,"NVY,")==1){
						i+=4;
						NovePosY = atoi(moji, i);
					}else
					if(memcnp(moji, i, 4,"SEL,")==1){
						StopFlg=1;
						SelectCount=0;
						p=i+4;
						q=0;
						for(j=i+4;j<len;j++){
							q++;
							if(memcnp(moji, j, 1,",")==1 || memcnp(moji, j, 1,"]")==1){
								LabelText[SelectCount] = memcpy(moji, p, q-1);
								p=j+1;
								q=0;
								SelectCount++;
							}
							if(memcnp(moji, j, 1,"]")==1){
								break;
							}
						}

						// Rewinds to where this call began, so the next call's Jump searches
						// forward from there.
						i = count;
						
						break;
					}else
					if(memcnp(moji, i, 6,"FLASH,")==1){
						Num=atoi(moji, i+6);
						Flash(g, lpBack, Num);
						break;
					}else
					if(memcnp(moji, i, 6,"FLASH2")==1){
						i+=6;
						Flash2(g, lpBack);
					}else
					if(memcnp(moji, i, 2,"D]")==1){
						i+=2;
						gb.drawBitmap(lpBack2.bmp, 0,0, null);
						ScriptDraw(gb, moji, len);
						break;
					}else
					if(memcnp(moji, i, 3,"FO,") == 1){
						Num=atoi(moji, i+3);
						BlackOrWhiteOut(Num);
						break;
					}else
					if(memcnp(moji, i, 3,"FI,") == 1){
						Num=atoi(moji, i+3);
						BlackOrWhiteIn(Num);
						break;
					}else
					if(memcnp(moji, i, 3,"BL,")==1){
						Num=atoi(moji, i+3);
						BlendIn(g, lpBack, lpBack2, Num, 0);
						
						break;
					}else
					if(memcnp(moji, i, 2,"I,") == 1){
						i+=2;
						Num = atoi(moji, i);
						if(lpImage[Num] != null){
							loader.ReleaseImage(lpImage[Num]);
						}
						i+=2;
						for(j=i;j<len;j++){
							if(memcnp(moji, j, 1,"]") == 1){
								if(memcnp(moji, i, 4,"null") == 1){
									lpImage[Num] = null;
								}else{
									lpImage[Num] = loader.LoadImage(moji.substring(i,j));
								}
								ImagePos[Num][0] = 10000;
								ImagePos[Num][1] = 10000;
								ImageAlpha[Num][0] = 100;
								i=j;break;
							}
						}
						break;
					}else
					if(memcnp(moji, i, 3,"Ip,")==1){
						i+=3;
						Num = atoi(moji, i);
						i+=2;
						for(k=0;k<2;k++){
							for(j=i;j<len;j++){
								if(memcnp(moji, j, 1,",")==1 ||
									memcnp(moji, j, 1,"]")==1){
									ImagePos[Num][k] = atoi(moji, i);
									i=j+1;break;
								}
							}
						}
						break;
					}else
					if(memcnp(moji, i, 3,"Ia,")==1){
						i+=3;
						Num = atoi(moji, i);
						i+=2;
						for(k=0;k<1;k++){
							for(j=i;j<len;j++){
								if(memcnp(moji, j, 1,"]")==1){
									ImageAlpha[Num][k] = atoi(moji, i);
									i=j+1;break;
								}
							}
						}
						break;
					}else
					if(memcnp(moji, i, 2,"B,")==1){
						i+=2;
						Num=Integer.parseInt(moji.substring(i,i+1));
						i+=2;
						if(lpSound[Num] != null){
							loader.ReleaseSound(lpSound[Num]);
						}
						lpSound[Num] = null;
						for(j=i;j<len;j++){
							if(memcnp(moji, j, 1, "]")==1){
								if(memcnp(moji, i, 4,"null") == 1){
									lpSound[Num] = null;
								}else{
									lpSound[Num] = loader.LoadSound(moji.substring(i,j), Num);
								}
								i=j;break;
							}
						}
						break;
					}else
					if(memcnp(moji, i, 5,"PLAY,")==1){
						Num=Integer.parseInt(moji.substring(i+5,i+6));
						if(lpSound[Num] != null){
							lpSound[Num].play();
						}
						break;
					}else
					if(memcnp(moji, i, 5,"STOP,")==1){
						Num=Integer.parseInt(moji.substring(i+5,i+6));
						if(lpSound[Num] != null){
							lpSound[Num].stop();
						}
						break;
					}else
					if(memcnp(moji, i, 5,"LOOP,")==1){
						Num=Integer.parseInt(moji.substring(i+5,i+6));
						if(lpSound[Num] != null){
							loader.SetSoundLoop(lpSound[Num]);
						}
						if(lpSound[Num] != null){
							lpSound[Num].play();
						}
						break;
					}else
					if(memcnp(moji, i, 4,"END]")==1){
						i+=4;
						EndFlg=1;
						break;
					}else
					if(memcnp(moji, i, 5,"JUMP,")==1){
						// The label keeps its closing ']', which is the form Jump expects. If no
						// match is found, reading continues after this command.
						i+=5;
						Label = "";
						for(j=i;j<len;j++){
							if(memcnp(moji, j, 1, "]")==1){
								Label=moji.substring(i, j+1);
								i=j+1;
								break;
							}
						}
						i = Jump(moji, len, i, Label);
						break;
					}else
					if(memcnp(moji, i, 6,"BJUMP,")==1){
						i+=6;
						Label = "";
						for(j=i;j<len;j++){
							if(memcnp(moji, j, 1, "]")==1){
								Label=moji.substring(i, j+1);
								i=j+1;
								break;
							}
						}
						i = BJump(moji, len, i, Label);
						break;
					}else
					if(memcnp(moji, i, 2, "R,")==1){
						i+=2;
						Num = atoi(moji, i);
						for(j=i;j<len;j++){
							if(memcnp(moji, j, 1, ",") == 1 || memcnp(moji, j, 1, "]") == 1){
								if(memcnp(moji, j, 1, ",") == 1){
									i=j+1;
								}else{
									i=j;
								}
								break;
							}
						}
						k = atoi(moji, i);
						Flg[Num] = rand.nextInt() % k;
						if(Flg[Num] < 0){
							Flg[Num] = -Flg[Num];
						}
						break;
					}else
					if(memcnp(moji, i, 3, "FLG")==1){
						i+=3;
						Num = atoi(moji, i);
						for(j=i;j<len;j++){
							if(memcnp(moji, j, 2, "+=") == 1 || memcnp(moji, j, 2, "-=") == 1||
									memcnp(moji, j, 2, "*=") == 1 || memcnp(moji, j, 2, "/=") == 1||
									memcnp(moji, j, 1, "=") == 1){
								i=j;
								break;
							}
						}
						if(memcnp(moji, i, 5, "+=FLG") == 1){
							k = atoi(moji, i + 5);
							Flg[Num] += Flg[k];
						}else
						if(memcnp(moji, i, 5, "-=FLG") == 1){
							k = atoi(moji, i + 5);
							Flg[Num] -= Flg[k];
						}else
						if(memcnp(moji, i, 5, "*=FLG") == 1){
							k = atoi(moji, i + 5);
							Flg[Num] *= Flg[k];
						}else
						if(memcnp(moji, i, 5, "/=FLG") == 1){
							k = atoi(moji, i + 5);
							Flg[Num] /= Flg[k];
						}else
						if(memcnp(moji, i, 4, "=FLG") == 1){
							k = atoi(moji, i + 4);
							Flg[Num] = Flg[k];
						}else
						if(memcnp(moji, i, 2, "+=") == 1){
							k = atoi(moji, i + 2);
							Flg[Num] += k;
						}else
						if(memcnp(moji, i, 2, "-=") == 1){
							k = atoi(moji, i + 2);
							Flg[Num] -= k;
						}else
						if(memcnp(moji, i, 2, "*=") == 1){
							k = atoi(moji, i + 2);
							Flg[Num] *= k;
						}else
						if(memcnp(moji, i, 2, "/=") == 1){
							k = atoi(moji, i + 2);
							Flg[Num] /= k;
						}else
						if(memcnp(moji, i, 1, "=") == 1){
							k = atoi(moji, i + 1);
							Flg[Num] = k;
						}
						break;
					}else
					if(memcnp(moji, i, 6, "IF(FLG")==1){
						int ret = 0;
						i+=6;
						Num = atoi(moji, i);
						for(j=i;j<len;j++){
							if(memcnp(moji, j, 2, "==") == 1 || memcnp(moji, j, 2, "!=") == 1 ||
									memcnp(moji, j, 1, "<") == 1 || memcnp(moji, j, 1, ">") == 1){
								i=j;
								break;
							}
						}
							
						if(memcnp(moji, i, 2, "==")==1){
							i+=2;
							if(memcnp(moji, i, 3, "FLG")==1){
								k = Flg[atoi(moji, i + 3)];
							}else{
								k = atoi(moji, i);
							}
							if(Flg[Num] == k){
								ret = 1;
							}
						}else
						if(memcnp(moji, i, 2, "!=")==1){
							i+=2;
							if(memcnp(moji, i, 3, "FLG")==1){
								k = Flg[atoi(moji, i + 3)];
							}else{
								k = atoi(moji, i);
							}
							if(Flg[Num] != k){
								ret = 1;
							}
						}else
						if(memcnp(moji, i, 2, "<=") == 1){
							i+=2;
							if(memcnp(moji, i, 3, "FLG")==1){
								k = Flg[atoi(moji, i + 3)];
							}else{
								k = atoi(moji, i);
							}
							if(Flg[Num] <= k){
								ret = 1;
							}
						}else
						if(memcnp(moji, i, 2,">=")==1){
							i+=2;
							if(memcnp(moji, i, 3, "FLG")==1){
								k = Flg[atoi(moji, i + 3)];
							}else{
								k = atoi(moji, i);
							}
							if(Flg[Num] >= k){
								ret = 1;
							}
						}else
						if(memcnp(moji, i, 1, "<")==1){
							i+=1;
							if(memcnp(moji, i, 3, "FLG")==1){
								k = Flg[atoi(moji, i + 3)];
							}else{
								k = atoi(moji, i);
							}
							if(Flg[Num] < k){
								ret = 1;
							}
						}else
						if(memcnp(moji, i, 1, ">")==1){
							i+=1;
							if(memcnp(moji, i, 3, "FLG")==1){
								k = Flg[atoi(moji, i + 3)];
							}else{
								k = atoi(moji, i);
							}
							if(Flg[Num] > k){
								ret = 1;
							}
						}
						for(j=i;j<len;j++){
							if(memcnp(moji, j, 1, ")")==1){
								i = j+1;break;
							}
						}

						for(j=i;j<len;j++){
							if(memcnp(moji, j, 1, "]")==1){
								Label=moji.substring(i, j+1);
								i=j+1;
								break;
							}
						}
						
						if(ret == 1){
							i = Jump(moji, len, i, Label);
						}
						break;
					}else{
						// Anything not recognised: stop just before the next ']' so the skip below
						// lands on it.
						for(j=i;j<len;j++){
							if(memcnp(moji, j, 1, "]")==1){
								i=j-1;
								break;
							}
						}
						break;
					}
				}

				// skip to the end of the command
				for(j=i;j<len;j++){
					if(memcnp(moji, j, 1,"]")==1 ||
						memcnp(moji, j, 1,"\n")==1 ||
						memcnp(moji, j, 2,"\r\n")==1){
						if(memcnp(moji, j, 1,"]")==1 ||
							memcnp(moji, j, 1,"\n")==1){
							i=j;
							break;
						}else{
							i=j+1;
							break;
						}
					}
				}
			}else
			if(memcnp(moji, i, 1, "\n")==1){
			}else
			if(memcnp(moji, i, 2, "\r\n")==1){
				// For "\r\n", this steps over '\r'; the loop's i++ then steps over '\n'.
				i++;
			}else{
				{
					// A text block runs until a blank line. The span [i, j) excludes the blank
					// line, and i moves past it. If no blank line follows, no span is set and
					// count stays at this text, so later calls stop here again.
					for(j=i;j<len;j++){
						if(memcnp(moji, j,2,"\n\n")==1 || memcnp(moji, j,4,"\r\n\r\n")==1){
							
							StringDrawStartPoint = i;
							StringDrawEndPoint = j;
							StringDrawCount = 0;
							if(memcnp(moji, j,4,"\r\n\r\n")==1){
								i = j + 4;
							}else{
								i = j + 2;
							}
							break;
						}
					}
				}
				// Any text ends the scan, so each call yields at most one block.
				break;
			}
			if(EndFlg==1){
				break;
			}
			if(StopFlg==1){
				break;
			}
		}
		count=i;
		if(WindowType==1 && NoveStFlg==1){
			NoveStringStartPoint = StringDrawStartPoint;
		}

		return EndFlg;
	}
	
	void ScriptDraw(Canvas g, String moji,int length){
		int i;
		int w, h;
		// The box gradient runs from (0x5a,0x5a,0x1e) at the top to (0x1e,0x1e,0x0a) at the
		// bottom. Example: row 30 of 60 gets red 90 + 30*(-60)/60 = 60.
		int r1=0x5a;
		int g1=0x5a;
		int b1=0x1e;
		int r2=0x1e;
		int g2=0x1e;
		int b2=0x0a;

		for(i=0;i<10;i++){
			if(lpImage[i]!=null){
				if(ImagePos[i][1] < 999){
					if(ImageAlpha[i][0] == 100){
						gameMain.d.drawImage(g, lpImage[i], ImagePos[i][0], ImagePos[i][1]);
					}else if(ImageAlpha[i][0] > 0){
						// translucent images are not drawn
					}
				}
			}
		}

		// A negative length, as BlendIn passes, draws only the images and any pending choice menu.
		if(length >= 0){
			if(WindowType==0 || WindowType==2){
				w = 240; h = 60; int x=0; int y=180;
				for(i=0;i<h;i++){
					gameMain.d.setColor(gameMain.d.getColorOfRGB(r1+(i*(r2-r1))/h,g1+(i*(g2-g1))/h,b1+(i*(b2-b1))/h));
					gameMain.d.fillRect(g, x, y + i, w, 1);
				}
				gameMain.d.setColor(gameMain.d.getColorOfRGB(0,0,0));
				gameMain.d.drawRect(g, x,y,w,h);
				gameMain.d.setColor(gameMain.d.getColorOfRGB(255,255,255));
				gameMain.d.drawRect(g, x+1,y+1,w-2,h-2);
				if(moji != null){
					if(StringDrawStartPoint>=0 && StringDrawEndPoint>=0){
						// Reveals one more character per call, up to length. When the block is
						// fully shown, the bouncing marker is drawn at the bottom right.
						StringDrawCount++;
						if(StringDrawCount > length){
							StringDrawCount=length;
						}
						DrawText(g, moji.substring(StringDrawStartPoint, StringDrawEndPoint), StringDrawCount, x+5, y+7);
						if(StringDrawCount > length || StringDrawCount >= (StringDrawEndPoint-StringDrawStartPoint)){
							gameMain.d.setColor(gameMain.d.getColorOfRGB(255,255,255));
							gameMain.d.drawString(g, "\u25BC", 240 - 15, 230 + messTimer1);
							messTimer1 += messTimer2;
							if(messTimer1>3){
								messTimer2=-1;
							}
							if(messTimer1<-3){
								messTimer2=1;
							}
						}
					}
				}
			}else if(WindowType==1){
				if(moji != null){
					if(StringDrawStartPoint>=0 && StringDrawEndPoint>=0){
						StringDrawCount += 1;
						if(StringDrawCount > length){
							StringDrawCount=length;
						}
						// Draws from the page start, with the count widened to keep earlier blocks
						// complete. Example: page start 100, block start 160 and count 5 give 65
						// characters.
						DrawText2(g, moji.substring(NoveStringStartPoint, StringDrawEndPoint), 
								StringDrawCount+StringDrawStartPoint-NoveStringStartPoint,
									NovePosX+5, NovePosY+15);
					}
				}
			}
		}

		// The menu box is 20 pixels per choice plus 8, at (40,56); three choices give a height of
		// 68. The selected row is highlighted at 60+SelectSel*20, and lpWindow[0] is drawn beside
		// it at x 25.
		if(StopFlg!=0){
			w=160;h=20*SelectCount+8;int x=40;int y=56;
			for(i=0;i<h;i++){
				gameMain.d.setColor(gameMain.d.getColorOfRGB(r1+(i*(r2-r1))/h,g1+(i*(g2-g1))/h,b1+(i*(b2-b1))/h));
				gameMain.d.fillRect(g, x, y + i, w, 1);
			}
			gameMain.d.setColor(gameMain.d.getColorOfRGB(0,0,0));
			gameMain.d.drawRect(g, x,y,w,h);
			gameMain.d.setColor(gameMain.d.getColorOfRGB(255,255,255));
			gameMain.d.drawRect(g, x+1,y+1,w-2,h-2);

			i=0;
			y=60;
			gameMain.d.setColor(gameMain.d.getColorOfRGB(187,187,255));
			gameMain.d.fillRect(g, 42,60+SelectSel*20,156,20);
			gameMain.d.setColor(gameMain.d.getColorOfRGB(153,153,255));
			gameMain.d.drawRect(g, 42,60+SelectSel*20,156,20);
			gameMain.d.drawImage(g, lpWindow[0], 25, SelectSel*20+60+8);
			gameMain.d.setColor(gameMain.d.getColorOfRGB(255,255,255));
			for(i = 0; i<SelectCount; i++){
				gameMain.d.setFont(0);
				int height = 15;
				gameMain.d.setColor(gameMain.d.getColorOfRGB(255,255,255));
				gameMain.d.drawStringC(g, LabelText[i], 0, i*20+y+height);
			}
		}
	}

	/**
	 * Opens the image outward from its centre row as plm grows from 0 to 1: plm 1 or more draws it
	 * whole, and 0 or less draws nothing. k is the half-height of the solid band. Example: h 100
	 * and plm 0.5 give k = 60*0.5-10 = 20.
	 */
	void drawLineImage(Canvas fpg, Image lpBack, int x, int y, int w, int h, int rx, int ry, int rw, int rh, float plm){
		if(plm >= 1.0f){
			gameMain.d.drawScaledImageOfRoll(fpg, lpBack, x,y, w, h, rx, ry, rw, rh);
			return;
		}else if(plm <= 0.0f){
			return;
		}

		int k = (int)((h/2+10)*plm) - 10;
		
		// single lines around the edge of the opening, drawn with growing gaps
		for(int j=0,i=1;j<10;j+=i){
			if(k + j >= 0 && k + j <= h){
				if(h/2 - (k+j) >= 0){
					gameMain.d.drawScaledImageOfRoll(fpg, lpBack, x, h/2+y - (k+j), w, 1, rx, rh/2+ry - (k+j), rw, 1);
				}
				if(h/2+(k+j) <= h){
					gameMain.d.drawScaledImageOfRoll(fpg, lpBack, x, h/2+y + (k+j), w, 1, rx, rh/2+ry + (k+j), rw, 1);
				}
				i++;
			}
		}
		if(k >= 0 && k <= h){
			gameMain.d.drawScaledImageOfRoll(fpg, lpBack, x, h/2+y - k, w, k*2, rx, rh/2+ry - k, rw, ry+k*2);
		}
	}
	
	/**
	 * Runs two passes that count lines the same way, 18 pixels apart. The first pass draws the
	 * chip image for each "[B]" marker, up to 20, centred at (240,400). The second pass draws the
	 * text with the markers removed and skips lines outside the vertical range -14 to 428.
	 */
	void DrawText(Canvas g, String moji, int len, int x, int y, Image[] lpChip){
		int ay = 1;
		int height = 0;
		int cnt = 0;
		
		gameMain.d.setFont(0);

		int k = moji.length();
		if(len > k){
			len = k;
		}
		for(int i=0;i<len;i++){
			if(cnt < 20 && memcnp(moji, i, 3, "[B]") == 1){
				i+=2;
				// A chip shows only while its line sits within one image height of 180, and plm
				// peaks in the middle. Example: height 48 and line offset -40 give (48-40)/24,
				// about 0.33; an offset of 12 gives 1.5, so the image is fully open.
				if(lpChip[cnt]!=null && -lpChip[cnt].getHeight() < y+ay-180 && (y+ay-180) < lpChip[cnt].getHeight()){
					if(y+ay-180 < 0){
						drawLineImage(g, lpChip[cnt], 480/2-lpChip[cnt].getWidth()/2, 800/2-lpChip[cnt].getHeight()/2, lpChip[cnt].getWidth(), lpChip[cnt].getHeight(), 0, 0, lpChip[cnt].getWidth(), lpChip[cnt].getHeight(), (lpChip[cnt].getHeight() + (y+ay-180))/24.0f);
					}else{
						drawLineImage(g, lpChip[cnt], 480/2-lpChip[cnt].getWidth()/2, 800/2-lpChip[cnt].getHeight()/2, lpChip[cnt].getWidth(), lpChip[cnt].getHeight(), 0, 0, lpChip[cnt].getWidth(), lpChip[cnt].getHeight(), -(y+ay-180-lpChip[cnt].getHeight())/24.0f);
					}
				}
				cnt++;
			}else
			if(i >= len-1 || memcnp(moji, i, 1, "\r")==1 || memcnp(moji, i, 1, "\n")==1){
				if(memcnp(moji, i, 1, "\r")==1){
					// Assumes '\r' is followed by '\n': with the i-- and the loop's i++, scanning
					// resumes after both characters.
					i+=2;
				}else{
					i++;
				}
				i--;
				ay += 18;
			}
		}

		height = 0;
		ay = 1;
		for(int j=0,i=0;i<len;i++){
			if(memcnp(moji, i, 3, "[B]") == 1){
				i+=2;
				// The line's text starts after the marker, so "[B]" is never drawn.
				j=i+1;
			}else
			if(i >= len-1 || memcnp(moji, i, 1, "\r")==1 || memcnp(moji, i, 1, "\n")==1){
				if(-14 < y+1+ay+height && y+1+ay+height < 428){
					gameMain.d.setColor(gameMain.d.getColorOfRGB(255,255,255));
					gameMain.d.drawString(g, moji.substring(j, i+1), x, y+ay+height);
				}
				if(memcnp(moji, i, 1, "\r")==1){
					i+=2;
				}else{
					i++;
				}
				j=i;
				i--;
				ay += 18;
			}
		}
	}
}
