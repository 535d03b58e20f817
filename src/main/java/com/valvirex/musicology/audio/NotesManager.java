/*
 * Preloads a numbered series of raw note samples into one SoundPool and plays them by index. The
 * load-complete callback counts finished loads and tells the listener once the count reaches the
 * number requested. Play calls made before createSoundPool or after releaseSoundPool fail inside
 * their try blocks and are dropped.
 */
package com.valvirex.musicology.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;

public class NotesManager {

	/**
	 * Public and not final; the load loop and the completion check both read it, so changing it
	 * before createSoundPool changes how many resources are loaded and awaited.
	 */
	public static int AVAILABLE_NOTES_COUNT = 37;
	
	private SoundPool notesSoundPool;
	private ArrayList<Integer> notesIdArrayList = new ArrayList<>();
	private Context context;
	private NotesManagerListener listener;
	
	public NotesManager(Context _context, NotesManagerListener _listener) {
		this.context = _context;
		this.listener = _listener;
	}
	
	public void createSoundPool() {
		this.notesSoundPool = new SoundPool(AVAILABLE_NOTES_COUNT, AudioManager.STREAM_MUSIC, 0);
		// The listener is told once every sample has finished loading, whether or not it loaded.
		this.notesSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			private int loadedCount = 0;
			
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				if(++loadedCount == AVAILABLE_NOTES_COUNT + 12) listener.onSoundsDidCache(true);
			}
		});
		// Loads AVAILABLE_NOTES_COUNT + 12 resources, note_0 through note_48 with the default 37,
		// so list position i holds the sample id of note_i.
		for(int i = 0; i < AVAILABLE_NOTES_COUNT + 12; i++) {
			int globalId = this.notesSoundPool.load(
					this.context,
					this.context.getResources().getIdentifier("note_" + i, "raw", this.context.getPackageName()), 
					1);
			this.notesIdArrayList.add(globalId);
		}
	}
	
	public void playSoundFromPool(int _position) {
		try {
			this.notesSoundPool.play(this.notesIdArrayList.get(_position), 1, 1, 1, 0, 1f);
		}
		catch(Exception ex) {
			
		}
	}
	
	public void playTestSoundFromPool() {
		try {
			// Plays note_0 at zero volume, so nothing is heard.
			this.notesSoundPool.play(this.notesIdArrayList.get(0), 0, 0, 1, 0, 1f);
		}
		catch(Exception ex) {
			
		}
	}
	
	public void releaseSoundPool() {
		if(this.notesSoundPool != null) {
			this.notesSoundPool.release();
			this.notesSoundPool = null;
		}
	}
	
	public interface NotesManagerListener {
		public abstract void onSoundsDidCache(boolean _didEnd);
	}
}
