package com.lantelix.its.gis.mapdata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stream record of 7 bytes in the order id, kind, x, y, which differs from the field order. kind
 * is one signed byte; id, x and y are 16-bit.
 */
public class RawPoint {

	public int id;
	public int x;
	public int y;
	public int kind;

	public RawPoint() {
	}

	public void readFrom(DataInputStream is) throws IOException {
		id = is.readShort();
		kind = is.readByte();
		x = is.readShort();
		y = is.readShort();
	}

	public void writeTo(DataOutputStream os) throws IOException {
		os.writeShort(id);
		os.writeByte(kind);
		os.writeShort(x);
		os.writeShort(y);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(id).append(',').append(kind).append(',');
		sb.append(x).append(',').append(y);
		return sb.toString();
	}
	
}
