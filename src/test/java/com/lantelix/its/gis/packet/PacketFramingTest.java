/*
 * Checks the framing that Packet.toBytes writes and that DataPacket and EntriesPacket parse. A
 * body written by an anonymous Packet must come back as the same records, and xorEncode and
 * xorDecode must undo each other. A changed byte must make parse throw.
 */
package com.lantelix.its.gis.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.lantelix.its.gis.mapdata.MapLabel;
import com.lantelix.its.gis.mapdata.RawPoint;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/** The framing every live-data call rests on: Adler32 checksum, id, flags, body, XOR from byte 4. */
public class PacketFramingTest {

	/** Writes an event table body as the server answers getAllLiveEventData. */
	private static Packet eventTable(final String road, final float mileage, final String text) {
		return new Packet() {
			@Override
			public void writeBody(DataOutputStream out) throws IOException {
				out.writeUTF(road);
				out.writeShort(1);
				out.writeFloat(mileage);
				out.writeUTF("事故");
				out.writeUTF(text);
			}
		};
	}

	@Test
	public void encodedPacketDecodesAndParsesBack() throws IOException {
		Packet sent = eventTable("N1S", 12.5f, "外側車道");
		sent.setId(4321);
		sent.setFlags(4);
		byte[] plain = sent.toBytes();
		byte[] wire = plain.clone();
		// Encoding changes the bytes, and decoding restores them exactly.
		Packet.xorEncode(wire);
		assertFalse(Arrays.equals(plain, wire));
		Packet.xorDecode(wire);
		assertArrayEquals(plain, wire);

		DataPacket got = DataPacket.parse(wire);
		MapLabel[] events = got.getPayload().getRecords().get("N1S");
		assertEquals(1, events.length);
		assertEquals(12.5f, events[0].getWeight(), 0f);
		assertEquals("事故", events[0].getName());
		assertEquals("外側車道", events[0].getText());
		// the parsed packet writes the same bytes again
		got.setId(4321);
		got.setFlags(4);
		assertArrayEquals(plain, got.toBytes());
	}

	@Test
	public void travelTimesParseInOrder() throws IOException {
		Packet sent = new Packet() {
			@Override
			public void writeBody(DataOutputStream out) throws IOException {
				// A count, then for each entry a short, a byte, the travel time and the limit: 600
				// and 1200 s, each with a limit of 400.
				out.writeShort(2);
				for (int i = 0; i < 2; i++) {
					out.writeShort(i + 1);
					out.writeByte(0);
					out.writeShort(600 * (i + 1));
					out.writeShort(400);
				}
			}
		};
		// The toBytes output is parsed as it is, with no XOR step.
		RawPoint[] times = EntriesPacket.parse(sent.toBytes()).getEntries();
		assertEquals(2, times.length);
		assertEquals(600, times[0].travelTime);
		assertEquals(1200, times[1].travelTime);
		assertEquals(400, times[1].travelTimeLimit);
	}

	@Test
	public void corruptedByteFailsTheChecksum() throws IOException {
		byte[] wire = eventTable("N3N", 80f, "施工").toBytes();
		Packet.xorEncode(wire);
		// One bit of the last byte is flipped while encoded. After decoding, the checksum no
		// longer matches and parse throws this message.
		wire[wire.length - 1] ^= 0x10;
		Packet.xorDecode(wire);
		try {
			DataPacket.parse(wire);
			fail("a corrupted packet was accepted");
		} catch (IOException e) {
			assertEquals("Checksum error!", e.getMessage());
		}
	}
}
