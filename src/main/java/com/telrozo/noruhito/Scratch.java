/*
 * Persists five text fields in the app's private file data.txt. Save writes ten 4-byte big-endian
 * lengths followed by ten byte bodies. Only the first five bodies come from text1 to text5, and
 * the rest are empty. Load reads the same layout back in the same order.
 */
package com.telrozo.noruhito;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

public class Scratch {
	String text1;
	String text2;
	String text3;
	String text4;
	String text5;

	String FileName = "data.txt";
	Context context;

	Scratch(Context cont) {
		context = cont;
		text1 = "";
		text2 = "";
		text3 = "";
		text4 = "";
		text5 = "";
	}//Scratch

	void Save() {
		OutputStream out = null;
		try {
			out = context.openFileOutput(FileName,Context.MODE_PRIVATE);
			int size = 0;
			for(int i = 0; i < 10; i ++) {
				size = 0;
				// getBytes here and new String in Load both use the platform default charset, so
				// each length is a byte count in that charset.
				if(i == 0) size = text1.getBytes().length;
				if(i == 1) size = text2.getBytes().length;
				if(i == 2) size = text3.getBytes().length;
				if(i == 3) size = text4.getBytes().length;
				if(i == 4) size = text5.getBytes().length;
				// Example: text1 "ab" writes 00 00 00 02, and slots 5 to 9 always write four zero
				// bytes.
				out.write((size >> 24) & 0xff);
				out.write((size >> 16) & 0xff);
				out.write((size >> 8) & 0xff);
				out.write((size) & 0xff);
			}
			byte[] w = null;
			for(int i = 0; i < 10; i ++) {
				w = "".getBytes();
				if(i == 0) w = text1.getBytes();
				if(i == 1) w = text2.getBytes();
				if(i == 2) w = text3.getBytes();
				if(i == 3) w = text4.getBytes();
				if(i == 4) w = text5.getBytes();
				out.write(w,0,w.length);
			}
			out.close();
		}catch(Exception e) {
			try{
				if(out != null) out.close();
			} catch(Exception e2) { };
		}//try
	}//Save

	void Load() {
		InputStream in = null;
		int ii = 0;
		int size[] = new int[10];
		byte[] w;
		try{
			in = context.openFileInput(FileName);
			for(int i = 0; i < 10; i ++) {
				// Each length is rebuilt from four bytes, high byte first, matching Save.
				ii = (in.read() << 24); 
				ii |= (in.read() << 16);
				ii |= (in.read() << 8);
				ii |= in.read();
				size[i] = ii;
			}
			for(int i = 0; i < 10; i ++) {
				w = new byte[size[i]];
				for(ii = 0; ii < size[i]; ii ++) w[ii] = (byte)in.read();
				if(i == 0) text1 = new String(w);
				if(i == 1) text2 = new String(w);
				if(i == 2) text3 = new String(w);
				if(i == 3) text4 = new String(w);
				if(i == 4) text5 = new String(w);
			}//for
			in.close();
		} catch(Exception e) {
			try{
				if(in != null) in.close();
			} catch(Exception e2) { };
		}//try
	}//Load
}//Scratch
