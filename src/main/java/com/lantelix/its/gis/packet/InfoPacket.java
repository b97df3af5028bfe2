/*
 * Holds a kind byte that may be followed by a RouteSection. parse and writeBody use the same rule,
 * so a round trip keeps the layout.
 */
package com.lantelix.its.gis.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.lantelix.its.gis.mapdata.RouteSection;

public class InfoPacket extends Packet {

	private int kind;
	private RouteSection info;

	public static InfoPacket parse(byte[] buf) throws IOException {
		InfoPacket packet = new InfoPacket();
		DataInputStream in = packet.readHeader(buf);
		packet.kind = in.readByte();
		// Only kind 1 carries a RouteSection; for any other kind, info stays null and nothing more
		// is read.
		if (packet.kind == 1) {
			RouteSection info = new RouteSection();
			info.readFrom(in);
			packet.info = info;
		}
		return packet;
	}

	public RouteSection getInfo() {
		return info;
	}

	@Override
	public void writeBody(DataOutputStream out) throws IOException {
		out.writeByte(kind);
		if (kind == 1) {
			info.writeTo(out);
		}
	}

	public int getKind() {
		return kind;
	}

}
