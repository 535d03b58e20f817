package com.valvirex.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays generated samples through a streaming mono 16-bit PCM AudioTrack at a fixed sample rate.
 * createPlayer must be called before writeSound; after destroyAudioTrack, writes are dropped.
 */
public class AudioGenerator {

    private final int sampleRate;
    private volatile AudioTrack audioTrack;

    public AudioGenerator(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * samples values of a sine of the given frequency sampled at sampleRate, between -1 and 1.
     */
    public double[] getSineWave(int samples, int sampleRate, double frequencyOfTone) {
        double[] sample = new double[samples];
        for (int i = 0; i < samples; i++) {
            sample[i] = Math.sin(2 * Math.PI * i * frequencyOfTone / sampleRate);
        }
        return sample;
    }

    /**
     * Each sample is scaled by 32767 and narrowed to a 16-bit little-endian value. The narrowing
     * wraps rather than clips, so a value such as 10.0 (the Metronome's filler between clicks)
     * becomes -10, which is near silence.
     */
    private byte[] get16BitPcm(double[] samples) {
        byte[] generatedSound = new byte[2 * samples.length];
        int index = 0;
        for (double sample : samples) {
            short maxSample = (short) (sample * Short.MAX_VALUE);
            generatedSound[index++] = (byte) (maxSample & 0x00ff);
            generatedSound[index++] = (byte) ((maxSample & 0xff00) >>> 8);
        }
        return generatedSound;
    }

    public void createPlayer() {
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // One second of audio at least; a failed query (a negative size) falls back to that.
        int bufferSize = Math.max(minBufferSize, sampleRate * 2);

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    /**
     * Blocks while the track takes the samples, as streaming writes do.
     */
    public void writeSound(double[] samples) {
        AudioTrack track = audioTrack;
        if (track == null) {
            return;
        }
        byte[] generatedSound = get16BitPcm(samples);
        track.write(generatedSound, 0, generatedSound.length);
    }

    public void destroyAudioTrack() {
        AudioTrack track = audioTrack;
        audioTrack = null;
        if (track == null) {
            return;
        }
        if (track.getState() == AudioTrack.STATE_INITIALIZED) {
            track.stop();
        }
        track.release();
    }
}
