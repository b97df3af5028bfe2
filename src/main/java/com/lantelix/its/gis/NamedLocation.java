/*
 * Named location with a code, a position and a threshold. read and write share one layout: name as
 * UTF, code as int16, then latitude, threshold and longitude as floats. The threshold is 0 until
 * setThreshold or read assigns it, and toString leaves it out.
 */
package com.lantelix.its.gis;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NamedLocation {
	private String name;
	private int code;
	private double latitude;
	private double longitude;
	private double threshold;



	public NamedLocation() {

	}



	public NamedLocation(String name, int key, double latitude, double longitude) {
		this.name = name;
		this.code = key;
		this.latitude = latitude;
		this.longitude = longitude;
	}



	public String getName() {
		return this.name;
	}



	public void setThreshold(double v) {
		this.threshold = v;
	}



	public void read(DataInputStream input) throws IOException {
		name = input.readUTF();
		code = input.readShort();
		latitude = input.readFloat();
		threshold = input.readFloat();
		longitude = input.readFloat();
	}



	/**
	 * The doubles are narrowed to float. Only the low 16 bits of code are kept and read
	 * sign-extends them, so only codes in -32768..32767 survive a round trip.
	 */
	public void write(DataOutputStream output) throws IOException {
		output.writeUTF(this.name);
		output.writeShort(this.code);
		output.writeFloat((float)this.latitude);
		output.writeFloat((float)this.threshold);
		output.writeFloat((float)this.longitude);
	}



	public int getCode() {
		return this.code;
	}



	public double getLatitude() {
		return this.latitude;
	}



	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(this.name).append(',');
		buffer.append(this.code).append(',');
		buffer.append(this.latitude).append(',');
		buffer.append(this.longitude);
		return buffer.toString();
	}
}
