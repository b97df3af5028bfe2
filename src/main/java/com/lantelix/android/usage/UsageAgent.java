/*
 * Gathers per-session counters and durations and uploads them as a compact binary report over
 * HTTP. pauseSession schedules the report one second later on a Handler, and resumeSession cancels
 * it, so a pause followed quickly by a resume sends nothing. The payload is built on the calling
 * thread and posted by a daemon ReportThread, which resets the counters after an HTTP 200. The
 * counts, durations and reporting fields are shared between the caller's thread and that thread.
 */
package com.lantelix.android.usage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.Adler32;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class UsageAgent {
	private Context context;
	private int appId;
	private int counterCount;
	private int[] counts;
	private long[] durations;
	private boolean hasReset;
	private boolean reporting;
	private boolean printSessionData;
	private String reportUrl;
	private float latitude, longitude;
	private long sessionStartMillis;
	private UsageCounters counterSet;
	private boolean reportEnabled;
	private Handler handler;
	private UsageLogger logger;

	/**
	 * Counter ids at or above D_BASE address UsageCounters, which subtracts this value; the D_OP
	 * constants select its operations.
	 */
	static final int D_BASE = 30;
	static final int D_OP_INC = 2;
	static final int D_OP_GET = 0;
	static final int D_OP_RESIZE = 1;
	static final int D_OP_RESET = 3;
	
	private Runnable reportTask = new Runnable() {
		public void run() {
			if (logger != null) {
				logger.log("useageReportTask.run: ");
			}
			// Skips the report while no URL is set or an upload is still running; clearing
			// hasReset lets the next resume clear the location.
			if (reportUrl != null && reporting == false) {
				reportUsageData();
			}
			hasReset = false;
		}
	};
	
	public UsageAgent(Context context, int appId, int maxCounterCount) {
		this.context = context;
		this.appId = appId;
		// Bounded by D_BASE; the count is also written into the report as a single byte.
		if (maxCounterCount > D_BASE) {
			throw new IllegalArgumentException("The maximum supported number of counters is 30");
		}
		counterCount = maxCounterCount;
		counts = new int[maxCounterCount];
		durations = new long[maxCounterCount];
		// A no-argument Handler binds to the constructing thread's Looper, so the agent must be
		// built on a thread that has one, and reportTask runs there.
		handler = new Handler();
		reportEnabled = true;
		sessionStartMillis = System.currentTimeMillis();
		reporting = false;
	}
	
	public void resumeSession() {
		if (logger != null) {
			logger.log("sessionResume: hasReset=" + hasReset);
		}
		handler.removeCallbacks(reportTask);
		// Only the first resume after construction, or after a report task ran, zeroes the
		// location; later resumes keep it.
		if (!hasReset) {
			hasReset = true;
			latitude = 0;
			longitude = 0;
		}
	}
	
	public void setLocation(float lat, float lng) {
		latitude = lat;
		longitude = lng;
	}

	public void incrementCounter(int i) {
		// Ids at or past the counter count are ignored; ids must be non-negative.
		if (i < counterCount) {
			counts[i]++;
		}
	}
	
	public void addCounter(int i, int value) {
		if (i < counterCount) {
			counts[i] += value;
		}
	}
	
	public void setCounterSet(UsageCounters counterSet) {
		this.counterSet = counterSet;
	}
	
	public void setReportUrl(String url) {
		if (logger != null) {
			logger.log("init: reportUrl=" + url);
		}
		handler.removeCallbacks(reportTask);
		reportUrl = url;
	}
	
	public void setReportEnabled(boolean enabled) {
		reportEnabled = enabled;
	}
	
	public void pauseSession() {
		if (logger != null) {
			logger.log("sessionPause:");
		}
		handler.postDelayed(reportTask, 1000L);
	}
	
	/**
	 * Durations add up per id and the report sends their average: 900 over 3 calls gives 300.
	 */
	public void recordDuration(int i, int duration) {
		if (i < counterCount) {
			counts[i]++;
			durations[i] += duration;
		}
	}

	public void reset() {
		// Also restarts the session clock, so the next report's start time and uptime are measured
		// from here.
		sessionStartMillis = System.currentTimeMillis();
		for (int i=0; i<counterCount; i++) {
			counts[i] = 0;
			durations[i] = 0;
		}
		if (counterSet != null) {
			counterSet.reset();
		}
	}
	
	public void reportUsageData() {
		if (logger != null) {
			logger.log("reportUsageData:");
		}
		try {
			// The payload is built on this thread; only the upload runs in the background.
			byte[] data = buildUploadData();
			ReportThread reportThread = new ReportThread(data);
			reportThread.setDaemon(true);
			reportThread.start();
		} catch (IOException e) {
			if (logger != null) {
				logger.logError("Report usage data failed", e);
			}
			Log.e("UsageDataAgent", "Report usage data failed", e);
		}
	}
	
	byte[] buildUploadData() throws IOException {
		if (logger != null) {
			logger.log("genUploadData:");
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// One random byte per report, stored in clear at offset 1 and XORed over every byte from
		// offset 2.
		byte keys = (byte) (new Random().nextInt() & 255);
		dos.write(2);
		dos.write(keys);
		// Eight-byte placeholder at offsets 2 to 9, filled with the checksum once the body is
		// complete.
		dos.writeLong(0);

		dos.writeShort(appId);
		try {
			dos.writeShort(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			if (logger != null) {
				logger.logError("NameNotFoundException", e);
			}
			dos.writeShort(0);
		}
		// The OS level is shifted by 1000, so API 28 is sent as 1028.
		dos.writeShort(Build.VERSION.SDK_INT + 1000);
		String model = Build.MODEL;
		dos.writeUTF(model == null ? "Unknown" : model);
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		// Density is written only from API level 4 (DONUT) on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
			dos.writeShort(dm.densityDpi);
		}
		dos.writeShort(dm.widthPixels);
		dos.writeShort(dm.heightPixels);
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The device id is read only when READ_PHONE_STATE is granted, otherwise notGranted is
			// sent; a null result or any Throwable sends unknown.
			if (ActivityCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
				imei = tm.getDeviceId();
			} else {
				imei = "notGranted";
			}
		} catch (Throwable t) {
		}
		dos.writeUTF(imei == null ? "unknown" : imei);

		// Start time is whole seconds since the epoch and uptime is whole seconds since the
		// session began, both cut to int.
		dos.writeInt((int) (sessionStartMillis / 1000));
		dos.writeInt((int) ((System.currentTimeMillis() - sessionStartMillis) / 1000));
		dos.writeFloat(latitude);
		dos.writeFloat(longitude);
		dos.write(counterCount);
		for (int i = 0; i < counterCount; i++) {
			// A counter with accumulated duration sends its average per call; otherwise it sends
			// its raw count.
			if (durations[i] > 0) {
				if (counts[i] > 0) {
					dos.writeInt((int) (durations[i] / counts[i]));
				} else {
					dos.writeInt(0);
				}
			} else {
				dos.writeInt(counts[i]);
			}
		}

		if (counterSet != null) {
			counterSet.write(dos);
		}

		dos.close();
		byte[] data = baos.toByteArray();
		Adler32 cksum = new Adler32();
		// Adler32 covers everything after the 10-byte header and gives a 32-bit value, so the top
		// four of the eight bytes written below are zero.
		cksum.update(data, 10, data.length - 10);
		long cksumVal = cksum.getValue();
		data[2] = (byte) (cksumVal >> 56);
		data[3] = (byte) (cksumVal >> 48);
		data[4] = (byte) (cksumVal >> 40);
		data[5] = (byte) (cksumVal >> 32);
		data[6] = (byte) (cksumVal >> 24);
		data[7] = (byte) (cksumVal >> 16);
		data[8] = (byte) (cksumVal >> 8);
		data[9] = (byte) cksumVal;
		// Bytes 0 and 1 stay clear so the reader can find the version and the XOR key before
		// undoing it.
		for (int i=2; i<data.length; i++) {
			data[i] ^= keys;
		}
		return data;
	}
	
	/**
	 * Uploads one prebuilt payload; it holds the outer agent and calls reset on it after a
	 * success.
	 */
	class ReportThread extends Thread {
		byte[] data;
		
		public ReportThread(byte[] data) {
			if (logger != null) {
				logger.log("ReportUsageDataThread: data=" + data);
			}
			this.data = data;
		}

		public void run() {
			if (logger != null) {
				logger.log("ReportUsageDataThread.run: printUsageSessageData=" + printSessionData + ", reportUsd=" + reportEnabled);
			}
			if (printSessionData) {
				try {
					// UsageReport.parse XORs its argument in place, so it gets a copy and the
					// bytes posted below stay intact.
					byte[] copy = new byte[data.length];
					for (int i = 0; i < copy.length; i++) {
						copy[i] = data[i];
					}
					Log.d("UsageDataAgent", UsageReport.parse(copy).toString());
				} catch (IOException e) {
					if (logger != null) {
						logger.logError("Print Usage Session Data fialed", e);
					}
					Log.e("UsageDataAgent", "Print Usage Session Data fialed", e);
				}
			}
			if (reportEnabled) {
				// Set while the upload runs so reportTask does not start another.
				reporting = true; 
				HttpEntity httpResEntity = null;
				
				// Create and initialize HTTP parameters
				BasicHttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "UTF-8");
				// Connecting and reading each time out after 10 seconds.
				HttpConnectionParams.setConnectionTimeout(params, 10000);
				HttpConnectionParams.setSoTimeout(params, 10000);
				DefaultHttpClient httpClient = new DefaultHttpClient(params);
				
				try {
					HttpPost post = new HttpPost(reportUrl);
					InputStreamEntity reqEntity = new InputStreamEntity(new ByteArrayInputStream(data), data.length);
					reqEntity.setContentType("binary/octet-stream");
					post.setEntity(reqEntity);
					HttpResponse res = httpClient.execute(post);
					httpResEntity = res.getEntity();
					int sc = res.getStatusLine().getStatusCode();
					if (logger != null) {
						logger.log("ReportUsageDataThread.run: statusCode=" + sc);
					}
					if (sc == HttpStatus.SC_OK) {
						// Only a 200 clears counters and durations; any other status or exception
						// keeps them for the next report.
						reset();
					} else {
						if (logger != null) {
							logger.logError(null, new Exception("Report usage data failed, SC:" + sc));
						}
						Log.w("UsageDataAgent", "Report usage data failed, SC:" + sc);
					}
				} catch(Exception e) {
					if (logger != null) {
						logger.logError("Report usage data failed", e);
					}
					Log.e("UsageDataAgent", "Report usage data failed", e);
				} finally {
					// Releases the response and connection and clears reporting on every path, so
					// later reports are not blocked.
					if (httpResEntity != null) {
						try {
							httpResEntity.consumeContent();
						} catch (Exception e) {
						}
					}
					httpClient.getConnectionManager().shutdown();
					if (logger != null) {
						logger.flush();			
					}
					reporting = false;
				}
			}
		}
	}
}
