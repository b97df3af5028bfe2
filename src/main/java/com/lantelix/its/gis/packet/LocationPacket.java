/*
 * Writes a location body: a type byte, then left, top and width as 16-bit values, then a mode
 * byte, then one of two trailing records chosen by the type.
 */
package com.lantelix.its.gis.packet;

import java.io.DataOutputStream;
import java.io.IOException;

import com.lantelix.its.gis.LocatedPoint;
import com.lantelix.its.gis.NamedLocation;

public class LocationPacket extends Packet {

	private int type;
	private int left;
	private int top;
	private int width;
	private int mode;
	private NamedLocation extra;
	private LocatedPoint detail;

	public void setType(int type) {
		this.type = type;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setDetail(LocatedPoint detail) {
		this.detail = detail;
	}

	/**
	 * Written in place of the detail when the type is not 1.
	 */
	public void setExtra(NamedLocation extra) {
		this.extra = extra;
	}

	@Override
	public void writeBody(DataOutputStream out) throws IOException {
		out.writeByte(type);
		// Each of these values keeps only its low 16 bits.
		out.writeShort(left);
		out.writeShort(top);
		out.writeShort(width);
		out.writeByte(mode);

		// Type 1 needs a detail set through setDetail; any other type needs an extra set through
		// setExtra.
		if (type == 1) {
			detail.write(out);
		} else {
			extra.write(out);
		}
	}

}
