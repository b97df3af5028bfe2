/*
 * Decodes a packet whose body is a single RecordTable. parse checks the common header through
 * readHeader and then reads the table from the remaining bytes, and writeBody writes that same
 * table back.
 */
package com.lantelix.its.gis.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.lantelix.its.gis.mapdata.RecordTable;

public class DataPacket extends Packet {

	private RecordTable table;

	public static DataPacket parse(byte[] buf) throws IOException {
		DataPacket packet = new DataPacket();
		DataInputStream in = packet.readHeader(buf);
		RecordTable payload = new RecordTable();
		payload.readFrom(in);
		packet.table = payload;
		return packet;
	}

	public RecordTable getPayload() {
		return table;
	}

	@Override
	public void writeBody(DataOutputStream out) throws IOException {
		table.writeTo(out);
	}

}
