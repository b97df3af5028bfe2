/*
 * Decodes a payload made by UsageAgent.buildUploadData into fields for display. parse undoes the
 * XOR layer in place and checks the Adler32 checksum over the body. It then reads the fields in
 * the order they were written, followed by an optional trailing UsageCounters block.
 */
package com.lantelix.android.usage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.zip.Adler32;

/**
 * Class for parsing usage report binary data
 * 解析 Usage 回報之二進位資料
 *
 */
public class UsageReport {
	int version;
	int appId, appVersion;
	int osVersion;
	String model;
	int densityDpi;
	int screenWidth, screenHeight;
	String deviceId;
	int startTime;
	int uptime;
	float latitude, longitude;
	String ipAddress;
	int counterTotal;
	int[] counters;
	UsageCounters counterSet;
	
	/**
	 * Parse data and return usage report object.
	 * 解析二進位資料，以產生 UsageReport 物件
	 * 
	 * @param data
	 * @return UsageReport object
	 * @throws IOException
	 */
	public static UsageReport parse(byte[] data) throws IOException {
		// Byte 1 holds the key and stays clear; this loop modifies the caller's array, which is
		// why ReportThread passes a copy.
		byte keys = data[1];
		for (int i=2; i<data.length; i++) {
			data[i] ^= keys;
		}
		
		UsageReport report = new UsageReport();
		
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		report.version = dis.read();
		// Skips the key byte already used above.
		dis.read();
		
		Adler32 cksum = new Adler32();
		// The sum over the decoded body from offset 10 must equal the stored eight-byte value, or
		// the whole report is rejected.
		cksum.update(data, 10, data.length - 10);
		long cksumVal = dis.readLong();

		if (cksum.getValue() != cksumVal) {
			throw new IOException("checksum error");
		}

		// readShort is signed, so a value above 32767 comes back negative.
		report.appId = dis.readShort();
		report.appVersion = dis.readShort();
		report.osVersion = dis.readShort();
		report.model = dis.readUTF();
		report.densityDpi = dis.readShort();
		report.screenWidth = dis.readShort();
		report.screenHeight = dis.readShort();
		report.deviceId = dis.readUTF();
		report.startTime = dis.readInt();
		report.uptime = dis.readInt();
		report.latitude = dis.readFloat();
		report.longitude = dis.readFloat();
		// One unsigned byte, so 0 to 255 counters.
		report.counterTotal = dis.read();
		int[] counters = new int[report.counterTotal];
		for (int i = 0; i < counters.length; i++) {
			counters[i] = dis.readInt();
		}
		report.counters = counters;
		// Any bytes left after the fixed counters are read as the UsageCounters block.
		if (dis.available() > 0) {
			report.counterSet = UsageCounters.read(dis);
		}

		return report;
	}
	
	/**
	 * Returns the report in string form.
	 * 
	 * @return String
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("v:").append(version).append(", appId:").append(appId).append(", av:").append(appVersion).append(", OT:").append(osVersion).append(", model:").append(model).append(", D:").append(densityDpi).append(", Res:").append(screenWidth).append('x').append(screenHeight).append('\n');
		// startTime is in seconds, so it is scaled to milliseconds for Date.
		sb.append("Did:").append(deviceId).append(", ST:").append(new Date(startTime * 1000L)).append(", UT:").append(uptime).append('\n');
		sb.append("Location: ").append(latitude).append(',').append(longitude).append(", IP:").append(ipAddress);
		for (int i = 0; i < counterTotal; i++) {
			if (i % 10 == 0) {
				sb.append('\n');
			} else {
				sb.append(',').append(' ');
			}
			// These counters are labelled from c0, unlike the c30-based labels of the trailing
			// block.
			sb.append('c').append(i).append(':').append(counters[i]);
		}
		
		if (counterSet != null) {
			sb.append('\n').append(counterSet.toString());
		}
		return sb.toString();
	}
}
