/*
 * Writes a body of one byte, the status, after the common packet header.
 */
package com.lantelix.its.gis.packet;

import java.io.DataOutputStream;
import java.io.IOException;

public class StatusPacket extends Packet {

	private int status;

	@Override
	public void writeBody(DataOutputStream out) throws IOException {
		out.writeByte(status);
	}

}
