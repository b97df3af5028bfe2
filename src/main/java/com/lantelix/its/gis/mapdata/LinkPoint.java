package com.lantelix.its.gis.mapdata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Stream record of 8 bytes: nodeId, angle and speed as 16-bit values, level and lanes as single
 * bytes. weight is not part of the record.
 */
public class LinkPoint implements Serializable {

	protected int nodeId;
	protected float weight;

	protected int level;
	protected int angle;
	protected int lanes;
	protected int speed;

	public LinkPoint() {
	}

	public int getNodeId() {
		return nodeId;
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}

	public void readFrom(DataInputStream is) throws IOException {
		nodeId = is.readShort();
		level = is.readByte();
		angle = is.readShort();
		lanes = is.readByte();
		speed = is.readShort();
	}

	public void writeTo(DataOutputStream os) throws IOException {
		// writeShort keeps only the low 16 bits, so a nodeId of 40000 reads back as -25536.
		os.writeShort(nodeId);
		// level and lanes are capped at 127 only from above. writeByte keeps the low 8 bits, so
		// -200 reads back as 56.
		os.writeByte(level > 127 ? 127 : level);
		os.writeShort(angle);
		os.writeByte(lanes > 127 ? 127 : lanes);
		os.writeShort(speed);
	}

	public float getWeight() {
		return weight;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getAngle() {
		return angle;
	}

	public int getLevel() {
		return level;
	}

	public int getLanes() {
		return lanes;
	}

	public int getSpeed() {
		return speed;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('[').append(nodeId).append(',').append(level).append(',');
		sb.append(angle).append(',').append(lanes).append(',').append(speed).append(']');
		return sb.toString();
	}

}
