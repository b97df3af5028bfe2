package com.lantelix.its.gis.mapdata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Stream record of 8 bytes: nodeId, travelTime and travelTimeLimit as 16-bit values, speed and
 * speedLimit as single bytes. mileage is not part of the record.
 */
public class LinkPoint implements Serializable {

	protected int nodeId;
	protected float mileage;

	protected int speed;
	protected int travelTime;
	protected int speedLimit;
	protected int travelTimeLimit;

	public LinkPoint() {
	}

	public int getNodeId() {
		return nodeId;
	}

	public void setTravelTime(int travelTime) {
		this.travelTime = travelTime;
	}

	public void readFrom(DataInputStream is) throws IOException {
		nodeId = is.readShort();
		speed = is.readByte();
		travelTime = is.readShort();
		speedLimit = is.readByte();
		travelTimeLimit = is.readShort();
	}

	public void writeTo(DataOutputStream os) throws IOException {
		// writeShort keeps only the low 16 bits, so a nodeId of 40000 reads back as -25536.
		os.writeShort(nodeId);
		// speed and speedLimit are capped at 127 only from above. writeByte keeps the low 8 bits, so
		// -200 reads back as 56.
		os.writeByte(speed > 127 ? 127 : speed);
		os.writeShort(travelTime);
		os.writeByte(speedLimit > 127 ? 127 : speedLimit);
		os.writeShort(travelTimeLimit);
	}

	public float getMileage() {
		return mileage;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getTravelTime() {
		return travelTime;
	}

	public int getSpeed() {
		return speed;
	}

	public int getSpeedLimit() {
		return speedLimit;
	}

	public int getTravelTimeLimit() {
		return travelTimeLimit;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('[').append(nodeId).append(',').append(speed).append(',');
		sb.append(travelTime).append(',').append(speedLimit).append(',').append(travelTimeLimit).append(']');
		return sb.toString();
	}

}
