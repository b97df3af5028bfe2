/*
 * Writes a label as modified UTF-8 with a two-byte length prefix, followed by a 16-bit size and an
 * index byte.
 */
package com.lantelix.its.gis.packet;

import java.io.DataOutputStream;
import java.io.IOException;

public class LabelPacket extends Packet {

	private String label;
	private int size;
	private int index;

	public void setLabel(String label) {
		this.label = label;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public void writeBody(DataOutputStream out) throws IOException {
		// A label longer than 65535 encoded bytes makes writeUTF throw.
		out.writeUTF(label);
		out.writeShort(size);
		out.writeByte(index);
	}

}
