/*
 * Holds one decoded way point and lazily builds a LineBuffer spanning from it to the next way
 * point of its segment. isWithin uses that buffer to test whether a position lies near the
 * segment. read decodes latitude, longitude and the east, north and up offsets as floats, then
 * block index and segment offset as 16-bit values.
 */
package com.lantelix.its.gis;

import java.io.DataInputStream;
import java.io.IOException;

public class WayPoint {
	private GeoPoint position;
	private float offsetEast;
	private float offsetNorth;
	private float offsetUp;
	private int blockIndex;
	private int segmentOffset;

	private LineBuffer lineBuffer;

	protected static double bufferScale = 0.026D;

	protected WayPoint() {

	}

	public GeoPoint getPosition() {

		return position;
	}

	public void buildLineBuffer(RouteSegment segment, int index) {
		WayPoint[] wayPoints = segment.getWayPoints();
		// The last way point gets a box around itself alone. A next slot that has not been loaded
		// yet is null and has the same effect.
		if (index == wayPoints.length - 1) {
			this.lineBuffer = LineBuffer.create(wayPoints[index], null, segment.getXSpacing(),
					segment.getYSpacing());
		}
		else {
			this.lineBuffer = LineBuffer.create(wayPoints[index], wayPoints[index + 1],
					segment.getXSpacing(), segment.getYSpacing());
		}
	}

	public void read(DataInputStream input) throws IOException {
		position = new GeoPoint(input.readFloat(), input.readFloat());
		offsetEast = input.readFloat();
		offsetNorth = input.readFloat();
		offsetUp = input.readFloat();
		blockIndex = input.readShort();
		segmentOffset = input.readShort();
	}

	public boolean isWithin(RouteSegment segment, int index, float latitude, float longitude, double distanceBuffer) {
		// The buffer is built once and reused, so loading the next way point later does not change
		// it.
		if (this.lineBuffer == null)
			this.buildLineBuffer(segment, index);

		boolean within;
		// Example: distanceBuffer 0.1 with xSpacing 0.05 gives xScale 2, so the query rectangle
		// spans from longitude - 2 to longitude + 2.
		if (distanceBuffer > 0D) {
			double xScale = distanceBuffer / segment.getXSpacing();
			double yScale = distanceBuffer / segment.getYSpacing();
			within = this.lineBuffer.overlaps(longitude - xScale, latitude - yScale, xScale * 2D, yScale * 2D);
		}
		else {
			within = this.lineBuffer.contains(longitude, latitude);
		}

		return within;
	}

	public float getOffsetEast() {
		return offsetEast;
	}

	public float getOffsetNorth() {
		return offsetNorth;
	}

	public float getOffsetUp() {
		return offsetUp;
	}

	public int getSegmentOffset() {
		return segmentOffset;
	}

	public int getBlockIndex() {
		return blockIndex;
	}
}
