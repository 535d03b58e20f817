/*
 * Synthesizes a metronome click track as raw samples and writes it to the AudioGenerator player in
 * 8000-sample blocks. Each click is SOUND_SAMPLES of sine wave followed by a gap of constant
 * samples. play() loops on the calling thread until stop(), called from another thread, clears the
 * volatile flag.
 */
package com.valvirex.musicology.audio;

import com.valvirex.utils.AudioGenerator;

public class Metronome {
	
	private static final int SOUND_SAMPLES = 1000;
	private static final double ZERO_FREQ = 10.0;
	
	private float intervalSecs;
	private int beatsCount;
	private double barSoundFreq;
	private double beatSoundFreq;
	private AudioGenerator audioGenerator;
	private volatile boolean isPlaying = true;
	
	public Metronome(float intervalSecs, int beatsCount, double barSoundFreq, double beatSoundFreq) {
		this.audioGenerator = new AudioGenerator(8000);
		this.intervalSecs = intervalSecs;
		this.beatsCount = beatsCount;
		this.barSoundFreq = barSoundFreq;
		this.beatSoundFreq = beatSoundFreq;
		this.audioGenerator.createPlayer();
	}
	
	public void play() {
		// intervalSecs is divided by 1000, so it is read as milliseconds, and 8000 is used as
		// samples per second: 500 gives 4000 samples per beat, minus 1000 click samples, leaving
		// 3000 gap samples. At 125 or less this is zero or below, and each gap lasts a single
		// sample.
		int zeroSamples = (int)(((this.intervalSecs / 1000f) * 8000) - SOUND_SAMPLES);
		double[] barSound = this.audioGenerator.getSineWave(SOUND_SAMPLES, 8000, this.barSoundFreq);
		double[] beatSound = this.audioGenerator.getSineWave(SOUND_SAMPLES, 8000, this.beatSoundFreq);
		double[] soundBuffer = new double[8000];
		int soundPos = 0;
		int zeroCount = 0;
		int beatIndex = 0;
		
		do {
			for(int i = 0; i < soundBuffer.length && isPlaying; i++) {
				if(soundPos < SOUND_SAMPLES) {
					// beatIndex 0 takes beatSound and 1 through beatsCount take barSound, so one
					// cycle has beatsCount + 1 clicks, e.g. 5 clicks for beatsCount 4.
					if(beatIndex == 0) {
						soundBuffer[i] = beatSound[soundPos];
					}
					else {
						soundBuffer[i] = barSound[soundPos];
					}
					soundPos++;
				}
				else {
					soundBuffer[i] = ZERO_FREQ;
					zeroCount++;
					if(zeroCount >= zeroSamples) {
						zeroCount = 0;
						soundPos = 0;
						beatIndex++;
						if(beatIndex > this.beatsCount) {
							beatIndex = 0;
						}
					}
				}
			}
			
			this.audioGenerator.writeSound(soundBuffer);
		} while(isPlaying);
	}
	
	public void stop() {
		this.isPlaying = false;
		this.audioGenerator.destroyAudioTrack();
	}
	
	public boolean isPlaying() {
		return this.isPlaying;
	}
}
