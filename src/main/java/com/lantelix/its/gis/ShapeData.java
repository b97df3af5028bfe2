/*
 * Decodes a tile's shape points: an int count, then three 16-bit values per point. The first value
 * goes to the ShapePoint constructor and the next two become x and y. A zero or negative count
 * keeps the current list.
 */
package com.lantelix.its.gis;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShapeData {
	private ArrayList<ShapePoint> points = new ArrayList<ShapePoint>();

	public ArrayList<ShapePoint> getPoints() {
		return points;
	}

	public void read(DataInputStream input) throws IOException {
		int itemCount = input.readInt();
		if (itemCount > 0) {
			points = new ArrayList<ShapePoint>(itemCount);
			for (int i = 0; i < itemCount; ++i) {
				ShapePoint point = new ShapePoint(input.readShort());
				point.x = input.readShort();
				point.y = input.readShort();
				points.add(point);
			}
		}
	}
}
