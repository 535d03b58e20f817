/*
 * Loads one raw sound resource named "snap" into a single-stream SoundPool and plays it by list
 * position. createSoundPool must run before either play method; until then, and after
 * releaseSoundPool, play calls fail inside their try blocks and are silently dropped.
 */
package com.valvirex.musicology.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;

public class DictationSoundManager {

	private SoundPool dictationSoundPool;
	/**
	 * Pool sample ids in load order; createSoundPool adds exactly one, so only position 0 can
	 * play.
	 */
	private ArrayList<Integer> soundsIdArrayList = new ArrayList<>();
	private Context context;
	private DictationSoundManagerListener listener;
	
	public DictationSoundManager(Context _context, DictationSoundManagerListener _listener) {
		this.context = _context;
		this.listener = _listener;
	}
	
	public void createSoundPool() {
		this.dictationSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		
		int globalId = this.dictationSoundPool.load(
				this.context,
				this.context.getResources().getIdentifier("snap", "raw", this.context.getPackageName()), 
				1);
		this.soundsIdArrayList.add(globalId);
		// Fired right after the load is requested, not when SoundPool finishes decoding, so a play
		// issued at once may produce no sound.
		this.listener.onSoundsDidCache(true);
	}
	
	public void playSoundFromPool(int _position) {
		try {
			this.dictationSoundPool.play(this.soundsIdArrayList.get(_position), 1, 1, 1, 0, 1f);
		}
		catch(Exception ex) {
			
		}
	}
	
	public void playTestSoundFromPool() {
		try {
			// Zero left and right volume: the stream starts but nothing is heard.
			this.dictationSoundPool.play(this.soundsIdArrayList.get(0), 0, 0, 1, 0, 1f);
		}
		catch(Exception ex) {
			
		}
	}
	
	public void releaseSoundPool() {
		if(this.dictationSoundPool != null) {
			this.dictationSoundPool.release();
			this.dictationSoundPool = null;
		}
	}
	
	public interface DictationSoundManagerListener {
		public abstract void onSoundsDidCache(boolean _didEnd);
	}

}
