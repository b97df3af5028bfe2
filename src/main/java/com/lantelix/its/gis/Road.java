/*
 * Holds a road's number, name, code, description, kind and rank, plus its forward and backward
 * route segments, all decoded by read from one stream. The data source passed in is handed to both
 * segments so they can fetch their way points later. RoadNameComparator orders roads by name,
 * using the first letter, then the number after it, then the text from the last digit on.
 */
package com.lantelix.its.gis;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Comparator;

public class Road {
	private int roadNumber;
	private String name;
	private String code;
	private String description;
	private byte kind;
	private byte rank;

	private RouteSegment forwardSegment;
	private RouteSegment backwardSegment;

	private GisDataSource source;

	public Road(GisDataSource source) {
		this.source = source;
	}

	public int getRoadNumber() {

		return roadNumber;
	}

	public void read(DataInputStream input) throws IOException {
		// Layout: roadNumber:int16, name:string, code:string, description:string, kind:byte,
		// rank:byte, then two RouteSegments
		this.roadNumber = input.readShort();
		this.name = input.readUTF();
		this.code = input.readUTF();
		this.description = input.readUTF();
		this.kind = input.readByte();
		this.rank = input.readByte();
		this.forwardSegment = new RouteSegment(this.source);
		this.forwardSegment.read(input);
		this.backwardSegment = new RouteSegment(this.source);
		this.backwardSegment.read(input);
	}

	public RouteSegment getForwardSegment() {

		return forwardSegment;
	}

	public RouteSegment getBackwardSegment() {

		return backwardSegment;
	}

	public String getCode() {

		return this.code;
	}

	public String getName() {

		return this.name;
	}

	public byte getKind() {

		return this.kind;
	}

	public byte getRank() {

		return this.rank;
	}

	/**
	 * Expects each name to be a letter followed by digits and an optional suffix. An empty name, a
	 * name with no digit, or a non-digit before the last digit makes charAt, substring or parseInt
	 * throw.
	 */
	static class RoadNameComparator implements Comparator {
		public int compareNames(Road first, Road second) {
			String road1 = first.getName();
			String road2 = second.getName();
			// Case is ignored only for the first letter.
			char char1 = Character.toUpperCase(road1.charAt(0));
			char char2 = Character.toUpperCase(road2.charAt(0));

			if (char1 == char2) {
				int indexSort1 = road1.length() - 1;
				while ((indexSort1 >= 0) && !Character.isDigit(road1.charAt(indexSort1))) {
					--indexSort1;
				}

				// Numbers compare as values, so N9 sorts before N10. Equal numbers fall through to
				// the suffix test: N12a and N12b are ordered by comparing 2a with 2b.
				int roadSort1 = Integer.parseInt(road1.substring(1, (indexSort1 + 1)));
				int indexSort2 = road2.length() - 1;
				while ((indexSort2 >= 0) && !Character.isDigit(road2.charAt(indexSort2))) {
					--indexSort2;
				}

				int roadSort2 = Integer.parseInt(road2.substring(1, (indexSort2 + 1)));
				if (roadSort1 > roadSort2)
					return 1;
				if (roadSort1 < roadSort2)
					return -1;
				return road1.substring(indexSort1).compareTo(road2.substring(indexSort2));
			}

			// Names starting with 'N' sort first, the other first letters alphabetically.
			if (char1 == 'N')
				return -1;
			if (char2 != 'N')
				return char1 < char2 ? -1 : 1;
			return 1;
		}



		public int compare(Object obj1, Object obj2) {
			return this.compareNames((Road)obj1, (Road)obj2);
		}
	}
}
