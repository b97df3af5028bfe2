/*
 * Serialises one map tile as a header of timestamp, flags and name, followed by up to four
 * optional sections in a fixed order: node codes, place names, map labels and link points. A
 * section is present only when its flag bit is set. readFrom and writeTo must test the bits and
 * handle the sections in the same order, or every later byte is misread. Each section is a 16-bit
 * count followed by items whose own readFrom and writeTo define their layout.
 */
package com.lantelix.its.gis.mapdata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MapTile {

	/**
	 * Bit values combine with OR; flags 0x05, for example, carries node codes and map labels but
	 * no place names or link points.
	 */
	public static final int NODE_INDEX = 0x01;
	public static final int PLACE_NAME = 0x02;
	public static final int MAP_LABEL = 0x04;
	public static final int LINK_POINT = 0x08;

	private String name;
	private int level;
	private long timestamp;
	private int flags;
	private LinkPoint[] links;
	private PlaceName[] places;
	private MapLabel[] labels;
	private int[] codes;

	public MapTile() {
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void readFrom(DataInputStream is) throws IOException {
		timestamp = is.readLong();
		flags = is.readShort();
		name = is.readUTF();

		// level is stored only inside the node section, so a tile without NODE_INDEX never reads
		// or writes it.
		if ((flags & NODE_INDEX) > 0) {
			level = is.readShort();
			int size = is.readShort();
			// A count of zero reads no items and leaves the field as it was, which is null on a
			// fresh tile.
			if (size > 0) {
				int[] aCodes = new int[size];
				for (int i = 0; i < size; i++) {
					// Each code takes one signed byte, so the values read back lie between -128
					// and 127.
					aCodes[i] = is.readByte();
				}
				codes = aCodes;
			}
		}

		if ((flags & PLACE_NAME) > 0) {
			int size = is.readShort();
			if (size > 0) {
				PlaceName[] aPlaces = new PlaceName[size];
				for (int i = 0; i < size; i++) {
					PlaceName place = new PlaceName();
					place.readFrom(is);
					aPlaces[i] = place;
				}
				places = aPlaces;
			}
		}

		if ((flags & MAP_LABEL) > 0) {
			int size = is.readShort();
			if (size > 0) {
				MapLabel[] aLabels = new MapLabel[size];
				for (int i = 0; i < size; i++) {
					MapLabel rec = new MapLabel();
					rec.readFrom(is);
					aLabels[i] = rec;
				}
				labels = aLabels;
			}
		}

		if ((flags & LINK_POINT) > 0) {
			int size = is.readShort();
			if (size > 0) {
				LinkPoint[] aLinks = new LinkPoint[size];
				for (int i = 0; i < size; i++) {
					LinkPoint lp = new LinkPoint();
					lp.readFrom(is);
					aLinks[i] = lp;
				}
				links = aLinks;
			}
		}

	}

	public void writeTo(DataOutputStream os) throws IOException {
		os.writeLong(timestamp);
		os.writeShort(flags);
		os.writeUTF(name);

		if ((flags & NODE_INDEX) > 0) {
			os.writeShort(level);
			if (codes != null) {
				os.writeShort(codes.length);
				for (int i = 0; i < codes.length; i++) {
					int c = codes[i];
					// Codes are clamped to 0..127 so each byte reads back unchanged; 200 is stored
					// as 127 and -5 as 0.
					if (c < 0) {
						c = 0;
					}
					else if (c > 127) {
						c = 127;
					}
					os.write(c); // Write Byte
				}
			}
			else {
				// A null array is still written as a zero count, so a reader that finds the flag
				// set can read the count and move on.
				os.writeShort(0);
			}
		}

		if ((flags & PLACE_NAME) > 0) {
			if (places != null) {
				os.writeShort((short) places.length);
				for (int i = 0; i < places.length; i++) {
					PlaceName a = places[i];
					a.writeTo(os);
				}
			}
			else {
				os.writeShort(0);
			}
		}

		if ((flags & MAP_LABEL) > 0) {
			if (labels != null) {
				os.writeShort((short) labels.length);
				for (int i = 0; i < labels.length; i++) {
					MapLabel a = labels[i];
					a.writeTo(os);
				}
			}
			else {
				os.writeShort(0);
			}
		}

		if ((flags & LINK_POINT) > 0) {
			if (links != null) {
				os.writeShort((short) links.length);
				for (int i = 0; i < links.length; i++) {
					LinkPoint a = links[i];
					a.writeTo(os);
				}
			}
			else {
				os.writeShort(0);
			}
		}

	}

	public void setLinks(LinkPoint[] links) {
		this.links = links;
	}

	public PlaceName[] getPlaces() {
		return places;
	}

	public MapLabel[] getLabels() {
		return labels;
	}

	public LinkPoint[] getLinks() {
		return links;
	}

	/**
	 * Text lines come out as timestamp, name, level, codes, links, places and labels, which is not
	 * the stream order; items on a line are separated by tabs.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(timestamp).append('\n');
		sb.append(name).append('\n');
		sb.append(level).append('\n');

		if (codes != null) {
			for (int j = 0; j < codes.length; j++) {
				if (j != 0) {
					sb.append('\t');
				}
				sb.append(codes[j]);
			}
		}
		sb.append('\n');

		if (links != null) {
			for (int j = 0; j < links.length; j++) {
				// Null links are skipped, but the tab test uses the index, so a null first entry
				// leaves a leading tab.
				if (links[j] == null) {
					continue;
				}
				if (j != 0) {
					sb.append('\t');
				}
				LinkPoint lp = links[j];
				sb.append('[');
				sb.append(lp.nodeId);
				sb.append(',');
				sb.append(lp.speed);
				sb.append(',');
				sb.append(lp.travelTime);
				sb.append(',');
				sb.append(lp.speedLimit);
				sb.append(',');
				sb.append(lp.travelTimeLimit);
				sb.append(']');
			}
		}
		sb.append('\n');

		if (places != null) {
			for (int j = 0; j < places.length; j++) {
				if (j != 0) {
					sb.append('\t');
				}
				PlaceName pn = places[j];
				sb.append('[');
				sb.append(pn.weight);
				sb.append(',');
				sb.append(pn.name);
				sb.append(',');
				sb.append(pn.label);
				sb.append(']');
			}
		}
		sb.append('\n');

		if (labels != null) {
			for (int j = 0; j < labels.length; j++) {
				if (j != 0) {
					sb.append('\t');
				}
				MapLabel lb = labels[j];
				sb.append('[');
				sb.append(lb.weight);
				sb.append(',');
				sb.append(lb.name);
				sb.append(',');
				sb.append(lb.text);
				sb.append(']');
			}
		}
		sb.append('\n');

		return sb.toString();
	}

}
