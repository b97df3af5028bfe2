/*
 * Holds a latitude-longitude pair as floats, and the double constructor narrows both values. write
 * emits latitude and then longitude as two 4-byte floats, the same order WayPoint.read decodes.
 * toString prints them as latitude,longitude.
 */
package com.lantelix.its.gis;

import java.io.DataOutputStream;
import java.io.IOException;

public class GeoPoint {
	protected float latitude;
	protected float longitude;

	public GeoPoint() {

	}
	
	public GeoPoint(double latitude, double longitude) {
		this.latitude = (float) latitude;
		this.longitude = (float) longitude;
	}
	
	public GeoPoint(float latitude, float longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public float getLatitude() {

		return latitude;
	}
	
	public float getLongitude() {

		return longitude;
	}
	
	public void write(DataOutputStream output) throws IOException {
		output.writeFloat(latitude);
		output.writeFloat(longitude);
	}
	
	@Override
	public String toString() {
		
		return new StringBuilder().append(this.latitude).append(",").append(this.longitude).toString();
	}
}
