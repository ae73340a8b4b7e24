/*
 * Wraps an optional MediaPlayer so the game can play, stop, pause, loop and set the volume of one
 * sound. Every call does nothing while sound is null and ignores exceptions from the player.
 * Looping uses both setLooping and this object as completion listener, which restarts the sound
 * from the start while LoopFlg is 1.
 */
package com.telrozo.noruhito;

import android.media.MediaPlayer;

class SoundData implements MediaPlayer.OnCompletionListener{
	int LoopFlg;
	MediaPlayer sound;

	//コンストラクタ
	SoundData(){
		LoopFlg = 0;
		sound = null;
	}
	//再生
	void play() {
		if(sound == null) return;
		try{
			sound.start();
		}catch(Exception e) { }
		return;
	}//play

	//停止
	void stop() {
		if(sound == null) return;
		try{
			sound.stop();
		}catch(Exception e) { }
		return;
	}//stop

	//一時停止
	void pause() {
		if(sound == null) return;
		try{
			sound.pause();
		}catch(Exception e) { }
		return;
	}//pause

	//ループ設定
	void setloop(boolean flg) {
		if(sound == null) return;

		if(flg) {
			LoopFlg = 1;
			try{
				sound.setOnCompletionListener(this);
				sound.setLooping(true);
			}catch(Exception e) { }
		}//if
		else {
			LoopFlg = 0;
			try{
				sound.setOnCompletionListener(null);
				sound.setLooping(false);
			}catch(Exception e){ }
		}//if
		return;
	}//setloop

	//ボリューム設定
	void SetSoundVolum(int Volum) {
		// Volume is given in percent, scaled and clamped to 0 to 1, then applied to both channels;
		// for example 55 gives 0.55 and 150 gives 1.
		float Vol = (float)Volum / 100;
		if(Vol < 0) Vol = 0;
		if(Vol > 1) Vol = 1;

		if(sound == null) return;
		try{
			sound.setVolume(Vol, Vol);
		}catch(Exception e) { }
		return;
	}//SetSoundVolum

	// ループ処理
	@Override
	public void onCompletion(MediaPlayer player)
	{
		// Restarts only while looping is on; setloop(false) also removes this listener.
		if(LoopFlg == 0) return;
		if(sound == null) return;
		try{
			sound.seekTo(0);
			sound.start();
		}catch(Exception e) { }
	}//onCompletion
}//SoundData
