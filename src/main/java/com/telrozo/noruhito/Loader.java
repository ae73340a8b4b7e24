/*
 * Loads app resources by id or by name: sounds through MediaPlayer, drawables as Image bitmaps,
 * and raw files as byte arrays. It can also pick integers out of raw text. Lookups by name strip
 * the extension with GetNameOnly and resolve it through getIdentifier; an unknown name gives null
 * or 0. sleep paces a frame loop against SleepTime, the moment its previous call finished.
 */
package com.telrozo.noruhito;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Loader extends SurfaceView {
  	   Context contexts = null;
 	   int BgmVol;
	//リソースを読み込むクラス
	public Loader(Context context){
    super(context);
    contexts = context;
	}
  /**
   * Starts at construction time and is updated at the end of every sleep call.
   */
  long SleepTime = System.currentTimeMillis ();


   ///リソースの読み込み・作成
   //拡張子を除いた名前を返す
   String GetNameOnly(String m) {
	   // Copies characters up to the first '.', so "title.png" gives "title" and a name without a
	   // dot is returned whole.
	   int len = m.length();
	   String ret = "";
	   for (int i = 0;i < len;i++) {
		   if (m.charAt(i) == '.') break;
		   ret = ret + m.charAt(i);
	   }
	   return ret;
   }
	//バックグラウンドミュージック読み込み
	SoundData LoadSound(int id, int vol){
		SoundData lpSound = new SoundData();
		// MediaPlayer.create returns null when it fails, so the returned SoundData may hold a null
		// sound.
		lpSound.sound = MediaPlayer.create(contexts, id);
		return lpSound;
	}
	//バックグラウンドミュージック読み込み
	//普通はこちらをつかう
	SoundData LoadSound(String name, int vol){
		SoundData lpSound = new SoundData();
		int id;
		Resources res = getContext().getResources();
		id = res.getIdentifier(GetNameOnly(name), "raw", getContext().getPackageName());
		// getIdentifier returns 0 for an unknown raw resource, and the caller then gets null
		// instead of an empty SoundData.
		if (id == 0) {
			lpSound = null;
		} else {
			lpSound.sound = MediaPlayer.create(contexts, id);
		}
		return lpSound;
	}
	void SetSoundLoop(SoundData p){
		if (p != null) p.setloop(true);
	}
	void SetSoundVolum(SoundData p, int val){
		if (p != null) p.SetSoundVolum(val);
	}

	//バックグラウンドミュージック開放
	void ReleaseSound(SoundData p){
		if (p != null) {
			if (p.sound != null) {
				try {
					p.sound.setLooping(false);
					p.stop();
					p.sound.release();
					p.sound = null;
				} catch (Exception e) {}
			}
			p.sound = null;
		}
	}

   ///画像の読み込み・生成
	Image LoadImage(int id){
		Resources res = getContext().getResources();
		// decodeResource returns null for data it cannot decode, leaving the Image with a null
		// bmp.
		Bitmap bitmap = BitmapFactory.decodeResource(res, id);
		Image img = new Image();
		img.bmp = bitmap;
		return img;
	}
	Image LoadImage(String name){
		int id;
		Resources res = getContext().getResources();
		id = res.getIdentifier(GetNameOnly(name), "drawable", getContext().getPackageName());
		if (id == 0) {
			return null;
		} else {
	    Bitmap bitmap = BitmapFactory.decodeResource(res, id);
		    Image img = new Image();
			img.bmp = bitmap;
	        return img;	
		}
   }
	//メモリ内に画像を生成する
	Image CreateImage(int w, int h){
 	    Bitmap bitmap;
 	try {
 		// Allocates double each side: w 320, h 240 gives 640x480. Falls back to RGB_565 if the
 		// ARGB_8888 call throws an Exception or runs out of memory.
 		bitmap = Bitmap.createBitmap(w*2, h*2, Bitmap.Config.ARGB_8888);
 	} catch (Exception | OutOfMemoryError e) {
	    bitmap = Bitmap.createBitmap(w*2, h*2, Bitmap.Config.RGB_565);
 	}
		Image img = new Image();
		img.bmp = bitmap;
		return img;
   }
	//画像読み込み情報の開放
	void ReleaseImage(Image lpCh){
		if (lpCh != null) {
			try {
				lpCh.bmp.recycle();
			} catch (Exception e) {}
			lpCh.bmp = null;
		}
	}
	//テキストファイル読み出し
	byte[] LoadText(int id){
		Resources res = getContext().getResources();
		InputStream in = null;
		ByteArrayOutputStream out = null;
		byte[] w = null;
		int size;
		w = new byte[1048576];
		try {
			in  = res.openRawResource(id);
			out = new ByteArrayOutputStream();

			while ((size=in.read(w)) > 0) {
				out.write(w, 0, size);
			}
			out.close();
			in.close();
		} catch (Exception e){
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception ee) {}
		}
		return out == null ? null : out.toByteArray();
	}
	//テキストファイル読み出し
	int LoadText(String name, byte[] retbyte){
		int id;
		Resources res = getContext().getResources();
		id = res.getIdentifier(GetNameOnly(name), "raw", getContext().getPackageName());
		// retbyte must be at least as long as the resource; a missing resource gives 0.
		byte[] w = LoadText(id);
		int len = w == null ? 0 : w.length;
		for (int i = 0;i < len;i++) {
			retbyte[i] = w[i];
		}
		return len;
	}
	byte[] LoadText(String name){
		int id;
		Resources res = getContext().getResources();
		id = res.getIdentifier(GetNameOnly(name), "raw", getContext().getPackageName());
		return LoadText(id);
	}
	/**
	 * Parses at most 16 bytes from s. A '-' anywhere in the run negates the result, and any other
	 * non-digit stops it. For example, "-12," gives -12 and "3-4" gives -34.
	 */
	int atoi(byte[] moji, int s) {
		int suu = 0;
		int vec = 1;
		int len     = moji.length;
		for (int i = s;i < s+16 && i < len;i++) {
			char n = (char) moji[i];
			if (n == '-'){
				vec = -1;
			} else
			if (   48 <= n && n <= 57) {
				suu *= 10;
				suu += n - 48;
			} else {
				break;
			}
		}
		return suu * vec;
	}
	///テキストから数値だけ拾い集める
		int GetSuuList(byte[] data, int[] ret){
			int[] List = new int[data.length];
			int n;
			int j = 0;
			for (int i = 0;i < data.length;i++) {
				if (45 == data[i] || 48 <= data[i] && data[i] <= 57) {
					n = atoi(data, i);
					List[j] = n;
					j++;
					while (i < data.length && (45 == data[i] || 48 <= data[i] && data[i] <= 57)) {
						i++;
							}
				}
			}
			for (int i = 0;i < j;i++) {
				ret[i] = List[i];
			}
			List = null;
			return j;
		}
		///ファイルから数値だけ拾い集める
		int GetSuuList(String FileName, int[] ret){
			byte dat[] = LoadText(FileName);
			if (dat == null) return 0;
			return GetSuuList(dat, ret);
		}
   // tが０だとFPSを制限しない
   void sleep(long t)
   {
         int    flg = 0;
         long   FpsTimer = System.currentTimeMillis ();

         if (FpsTimer < 0) FpsTimer = 0;

      if (t < 0)   t = 0;

      if ((t != 0) && (FpsTimer >= 0) && (FpsTimer >= SleepTime)
            && (FpsTimer < SleepTime+10000) && (FpsTimer - SleepTime< 1000/t))
      {
         int tim;
         tim = (int) (1000/t);
         tim = (int) (tim - (FpsTimer - SleepTime));
         if (tim < 1) tim    = 1;
         flg++;
         	 try {Thread.sleep (tim);} catch (Exception e) {}
      }
      if (flg == 0)
      {
          try {
        	  Thread.sleep (0);
          } catch (Exception e) {}
      }
      SleepTime = System.currentTimeMillis ();
   }
}
