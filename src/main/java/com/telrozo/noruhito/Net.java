/*
 * Sends and fetches raw bytes over HTTP. writeByte POSTs a byte payload and returns 1 when the
 * server's response was read to the end, or 0 on any failure. readByte issues a GET and returns
 * the whole response body, or null on failure. Each call opens, drains and disconnects its own
 * connection, so the calls share no state beyond the GameMain reference kept from the constructor.
 */
package com.telrozo.noruhito;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class Net {
	GameMain gameMain;
	//-----------------------------------
	// コンストラクタ
	//-----------------------------------
	Net(GameMain cont){
		gameMain = cont;
	}//init
	//----------------------------------------
	// インターネットに書き込む
	//----------------------------------------
	int writeByte(String str,byte[] data,int size) {
		byte w[] = new byte[10240];
		HttpURLConnection ht = null;
		ByteArrayOutputStream out = null;
		InputStream in = null;
		OutputStream os = null;
		int len;
		int retflg;
		// Only the first size bytes of data are sent, so size must not exceed data.length; this
		// copy runs before the try, so an overrun is not turned into a 0 result.
		byte[] write_data = new byte[size];
		for(len = 0;len < size;len ++)
		  	write_data[len] = data[len];
		try {
		  	URL aURL = new URL(str);
		  	// 接続設定
		  	ht = (HttpURLConnection)aURL.openConnection();
		  	ht.setRequestMethod("POST");
		  	ht.setDoOutput(true);
		  	ht.setDoInput(true);
		  	ht.setUseCaches(false);
		    // データ送信
		    os = ht.getOutputStream();
            os.write(write_data);
	    	os.flush();
	    	os.close();
		  	// データ取り出し開始
		  	in = ht.getInputStream();
		  	out = new ByteArrayOutputStream();
		  	// データ実態取得
		  	while((len = in.read(w)) > 0) {
		  		out.write(w,0,len);
		  	}//while
		  	out.close(); out = null;
		  	in.close(); in = null;
		  	ht.disconnect(); ht = null;
		  	retflg = 1;
		} catch (Exception e) {
			try{
				if(ht != null)  ht.disconnect();
				if(os != null)  os.close();
				if(in != null)  in.close();
				if(out != null) out.close();
			} catch(Exception e2) { };
			retflg = 0;
		}//try
		return(retflg);
	}//writeByte
	//-----------------------------------
	// インターネットから読み込む
	//-----------------------------------
	byte[] readByte(String str,int size) {
		// Here size is only the length of each read chunk, not a limit on the body; a size of 0
		// makes the first read return 0 and yields an empty array.
		byte[] w = new byte[size];
		HttpURLConnection ht = null;
		ByteArrayOutputStream out = null;
		InputStream in = null;
		int len;
		try {
	        URL aURL = new URL(str);
	        // 接続設定
	        ht = (HttpURLConnection)aURL.openConnection();
	        ht.setRequestMethod("GET");
	        ht.connect();
	        // データ取り出し開始
	        in = ht.getInputStream();
	        out = new ByteArrayOutputStream();
	        // データ実態取得
	        while((len = in.read(w)) > 0) {
	            out.write(w,0,len);
	          }//while
	        out.close();
	        in.close(); in = null;
	        ht.disconnect(); ht = null;
	    	return out.toByteArray();
	    } catch (Exception e) {
	          try{
	            if(ht != null)  ht.disconnect();
	            if(in != null)  in.close();
	            if(out != null) out.close();
	          } catch (Exception e2) { };
	          // Any failure, including a bad URL or an error status, gives null, so callers must
	          // check the result before using it.
	          return null;
	    }
	}//readByte
}//Net
