package com.lantelix.its.gis.mapdata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stream record of 7 bytes in the order id, kind, travelTime, travelTimeLimit, which differs from
 * the field order. kind is one signed byte; id, travelTime and travelTimeLimit are 16-bit.
 */
public class RawPoint {

	public int id;
	public int travelTime;
	public int travelTimeLimit;
	public int kind;

	public RawPoint() {
	}

	public void readFrom(DataInputStream is) throws IOException {
		id = is.readShort();
		kind = is.readByte();
		travelTime = is.readShort();
		travelTimeLimit = is.readShort();
	}

	public void writeTo(DataOutputStream os) throws IOException {
		os.writeShort(id);
		os.writeByte(kind);
		os.writeShort(travelTime);
		os.writeShort(travelTimeLimit);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(id).append(',').append(kind).append(',');
		sb.append(travelTime).append(',').append(travelTimeLimit);
		return sb.toString();
	}
	
}
