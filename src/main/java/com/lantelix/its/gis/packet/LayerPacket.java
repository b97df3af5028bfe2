/*
 * Reads and writes a kind byte and a mode byte, followed by an optional NamedLocation header and
 * an optional MapTile. Whether each part is present depends on those two bytes.
 */
package com.lantelix.its.gis.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.lantelix.its.gis.NamedLocation;
import com.lantelix.its.gis.mapdata.MapTile;

public class LayerPacket extends Packet {

	private int kind;
	private int mode;
	private NamedLocation header;
	private MapTile data;

	public static LayerPacket parse(byte[] buf) throws IOException {
		LayerPacket packet = new LayerPacket();
		DataInputStream in = packet.readHeader(buf);
		packet.kind = in.readByte();
		packet.mode = in.readByte();
		// Kind 1 with mode 0 or 1 carries the header; kind 1 with mode 2, or any other kind, does
		// not.
		if (packet.kind == 1 && packet.mode != 2) {
			packet.header = new NamedLocation();
			packet.header.read(in);
		}
		// A MapTile follows only in mode 1, so kind 1 with mode 1 carries both parts.
		if (packet.mode == 1) {
			packet.data = new MapTile();
			packet.data.readFrom(in);
		}
		return packet;
	}

	public MapTile getData() {
		return data;
	}

	@Override
	public void writeBody(DataOutputStream out) throws IOException {
		out.writeByte(kind);
		out.writeByte(mode);
		if (kind == 1 && mode != 2) {
			header.write(out);
		}
		if (mode == 1) {
			data.writeTo(out);
		}
	}

}
