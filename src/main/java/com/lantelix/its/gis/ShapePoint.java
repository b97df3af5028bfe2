package com.lantelix.its.gis;

/**
 * One entry of a map tile (see ShapeData): the way points x through y of segment segmentId pass
 * through the tile.
 */
public class ShapePoint {
	public int segmentId;
	public int x;
	public int y;

	public ShapePoint(short segmentId) {
		this.segmentId = segmentId;
	}
}
