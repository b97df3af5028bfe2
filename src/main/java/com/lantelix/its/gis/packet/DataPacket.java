package com.lantelix.its.gis.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.lantelix.its.gis.mapdata.RecordTable;

public class DataPacket extends Packet {

	private RecordTable payload2;

	/**
	 * The body is the record table alone, directly after the 7-byte header; writeBody emits the
	 * same layout.
	 */
	public static DataPacket parse(byte[] buf) throws IOException {
		DataPacket packet = new DataPacket();
		DataInputStream in = packet.readHeader(buf);
		RecordTable payload = new RecordTable();
		payload.readFrom(in);
		packet.payload2 = payload;
		return packet;
	}

	public RecordTable getPayload() {
		return payload2;
	}

	@Override
	public void writeBody(DataOutputStream out) throws IOException {
		payload2.writeTo(out);
	}

}
