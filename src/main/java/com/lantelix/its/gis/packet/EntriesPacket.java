/*
 * Carries a count-prefixed array of RawPoint entries. parse reads the array after the common
 * header, and writeBody writes back the same layout.
 */
package com.lantelix.its.gis.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.lantelix.its.gis.mapdata.RawPoint;

public class EntriesPacket extends Packet {

	private RawPoint[] entries;

	public static EntriesPacket parse(byte[] buf) throws IOException {
		EntriesPacket packet = new EntriesPacket();
		DataInputStream in = packet.readHeader(buf);
		// The count is a signed 16-bit value, so a negative count makes the array allocation
		// throw.
		int count = in.readShort();
		packet.entries = new RawPoint[count];
		for (int i = 0; i < count; ++i) {
			RawPoint entry = new RawPoint();
			entry.readFrom(in);
			packet.entries[i] = entry;
		}
		return packet;
	}

	@Override
	public void writeBody(DataOutputStream out) throws IOException {
		// Only the low 16 bits of the length are written.
		out.writeShort(entries.length);
		for (int i = 0; i < entries.length; ++i) {
			entries[i].writeTo(out);
		}
	}

	public RawPoint[] getEntries() {
		return entries;
	}

}
