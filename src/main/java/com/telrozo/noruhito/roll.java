/*
 * Provides game screen helpers: opening web pages, drawing digits and text, and a score table of
 * 11 fixed-width records kept as text in c.s.text1. SaveScr and ScrMode read that table with
 * GetSCData, edit it as parallel score and name arrays, and write it back with SetSCData before
 * c.s.Save persists it. NetMode can upload the best local record, then downloads a network board
 * and places it in c.s.text1 so ScrMode can display it. It then restores the text fields it saved.
 * ScrMode runs its own frame loop on the shared back buffer until c.Gmode changes or a released
 * tap picks a button. The last two methods fetch ad text and images over HTTP.
 */
package com.telrozo.noruhito;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class roll {
	//色々な便利機能を持つ
	public roll(GameMain cc){c=cc;}
	/**
	 * Owning game object; every method reaches drawing, input, saving, networking and dialogs
	 * through it.
	 */
	GameMain c;
	

	/**
	 * Base addresses: the first three are opened by GoSite(int), website prefixes the score
	 * scripts, and the ad pair is chosen by the type argument of the GetKoukoku methods.
	 */
	String
		webtop="http://game-site.example/sp/",
		webrank="http://game-site.example/sp/app/noruhito_rank.php",
		websetumei="http://game-site.example/sp/app/noruhito_ex.php",

		website="http://game-site.example/sp/app/noruhitoA/",
		webads="http://ads-site.example/icon/",
		webads2="http://ads-site.example/icon2/";
	

	/**
	 * Shared by both GoSite overloads; the posted Runnable reads this field when it runs rather
	 * than a captured copy.
	 */
	String sendsite="";
	/**
	 * Type 0, 1 or 2 picks the top, ranking or explanation page; any other type reopens whatever
	 * sendsite last held.
	 */
	void GoSite(int type)
	{
		if(type==0){sendsite=webtop;}
		else if(type==1){sendsite=webrank;}
		else if(type==2){sendsite=websetumei;}
		// Starting the view intent is posted to the handler so it runs on the handler's thread.
		c.handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(sendsite));
		    	c.activity.startActivity(intent);
		    }
		    }, 0);
	}
	void GoSite(final String webname)
	{
		sendsite=webname;
		c.handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(sendsite));
		    	c.activity.startActivity(intent);
		    }
		    }, 0);
	}
	/**
	 * Parses at most 8 characters from index s, stopping at the first character that is neither a
	 * digit nor '-'. A '-' anywhere in that span makes the result negative: "-123x" gives -123,
	 * and "12-3" gives -123.
	 */
	int atoi(String moji, int s)
	{
		int i,n;
		int suu=0;
		int vec=1;
		int len=moji.length();
		for(i=s;i<s+8 && i<len;i++)
		{
			n=moji.charAt(i);
			if(n=='-'){vec=-1;}
			else if('0'<=n && n<='9')
			{
				suu=suu*10;
				suu=suu+n-'0';
			}
			else{break;}
		}
		return suu*vec;
	}
	/**
	 * Requests an ID from the server, then builds a 10-digit string. The first five digits come
	 * from the clock, least significant first; the last five are the server number, most
	 * significant first. With the clock at ...12345 ms and a server value of 678, it returns
	 * "5432100678". It returns "" after a failed write or read.
	 */
	String GetNetID()
	{
		String ret="";
		byte[] data=new byte[13];
		if(c.LocaleFlg==0){DrawMessage("通信中");}
		else{DrawMessage("communication");}
		// Sends one byte to the ID script; a result of 0 means the request failed.
		if(c.net.writeByte(website+"id.cgi",data,1)==0){
			if(c.LocaleFlg==0){c.Dia.Show4("確認","通信に失敗しました");}
			else{c.Dia.Show4("confirmation","communication is failure");}
			return "";
		}
		else{
			data=c.net.readByte(website+"id.txt", 8);
			if(data==null){return "";}
			String m = new String( data );

			int suu=atoi(m,0)%100000;
			int ct=(int)(System.currentTimeMillis()%100000);
			for(int i=0;i<5;i++)
			{
				// The digit at position i of ct: for ct=12345 and i=1, 12345%100/10 gives 4.
				ret=ret+(int)(ct%Math.pow(10, i+1)/Math.pow(10, i));
			}
			
			int n=100000;
			do{
				int i=suu%n/(n/10);
				ret=ret+i;
				n=n/10;
			}while(n>1);
			return ret;
		}
	}
	
	/**
	 * Integer power by repeated multiplication; p of 0 or less returns 1.
	 */
	int lpow(int s,int p)
	{
		int A=1;	
		for(int i=0;i<p;i++)
		{
			A=A*s;
		}
		return A;
	}
	/**
	 * Draws suu right-aligned so that its last digit ends at x. Only its low 9 digits are used.
	 * Leading zeros are skipped, but the units digit is always drawn, so 0 shows as "0". Each
	 * digit is taken from a 10-pixel-wide cell at column 10*digit of the sprite strip.
	 */
	void drawSuu(Canvas g,Image lpChImg,long suu,int x,int y)
	{
		int i;
		int j=0;
		// The first pass only counts the digits that will be drawn, so the second pass knows the
		// offset. For 305, j=3 and the digits land at x-33, x-22 and x-11.
		for(i=0;i<9;i++){ if(j!=0 ||i==8 || 10*(suu/lpow(10,8-i)%10)!=0){ j++;} }
		int k=0;
		for(i=0;i<9;i++){
			if(k!=0 || i==8 || 10*(suu/lpow(10,8-i)%10)!=0){
				c.d.drawScaledImage(g,lpChImg, k*11+x-j*11,y, 10,10, (int)(10*(suu/lpow(10,8-i)%10)),0, 10,10); 
				k++;
			}
		}
	}
	/**
	 * Draws in col1 only, centered at x; DrawBold draws the same way but left-aligned.
	 */
	void DrawBoldC(Canvas g,String Moji,int x,int y,int col0,int col1){
		c.d.setColor(col1);
		c.d.drawStringC(g,Moji,x+0,y+0);
	}
	void DrawBold(Canvas g,String Moji,int x,int y,int col0,int col1){
		c.d.setColor(col1);
		c.d.drawString(g, Moji,x,y);
	}
	/**
	 * Left-pads with zeros up to len characters, so formatNum(42,9) gives "000000042"; longer
	 * numbers are returned unchanged.
	 */
	String formatNum(int num,int len)
	{
		String Moji;
		Moji=""+num;
		while(Moji.length()<len)
		{
			Moji="0"+Moji;
		}
		return Moji;
	}
	/**
	 * Pads with 20 spaces and cuts to Num characters; a Num above the string length plus 20 makes
	 * substring throw.
	 */
	String formatString(String st,int Num)
	{
		String str="                    ";
		str=st+str;
		str=str.substring(0,Num);
		return str;
	}
	/**
	 * Parses network board text made of 25-character records: a 6-character name at i*25 and a
	 * 9-digit score at i*25+6. For record 2 those are characters 50-55 and 56-64. Only 10 records
	 * are read.
	 */
	void GetSCData2(String tt,int[] sc,String[] st)
	{
		int i,j;
		j=tt.length();
		for(i=0;i<10;i++)
		{

			// The strict comparison needs at least one character after the score field; otherwise
			// the record becomes score 0 and a six-space name.
			if(i*25+6+9<j){
				String m = tt.substring(i*25+6,i*25+6+9);
				try {
					sc[i]=Integer.parseInt(m);
				} catch (NumberFormatException e) {
					sc[i]=0;
				}
			}
			else{
				sc[i]=0;
			}
			
		}
		for(i=0;i<10;i++)
		{
			if(i*25+6+9<j){
				st[i]=tt.substring(i*25,i*25+6);
			}
			else{
				st[i]="      ";
			}
		}
	}
	/**
	 * Type 0 only downloads; any other type uploads the best local record first. It returns 1
	 * after displaying the board and 0 on any network failure. Every exit path restores text1,
	 * text3 and text4.
	 */
	int NetMode(int type)
	{
		int i;
		int[] sc=new int[15];
		String[] st=new String[15];
		int[] sc2=new int[15];
		String[] st2=new String[15];

		String txt=c.s.text1;
		String txt4=c.s.text4;
		String txt3=c.s.text3;

		for(i=0;i<11;i++){sc2[i]=0;st2[i]="      ";}
		// Keeps the local best in slot 0, then clears slots 1-10, which the download later
		// overwrites.
		GetSCData(sc,st);
		for(i=1;i<11;i++){sc[i]=0;st[i]="      ";}

		byte[] data;
		if(type!=0){
			String tt=c.s.text4+"          ";
			try {
				 data = tt.getBytes("Shift-JIS");
			} catch (Exception e) {
				 data = tt.getBytes();
			}
			 String tt1;
			try {
				tt1 = new String(data, 0, data.length,"Shift-JIS");
			 } catch (Exception e) {
				 tt1 = new String(data);
			}
			 	// Builds the 25-character upload: the name cut to 6 characters after a Shift-JIS
			 	// round trip, then characters 6-14 of text1 (the 9-digit score of local record 0),
			 	// then the first 10 characters of the ID in text3.
			 	tt1=tt1.substring(0,6);
				tt1=tt1+(c.s.text1+"                         ").substring(6,15);
				tt1=tt1+c.s.text3.substring(0,10);
			 	data=null;
			try {
					 data = tt1.getBytes("Shift-JIS");
				} catch (Exception e) {
					 data = tt1.getBytes();
			}
				 	
			if(data!=null){
				if(c.LocaleFlg==0){DrawMessage("通信中");}
				else{DrawMessage("communication");}
				
				if(c.net.writeByte(website+"cgi.cgi",data,data.length)==0){
					if(c.LocaleFlg==0){c.Dia.Show4("確認","通信に失敗しました");}
					else{c.Dia.Show4("confirmation","communication is failure");}
					c.s.text1=txt;
					c.s.text4=txt4;
					c.s.text3=txt3;
					return 0;
				}
			}
		}
		 	
		if(c.LocaleFlg==0){DrawMessage("通信中");}
		else{DrawMessage("communication");}
		// 275 bytes hold 11 records of 25 characters.
		data=c.net.readByte(website+"data.txt", 275);
		if(data==null || data.length<4){
			if(c.LocaleFlg==0){c.Dia.Show4("確認","通信に失敗しました");}
			else{c.Dia.Show4("confirmation","communication is failure");}
			c.s.text1=txt;
			c.s.text4=txt4;
			c.s.text3=txt3;
			return 0;
		}
		int len=data.length;
		try {
			 // text1 holds the downloaded text only until the restore below, so the network board
			 // never replaces the saved local table.
			 c.s.text1 = new String(data, 0, len,"Shift-JIS");
		    } catch (Exception e) {
			 c.s.text1 = new String(data, 0, len);
		}
		GetSCData2(c.s.text1,sc2,st2);
		for(i=0;i<11;i++){sc[i]=sc2[i];st[i]=st2[i];}
		SetSCData(sc,st);
		// Shows the board with NetType 2 after a receive and 3 after a send; both differ from 1,
		// so ScrMode does not call back into NetMode.
		ScrMode(0,0, type+2,0);	
		c.s.text1=txt;
		c.s.text4=txt4;
		c.s.text3=txt3;
		
		return 1;

	}

	
	/**
	 * Reads the local format, 11 records of 15 characters: a 6-character name followed by a
	 * zero-padded 9-digit score. Unlike GetSCData2, a non-numeric score field throws
	 * NumberFormatException, and a missing record gets an empty name.
	 */
	void GetSCData(int[] sc,String[] st)
	{
		int i;
		for(i=0;i<11;i++)
		{
			if(i*15+6+9<c.s.text1.length()){
				sc[i]=Integer.parseInt(c.s.text1.substring(i*15+6,i*15+6+9));
			}
			else{
				sc[i]=0;
			}
		}
		for(i=0;i<11;i++)
		{
			if(i*15+6+9<c.s.text1.length()){
				st[i]=c.s.text1.substring(i*15,i*15+6);
			}
			else{
				st[i]="";
			}
		}
	}
	/**
	 * Forces every name to exactly 6 characters by padding with spaces or truncating, and writes
	 * the result back into st. It then rebuilds text1 as 11 records of name plus 9-digit score,
	 * 165 characters in all.
	 */
	void SetSCData(int[] sc,String[] st)
	{
		int i,j;
		c.s.text1="";
		for(i=0;i<11;i++)
		{
			String stb=st[i];
			st[i]=""; 
			int k=stb.length();
			if(k<6){
				if(k>0){st[i]=stb.substring(0,k);}
				for(j=k;j<6;j++)
				{
					st[i]=st[i]+" ";
				}
			}
			else{
				st[i]=stb.substring(0,6);
			}
		}

		for(i=0;i<11;i++)
		{
			c.s.text1=c.s.text1+st[i]+formatNum(sc[i],9);
		}
	}
	/**
	 * A score that beats the 10th place, sc[9], is placed in spare slot 10 and bubbled upward.
	 * newRank follows it through each swap. The method saves and returns the final rank 0-9, or -1
	 * when the score does not qualify.
	 */
	int SaveScr(int scrs,String in)
	{
		int[] sc=new int[15];
		String[] st=new String[15];
		int i,j;
		int newRank;
		GetSCData(sc,st);
		if(sc[9]<scrs){
			sc[10]=scrs;
			st[10]=in;
			newRank=10;
			for(i=0;i<100;i++){
				for(j=0;j<10;j++)
				{
					// Strict < keeps an older equal score above the new one. For example, a new
					// 500 ends up below existing 500s.
					if(sc[j]<sc[j+1]){
						int scb;
						String stb;
						scb=sc[j];	sc[j]=sc[j+1];	sc[j+1]=scb;
						stb=st[j];	st[j]=st[j+1];	st[j+1]=stb;
						if(newRank==j+1){newRank=j;}
						else if(newRank==j){newRank=j+1;}
					}
				}
			}
			
			SetSCData(sc,st);
			c.s.Save();
			if(newRank<10){return newRank;}
		}
		return -1;
	}
	

	/**
	 * Clears a 240x240 area, shows one centered line, and flips. This gives visible feedback
	 * before the blocking network calls that follow.
	 */
	void DrawMessage(String Mess){
		Canvas g = new Canvas(c.lpBackBuffer.bmp);
		 c.d.setColor(c.d.getColorOfRGB(0,0,0));
		 c.d.fillRect(g,0,0,240,240);
		
		 c.d.setFont(0);
		 DrawBoldC(g,Mess,0, 120, c.d.getColorOfRGB(64,64,64), c.d.getColorOfRGB(255,255,255));
		 c.Flip();		 
		 c.l.sleep(20);
		
	}	
	/**
	 * Mode other than 0 records Num as a new score with a blank name first. NetType 1 only
	 * triggers a download; 0 is the local board with its menu; higher values display a network
	 * board. The loop runs until c.Gmode changes or a tap is acted on. It returns the rank of the
	 * new score, 10 if it did not place, or -1 with Mode 0.
	 */
	int ScrMode(int Mode,int Num,int NetType,int calltype)
	{
		if(NetType==1){NetMode(0);return 0;}
		int i;
		int newRank=-1;
		int Gmodes=c.Gmode;
		
		Canvas g = new Canvas(c.lpBackBuffer.bmp);
		//////////////////////////////////////////
		int startFlg=0;
		int y=-30;
		int sel2=-1;
		int alphacount=0;
		int alphaplaus=1;
		// Only slots 3, 4, 5 and 20 are loaded, but the release loop at the end passes all 30
		// slots.
		Image[] lpChImg=new Image[30];
		lpChImg[3]=c.l.LoadImage("scr4.png");
		lpChImg[4]=c.l.LoadImage("parts.png");
		lpChImg[5]=c.l.LoadImage("suu.png");
		lpChImg[20]=c.l.LoadImage("twicon.png");
		c.d.setColor(c.d.getColorOfRGB(0,0,0));
		c.d.fillRect(g,-c.d.width,0 ,400,240);
		c.Flip();
		//////////////////////////////////////////
		int[] sc=new int[30];
		String[] st=new String[30];
		GetSCData(sc,st);
		c.bt=0;
		
		if(Mode!=0)
		{
			newRank=SaveScr(Num,"");
			GetSCData(sc,st);
			if(newRank<0){
				newRank=10;Mode=0;				
			}
			else{
				// The name is blanked so that SetSCData stores six spaces for the new entry.
				st[newRank]="         ";
				sc[newRank]=Num;
				SetSCData(sc,st);
			}
		}
		int NetFlg=1;
		if(newRank==0){
			// The second character of text2 works as a flag: "0" after a new best, and "1" once a
			// send succeeds. It is read into NetFlg below and picks the button layout.
			c.s.text2=c.s.text2.substring(0,1)+"0";
			c.s.Save();		
		}
		if(NetType==0 && c.s.text2.length()>0){NetFlg =Integer.parseInt(c.s.text2.substring(1,2));}
		
		
				///////////////////////
				// メインループ
				///////////////////////
				while(true){
					c.GetKeyData();
					if(c.Gmode!=Gmodes){break;}
					// 前回のフレームで選ばれていた項目
					int sel=sel2;
					sel2=-1;
					if(NetFlg==0 || NetType==0){
						if(c.d.width+60<c.touchX && c.touchX<c.d.width+60+120 && 250<c.touchY && c.touchY<282){sel2=0;}
						if(NetType==0){
							if(c.d.width+60<c.touchX && c.touchX<c.d.width+60+120 && 300<c.touchY && c.touchY<332){sel2=1;}
						}
					}
					else{
						if(c.d.width+60<c.touchX && c.touchX<c.d.width+60+120 && 272<c.touchY && c.touchY<304){sel2=0;}
					}
					if(c.LocaleFlg==0){
						if(NetType==0){
							if(c.d.width+200<c.touchX && c.touchX<c.d.width+200+40 && 240<c.touchY && c.touchY<280){sel2=5;}				
						}
					}

				c.d.setColor(c.d.getColorOfRGB(0,0,0));
				c.d.fillRect(g,0,0,240,400);
				c.d.setFont(1);
				c.d.drawScaledImageOfRoll(g,lpChImg[4],155,5, 170,25, 0,25, 170,25);
				
				c.d.setFont(0);
				for(i=0;i<10;i++)
				{
					DrawBold(g, st[i],55, i*20+65+y-9,  c.d.getColorOfRGB(64,64,64), c.d.getColorOfRGB(255,255,255));
					drawSuu(g,lpChImg[5],i+1,41,i*20+65+y-9);

					if(i==0){c.d.drawScaledImageOfRoll(g,lpChImg[5],82,(i*20+65+y-9)*2,  25,20, 245,0, 25,20); }
					else if(i==1){c.d.drawScaledImageOfRoll(g,lpChImg[5],82,(i*20+65+y-9)*2,  25,20, 270,0, 25,20); }
					else if(i==2){c.d.drawScaledImageOfRoll(g,lpChImg[5],82,(i*20+65+y-9)*2,  25,20, 295,0, 25,20); }
					else {c.d.drawScaledImageOfRoll(g,lpChImg[5],82,(i*20+65+y-9)*2,  25,20, 220,0, 25,20); }
					drawSuu(g,lpChImg[5],sc[i],209,i*20+65+y-9);
					c.d.drawScaledImage(g,lpChImg[5],209,i*20+65+y-9, 10,10, 100,0, 10,10);
					if(i==newRank){
						// alphacount swings between -10 and 10 by one per frame. Only the positive
						// half draws, so the new row pulses up to alpha 10*255/20 = 127.
						alphacount=alphacount+alphaplaus;
						if(alphacount>10){alphacount=10;alphaplaus=-1;}
						else if(alphacount<-10){alphacount=-10;alphaplaus=1;}
						if(alphacount>0){
							c.d.setColor(c.d.getColorOfRGBA(255,255,255,alphacount*255/20));
							c.d.fillRoundRect(g,0,i*20+65+y-9-2, 240,15);
						}
					}
				}
				
				c.d.setFont(-1);
				if(NetFlg!=0 && NetType!=0){
					if(calltype==0){
						if(sel2!=0){c.d.drawScaledImage(g,lpChImg[3],60,272, 120,32, 0,32, 120,32);}
						else{c.d.drawScaledImage(g,lpChImg[3],60,272, 120,32, 120,32, 120,32);}
					}
					else{
						if(sel2!=0){c.d.drawScaledImage(g,lpChImg[3],60,272, 120,32, 0,64, 120,32);}
						else{c.d.drawScaledImage(g,lpChImg[3],60,272, 120,32, 120,64, 120,32);}						
					}

				}
				else{
					if(calltype==0){
						if(sel2!=0){c.d.drawScaledImage(g,lpChImg[3],60,250, 120,32, 0,32, 120,32);}
						else{c.d.drawScaledImage(g,lpChImg[3],60,250, 120,32, 120,32, 120,32);}
					}
					else{
						if(sel2!=0){c.d.drawScaledImage(g,lpChImg[3],60,250, 120,32, 0,64, 120,32);}
						else{c.d.drawScaledImage(g,lpChImg[3],60,250, 120,32, 120,64, 120,32);}
					}
					if(sel2!=1){c.d.drawScaledImage(g,lpChImg[3],60,300, 120,32, 0,0, 120,32);}
					else{c.d.drawScaledImage(g,lpChImg[3],60,300, 120,32, 120,0, 120,32);}
				}
				if(c.LocaleFlg==0){
					if(NetType==0){
						c.d.drawImage(g,lpChImg[20], 200,240);		
					}
				}
				if(startFlg==0){//フェードイン
					c.ads.Show();
			    	c.BlackOrWhiteIn(0);
					startFlg=1;
				}
				
				
				if(startFlg==1 && c.touchX<0 && sel>=0){
					if(NetType==0 && sel==1){
						if(c.LocaleFlg==0){
							String mess[]={"ランク受信","1位を送信","戻る"};
							i=c.Dia.Show6("確認","",mess,3);
						}
						else{
							String mess[]={"Top 10","Send rank","back"};
							i=c.Dia.Show6("confirmation","",mess,3);
						}
						if(i==0){
							if((c.LocaleFlg==0 && c.Dia.Show2("確認","ネットランキングを受信します\r\nよろしいですか？")==0) ||(c.LocaleFlg==1 && c.Dia.Show2("confirmation","receive net ranking record?")==0)){
				        		NetMode(0);
		        			}
							sel2=-1;
							continue;
						}
						else if(i==1){
							if(c.LocaleFlg==0){
								if(c.s.text3.length()==0){
									i=c.Dia.Show2("確認","ネットランキングへ送信しますか？");
								}
								else{
									i=c.Dia.Show2("確認","ネットランキングへ送信しますか？\r\n前回送信した記録は新しい記録に上書きされます。");
								}
							}
							else{
								if(c.s.text3.length()==0){
									i=c.Dia.Show2("confirmation","send your 1th record  to net ranking?");
								}
								else{
									i=c.Dia.Show2("confirmation","Do send your 1th record  to net ranking?\r\n(new record is overwrite old record)");
								}
							}
							if(i==0){
								c.ads.Hide();
								String ss=c.inputname.GetName(c.s.text4);
								c.ads.Show();
								if(c.ExitBtn!=0){c.ExitBtn=0;sel2=-1;continue;}
								else{
									if(c.Gmode==Gmodes){
										c.s.text4=ss;
										if(c.s.text3.length()==0){
											String id=GetNetID();
											// An empty ID means the request failed, so the screen
											// is left without sending.
											if(id.length()==0){c.Gmode=0;break;}
											c.s.text3=id;
										}
										c.s.Save();
										// Only a successful send marks the best as uploaded.
										if(NetMode(1)==1){
											c.s.text2=c.s.text2.substring(0,1)+"1";
											c.s.Save();		
										}
										c.Gmode=0;
									}
									
									break;
								}
							}
							else{sel2=-1;}
						}
						else{sel2=-1;continue;}
					}
					else{
						if(calltype==0){c.Gmode=0;}
						if(sel==5){
							c.Gmode=0;
							// Builds a tweet-intent link that carries the best score, sc[0].
							String mm="https://twitter.com/intent/tweet?text=のるひとで";
							mm=mm+sc[0];
							mm=mm+"ｍの記録を達成！%0Aサンプルゲーム%0Ahttp://game-site.example/sp/";
							GoSite(mm);
						}
						break;
					}
				}

				
				c.Flip();
				c.l.sleep(20);
			}		
		
		///////////////////////
		// 終了時のフェードアウト処理
		///////////////////////
	    
	   	c.BlackOrWhiteOut(0);
	   	c.ads.Hide();

		// Saves the table again so that the blank-name entry written for a new score is persisted.
		if(Mode!=0){
			SetSCData(sc,st);
			c.s.Save();
		}
		for(i=0;i<30;i++)
		{
			c.l.ReleaseImage(lpChImg[i]);
		}
		return newRank;
	}
	/**
	 * Downloads up to 1020 bytes of message text from the ad base chosen by type and decodes it as
	 * Shift_JIS. It returns null if the read fails.
	 */
	String GetKoukoku1(int type)
	{
		String address;
		if(type==0){address=webads+"mess.txt";}
		else{address=webads2+"mess.txt";}
		byte[] data=c.net.readByte(address, 1020);
		if(data==null){return null;}
		String m;
		try {
			 m = new String(data, "Shift_jis");
		    } catch (Exception e) {
			 m = new String(data);
		}
		return m;
	}
	/**
	 * Fetches the named image with a GET request and decodes it into a new Image. Any exception
	 * closes the stream and connection and returns null. A body that BitmapFactory cannot decode
	 * still returns an Image whose bmp is null.
	 */
	Image GetKoukoku2(String Name,int type)
	{
		HttpURLConnection ht = null;
		InputStream in = null;
		try {
			String address;
			if(type==0){address=webads+Name;}
			else{address=webads2+Name;}
			URL url = new URL(address);
            ht = (HttpURLConnection) url.openConnection();
            ht.setRequestMethod("GET");
            ht.connect();
            in = ht.getInputStream();
            Image img=new Image();
            img.bmp=BitmapFactory.decodeStream(in);
            in.close();
            ht.disconnect();
            return img;
        }
        catch (Exception e) {
            try {
                if (ht != null) {ht.disconnect();}
				 if(in!=null){in.close();}
			} catch (Exception e1) {
		}
		}
		return null;
	}
}
