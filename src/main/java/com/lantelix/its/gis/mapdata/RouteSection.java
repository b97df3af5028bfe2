/*
 * Serialises a route section as a header of timestamp, oneway, originX, originY, flags and title,
 * followed by sections chosen by the same four flag bits as MapTile. Unlike a tile, each set bit
 * carries a pair of arrays, a primary one then an alternate one, each with its own 16-bit count:
 * nodeIds and segmentIds, names and altNames, labels and altLabels, points and altPoints. readFrom
 * and writeTo walk the header, the bits and the pairs in the same order, and toString prints all
 * primary arrays before the alternate ones.
 */
package com.lantelix.its.gis.mapdata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RouteSection {

	/**
	 * These are the same bit values as in MapTile, but here each bit gates two arrays, so 0x08
	 * alone means both points and altPoints are in the stream.
	 */
	public static final int NODE_INDEX = 0x01;
	public static final int PLACE_NAME = 0x02;
	public static final int MAP_LABEL = 0x04;
	public static final int LINK_POINT = 0x08;

	private String title;
	private long timestamp;
	private boolean oneway;
	private float originX;
	private float originY;
	private int flags;
	private int[] nodeIds;
	private PlaceName[] names;
	private MapLabel[] labels;
	private LinkPoint[] points;
	private int[] segmentIds;
	private PlaceName[] altNames;
	private MapLabel[] altLabels;
	private LinkPoint[] altPoints;

	public RouteSection() {
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void readFrom(DataInputStream is) throws IOException {
		// Header fields are read in exactly the order writeTo emits them; reordering either side
		// misreads everything after.
		timestamp = is.readLong();
		oneway = is.readBoolean();
		originX = is.readFloat();
		originY = is.readFloat();
		flags = is.readShort();
		title = is.readUTF();

		if ((flags & NODE_INDEX) > 0) {
			int size = is.readShort();
			// A zero count leaves the array as it was, but the second count is still read, so the
			// stream stays aligned.
			if (size > 0) {
				int[] aIds = new int[size];
				for (int i = 0; i < size; i++) {
					// Each id is one signed byte, -128 to 127.
					aIds[i] = is.readByte();
				}
				nodeIds = aIds;
			}
			// segmentIds follow nodeIds inside the same NODE_INDEX section.
			size = is.readShort();
			if (size > 0) {
				int[] aIds = new int[size];
				for (int i = 0; i < size; i++) {
					aIds[i] = is.readByte();
				}
				segmentIds = aIds;
			}
		}

		if ((flags & PLACE_NAME) > 0) {
			int size = is.readShort();
			if (size > 0) {
				PlaceName[] aNames = new PlaceName[size];
				for (int i = 0; i < size; i++) {
					PlaceName rec = new PlaceName();
					rec.readFrom(is);
					aNames[i] = rec;
				}
				names = aNames;
			}
			// altNames use the same count-then-records layout as names.
			size = is.readShort();
			if (size > 0) {
				PlaceName[] aNames = new PlaceName[size];
				for (int i = 0; i < size; i++) {
					PlaceName rec = new PlaceName();
					rec.readFrom(is);
					aNames[i] = rec;
				}
				altNames = aNames;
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
			size = is.readShort();
			if (size > 0) {
				MapLabel[] aLabels = new MapLabel[size];
				for (int i = 0; i < size; i++) {
					MapLabel rec = new MapLabel();
					rec.readFrom(is);
					aLabels[i] = rec;
				}
				altLabels = aLabels;
			}
		}

		if ((flags & LINK_POINT) > 0) {
			// Each link entry uses LinkPoint's 8-byte record.
			int size = is.readShort();
			if (size > 0) {
				LinkPoint[] aLinks = new LinkPoint[size];
				for (int i = 0; i < size; i++) {
					LinkPoint lp = new LinkPoint();
					lp.readFrom(is);
					aLinks[i] = lp;
				}
				points = aLinks;
			}
			size = is.readShort();
			if (size > 0) {
				LinkPoint[] aLinks = new LinkPoint[size];
				for (int i = 0; i < size; i++) {
					LinkPoint lp = new LinkPoint();
					lp.readFrom(is);
					aLinks[i] = lp;
				}
				altPoints = aLinks;
			}
		}

	}

	public void writeTo(DataOutputStream os) throws IOException {
		os.writeLong(timestamp);
		os.writeBoolean(oneway);
		os.writeFloat(originX);
		os.writeFloat(originY);
		os.writeShort(flags);
		// writeUTF needs a non-null title.
		os.writeUTF(title);

		if ((flags & NODE_INDEX) > 0) {
			if (nodeIds != null) {
				os.writeShort(nodeIds.length);
				for (int i = 0; i < nodeIds.length; i++) {
					int c = nodeIds[i];
					// Ids are clamped to 0..127 so each byte reads back unchanged; 300 is stored
					// as 127 and -1 as 0.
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
				// A null array becomes a zero count, which keeps both counts of the pair where the
				// reader expects them.
				os.writeShort(0);
			}
			if (segmentIds != null) {
				os.writeShort(segmentIds.length);
				for (int i = 0; i < segmentIds.length; i++) {
					int c = segmentIds[i];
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
				os.writeShort(0);
			}
		}

		if ((flags & PLACE_NAME) > 0) {
			if (names != null) {
				// The length is cast to short, so more than 32767 entries would be stored as a
				// negative count.
				os.writeShort((short) names.length);
				for (int i = 0; i < names.length; i++) {
					PlaceName a = names[i];
					a.writeTo(os);
				}
			}
			else {
				os.writeShort(0);
			}
			if (altNames != null) {
				os.writeShort((short) altNames.length);
				for (int i = 0; i < altNames.length; i++) {
					PlaceName a = altNames[i];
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
			if (altLabels != null) {
				os.writeShort((short) altLabels.length);
				for (int i = 0; i < altLabels.length; i++) {
					MapLabel a = altLabels[i];
					a.writeTo(os);
				}
			}
			else {
				os.writeShort(0);
			}
		}

		if ((flags & LINK_POINT) > 0) {
			if (points != null) {
				os.writeShort((short) points.length);
				for (int i = 0; i < points.length; i++) {
					LinkPoint a = points[i];
					a.writeTo(os);
				}
			}
			else {
				os.writeShort(0);
			}
			// altPoints always follow points when LINK_POINT is set, even when points was null and
			// written as a zero count.
			if (altPoints != null) {
				os.writeShort((short) altPoints.length);
				for (int i = 0; i < altPoints.length; i++) {
					LinkPoint a = altPoints[i];
					a.writeTo(os);
				}
			}
			else {
				os.writeShort(0);
			}
		}

	}

	public MapLabel[] getLabels() {
		return labels;
	}

	public LinkPoint[] getPoints() {
		return points;
	}

	public MapLabel[] getAltLabels() {
		return altLabels;
	}

	public LinkPoint[] getAltPoints() {
		return altPoints;
	}

	public String getTitle() {
		return title;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The first line lists title, flags, timestamp, oneway and the origin, separated by
		// commas.
		sb.append(title).append(',').append(flags).append(',');
		sb.append(timestamp).append(',').append(oneway).append(',');
		sb.append(originX).append(',').append(originY).append('\n');

		// With a flag set, the matching array must be non-null here because its length is read
		// directly; writeTo instead treats null as empty.
		if ((flags & NODE_INDEX) > 0) {
			for (int i = 0; i < nodeIds.length; i++) {
				if (i != 0) {
					sb.append(',');
				}
				sb.append(nodeIds[i]);
			}
			sb.append('\n');
		}

		if ((flags & PLACE_NAME) > 0) {
			for (int i = 0; i < names.length; i++) {
				if (i != 0) {
					sb.append(',');
				}
				sb.append(names[i].toString());
			}
			sb.append('\n');
		}

		if ((flags & MAP_LABEL) > 0) {
			for (int i = 0; i < labels.length; i++) {
				if (i != 0) {
					sb.append(',');
				}
				sb.append(labels[i].toString());
			}
			sb.append('\n');
		}

		if ((flags & LINK_POINT) > 0) {
			for (int i = 0; i < points.length; i++) {
				if (i != 0) {
					sb.append(',');
				}
				sb.append(points[i].toString());
			}
			sb.append('\n');
		}

		// The flag tests repeat for the alternate arrays, so segmentIds, altNames, altLabels and
		// altPoints are printed after all the primary lines, one line each.
		if ((flags & NODE_INDEX) > 0) {
			for (int i = 0; i < segmentIds.length; i++) {
				if (i != 0) {
					sb.append(',');
				}
				sb.append(segmentIds[i]);
			}
			sb.append('\n');
		}

		if ((flags & PLACE_NAME) > 0) {
			for (int i = 0; i < altNames.length; i++) {
				if (i != 0) {
					sb.append(',');
				}
				sb.append(altNames[i].toString());
			}
			sb.append('\n');
		}

		if ((flags & MAP_LABEL) > 0) {
			for (int i = 0; i < altLabels.length; i++) {
				if (i != 0) {
					sb.append(',');
				}
				sb.append(altLabels[i].toString());
			}
			sb.append('\n');
		}

		if ((flags & LINK_POINT) > 0) {
			for (int i = 0; i < altPoints.length; i++) {
				if (i != 0) {
					sb.append(',');
				}
				sb.append(altPoints[i].toString());
			}
			sb.append('\n');
		}

		return sb.toString();
	}

}
