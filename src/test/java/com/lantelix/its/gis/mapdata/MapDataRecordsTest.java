/*
 * Checks that RouteSection and RecordTable read a byte layout the test writes by hand, and that
 * they write it back. A section must reproduce its input byte for byte, while a table drops roads
 * that carry no records.
 */
package com.lantelix.its.gis.mapdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The binary records the live-traffic server answers with. */
public class MapDataRecordsTest {

	private static DataInputStream in(byte[] bytes) {
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}

	/**
	 * Writes one link: node id, speed, travel seconds, a fixed 100, then seconds × speed / 100.
	 * For 200 s at 90 that last field is 180.
	 */
	private static void link(DataOutputStream out, int node, int speed, int seconds) throws IOException {
		out.writeShort(node);
		out.writeByte(speed);
		out.writeShort(seconds);
		out.writeByte(100);
		out.writeShort(seconds * speed / 100);
	}

	/** A road's live data: both directions' links and one event on the forward side. */
	private static byte[] roadSection() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(1700000000000L);
		out.writeBoolean(false);
		out.writeFloat(121.5f);
		out.writeFloat(25.0f);
		// Two flag bits combined into one short.
		out.writeShort(RouteSection.MAP_LABEL | RouteSection.LINK_POINT);
		out.writeUTF("N1");
		out.writeShort(1);
		out.writeFloat(23.4f);
		out.writeUTF("施工");
		out.writeUTF("內側車道封閉");
		// A zero count here is the list that getAltLabels then returns as null.
		out.writeShort(0);
		// Two forward links, then one backward link after its own count.
		out.writeShort(2);
		link(out, 50, 90, 200);
		link(out, 234, 40, 450);
		out.writeShort(1);
		link(out, 234, 100, 180);
		out.close();
		return bytes.toByteArray();
	}

	@Test
	public void routeSectionReadsAndWritesTheSameBytes() throws IOException {
		byte[] original = roadSection();
		RouteSection section = new RouteSection();
		section.readFrom(in(original));
		assertEquals("N1", section.getTitle());
		assertEquals(1700000000000L, section.getTimestamp());
		assertEquals(2, section.getPoints().length);
		assertEquals(234, section.getPoints()[1].getNodeId());
		assertEquals(40, section.getPoints()[1].getSpeed());
		assertEquals(450, section.getPoints()[1].getTravelTime());
		assertEquals(100, section.getAltPoints()[0].getSpeed());
		assertEquals("內側車道封閉", section.getLabels()[0].getText());
		// an empty list reads back as none
		assertNull(section.getAltLabels());

		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		section.writeTo(new DataOutputStream(copy));
		// The null list is written back as a zero count, so the copy equals the original.
		assertArrayEquals(original, copy.toByteArray());
	}

	@Test
	public void recordTableRoundTripsAndDropsEmptyRoads() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("N1S");
		out.writeShort(1);
		out.writeFloat(33f);
		out.writeUTF("事故");
		out.writeUTF("車禍");
		out.writeUTF("N3N");
		// N3N is read with no records. writeTo leaves it out, so the re-read table holds N1S
		// alone.
		out.writeShort(0);
		RecordTable table = new RecordTable();
		table.readFrom(in(bytes.toByteArray()));
		assertEquals(2, table.getRecords().size());

		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		table.writeTo(new DataOutputStream(copy));
		RecordTable back = new RecordTable();
		back.readFrom(in(copy.toByteArray()));
		assertEquals(1, back.getRecords().size());
		assertEquals("車禍", back.getRecords().get("N1S")[0].getText());
	}
}
