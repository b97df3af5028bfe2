package com.lantelix.its.gis;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Position with east, north and up offsets. The weight stays -1 until it is assigned.
 */
public class LocatedPoint {
	public GeoPoint position;
	public float weight = -1;
	public float offsetX;
	public float offsetY;
	public float offsetZ;



	public LocatedPoint() {

	}



	public LocatedPoint(GeoPoint position, float east, float north, float up) {
		this.position = position;
		this.offsetX = east;
		this.offsetY = north;
		this.offsetZ = up;
	}



	/**
	 * Layout: position, three offset floats, then weight; writeBase omits the weight.
	 */
	public void write(DataOutputStream output) throws IOException {
		this.writeBase(output);
		output.writeFloat(this.weight);
	}



	public void writeBase(DataOutputStream output) throws IOException {
		// position must be set, or writing fails.
		this.position.write(output);
		output.writeFloat(this.offsetX);
		output.writeFloat(this.offsetY);
		output.writeFloat(this.offsetZ);
	}



	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append('(').append(this.position).append("),").append(this.offsetX).append(',')
			.append(this.offsetY).append(',').append(this.offsetZ);
		return buffer.toString();
	}
}
