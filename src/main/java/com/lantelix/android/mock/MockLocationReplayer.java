/*
 * Replays a recorded binary track into a test location provider on its own thread, one fix per
 * interval. The constructor opens the file. run reads records until the stream is drained, an
 * all-zero time pair is read, or stopReplay clears the flag. The stream is closed when run ends,
 * so each instance replays its file only once.
 */
package com.lantelix.android.mock;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MockLocationReplayer extends Thread {
	private DataInputStream input;
	private LocationManager locationManager;
	private String providerName;
	/**
	 * Volatile so the loop sees stopReplay called from another thread; run sets it true on entry,
	 * so a stop requested before start is overridden.
	 */
	private volatile boolean running;
	private long updateIntervalMs = 1000L;
	
	public MockLocationReplayer(LocationManager locationManager, String providerName, File file) throws FileNotFoundException {
		this.locationManager = locationManager;
		this.providerName = providerName;
		
		FileInputStream fin = new FileInputStream(file);
		input = new DataInputStream(fin);
	}
	
	public void stopReplay() {
		running = false;
	}
	
	/**
	 * Sets the replay interval in ms. By default 1 second
	 */
	public void setUpdateInterval(long interval) {
		updateIntervalMs = interval;
	}
	
	@Override
	public void run() {
		running = true;
		try {
			StringBuilder msg = new StringBuilder();
			while (running && input.available() > 0) {
				// Each record is two longs, one skipped boolean and five floats, 37 bytes in all;
				// a truncated record raises EOFException, which the catch logs.
				long startTime = input.readLong();
				long currentTime = input.readLong();
				if (startTime == 0L && currentTime == 0L) {
					break;
				}
				
				Location location = new Location(providerName);
				input.readBoolean();
				float lat = input.readFloat();
				float lng = input.readFloat();
				float speed = input.readFloat();
				float bearing = input.readFloat();
				float accuracy = input.readFloat();
				location.setLatitude(lat);
				location.setLongitude(lng);
				location.setSpeed(speed);
				location.setBearing(bearing);
				location.setAccuracy(accuracy);
				// Keeps each fix's recorded age: startTime 5000 and currentTime 2000 stamp it 3000
				// ms before now, with the same offset in nanoseconds below.
				location.setTime(System.currentTimeMillis() - (startTime - currentTime));
				location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - (startTime - currentTime) * 1000000L);
				
				locationManager.setTestProviderLocation(providerName, location);
				msg.setLength(0);
				msg.append(lat).append(',').append(lng).append(',').append(speed).append(',').append(bearing).append(',').append(accuracy);
				Log.i("MockLocationProvider", msg.toString());
				
				// Records are spaced by updateIntervalMs, not by the gaps in the recording.
				sleep(updateIntervalMs);
			}
		} catch (Exception e) {
			Log.e("MockLocationProvider", "", e);
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
