/*
 * Streams 16 kHz mono 16-bit PCM to an AudioTrack through a small queue. Play appends chunks under
 * dataLock, and a background thread started by the constructor polls that queue and writes each
 * chunk to the track until Stop clears isPlaying. If the track cannot be built, isAvailable is
 * false, so Play and Stop do nothing.
 */
package com.brisaria.mobile;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AudioThread {
	
	private AudioTrack audioTrack = null;
	private Lock dataLock = null;
	public int userid = 0;
	/**
	 * Play drops a chunk when this many are already waiting, so at most three chunks queue ahead
	 * of the track.
	 */
	private int QUEUE_BUFFER_SIZE = 3;
	Thread playThread;
	byte buffers[][];
	int playIndex = 0;
	Queue<byte[]> playQueue;

	volatile boolean isPlaying = false;
	boolean isAvailable = true;

	public AudioThread(int bufsize, int mUserid) {
		userid = mUserid;
		dataLock = new ReentrantLock();

		try {
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufsize, AudioTrack.MODE_STREAM);
		} catch (Exception e) {
			isAvailable = false;
			return;
		}
		audioTrack.setStereoVolume(1.0f, 1.0f);
		playQueue = new LinkedList<byte[]>();
		audioTrack.play();
		isPlaying = true;
		
		playThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (isPlaying) {
					dataLock.lock();
		    		// The lock is held only for the poll, so the blocking write below runs without
		    		// it and never holds up Play.
		    		byte[] data = playQueue.poll();
		    		dataLock.unlock();
		    		if (data != null) {
						audioTrack.write(data,0,data.length);
					}
		    		Thread.yield();
				}
			}
		});
		playThread.start();
	}
	
	public void Stop(){
		if(isAvailable){
			isAvailable = false;
			isPlaying = false;
			// The play thread may be inside a write, so the track is released only after it ends.
			try {
				playThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			playThread = null;

			audioTrack.flush();
			audioTrack.stop();		
			audioTrack.release();
			audioTrack = null;
		}
	}
	
	public void Play(byte[] data, int size) {
		if(isAvailable){
			dataLock.lock();
			if(playQueue.size() < QUEUE_BUFFER_SIZE)
				playQueue.offer(data);
			dataLock.unlock();
		}
	}
}
