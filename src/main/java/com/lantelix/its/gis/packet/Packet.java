/*
 * Frames every packet as a 4-byte Adler32 checksum, a 16-bit id, a flags byte and a body that the
 * subclass writes. toBytes fills in the checksum last, and readHeader verifies it and returns the
 * stream positioned at the body for a subclass parse method.
 */
package com.lantelix.its.gis.packet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;

public abstract class Packet {

	private int id;
	private int flags;
	private byte[] payload;

	public static void xorEncode(byte[] data) {
		// Each byte from offset 4 onward is XORed with the byte at i % 4, so byte 9 is XORed with
		// byte 1. The first four bytes stay unchanged, so applying either method twice restores
		// the data.
		for (int i = 4; i < data.length; ++i) {
			int j = i % 4;
			byte b = data[i];
			data[i] = (byte) (data[j] ^ b);
		}
	}

	public static void xorDecode(byte[] data) {
		for (int i = 4; i < data.length; ++i) {
			int j = i % 4;
			byte b = data[i];
			data[i] = (byte) (data[j] ^ b);
		}
	}

	public abstract void writeBody(DataOutputStream out) throws IOException;

	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		// This reserves the checksum slot. The sum covers every byte after it, so it can be
		// stored, big-endian, only after the body is written.
		out.writeInt(0);
		out.writeShort(id);
		out.writeByte(flags);
		if (payload != null) {
			out.write(payload, 7, payload.length - 7);
			payload = null;
		} else {
			writeBody(out);
		}
		out.close();
		byte[] buf = bos.toByteArray();
		Adler32 checksum = new Adler32();
		checksum.update(buf, 4, buf.length - 4);
		long sum = checksum.getValue();
		buf[0] = (byte) (sum >>> 24);
		buf[1] = (byte) (sum >>> 16);
		buf[2] = (byte) (sum >>> 8);
		buf[3] = (byte) (sum >>> 0);
		return buf;
	}

	public DataInputStream readHeader(byte[] buf) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(buf);
		DataInputStream in = new DataInputStream(bis);
		byte[] temp = new byte[4];
		in.read(temp);
		long cs = ((long) (temp[0] & 0xff) << 24)
				+ ((temp[1] & 0xff) << 16)
				+ ((temp[2] & 0xff) << 8)
				+ ((temp[3] & 0xff) << 0);
		Adler32 checksum = new Adler32();
		checksum.update(buf, 4, buf.length - 4);
		if (cs != checksum.getValue()) {
			throw new IOException("Checksum error!");
		}
		id = in.readShort();
		flags = in.readByte();
		return in;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

}
