package com.lantelix.its.gis;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Position with the bearing, snap distance and snap range to match it by. The weight stays -1
 * until it is assigned.
 */
public class LocatedPoint {
	public GeoPoint position;
	public float weight = -1;
	public float bearing;
	public float snapDistance;
	public float snapRange;



	public LocatedPoint() {

	}



	public LocatedPoint(GeoPoint position, float bearing, float snapDistance, float snapRange) {
		this.position = position;
		this.bearing = bearing;
		this.snapDistance = snapDistance;
		this.snapRange = snapRange;
	}



	/**
	 * Layout: position, bearing, snapDistance, snapRange, then weight; writeBase omits the weight.
	 */
	public void write(DataOutputStream output) throws IOException {
		this.writeBase(output);
		output.writeFloat(this.weight);
	}



	public void writeBase(DataOutputStream output) throws IOException {
		// position must be set, or writing fails.
		this.position.write(output);
		output.writeFloat(this.bearing);
		output.writeFloat(this.snapDistance);
		output.writeFloat(this.snapRange);
	}



	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append('(').append(this.position).append("),").append(this.bearing).append(',')
			.append(this.snapDistance).append(',').append(this.snapRange);
		return buffer.toString();
	}
}
