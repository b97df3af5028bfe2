/*
 * Lookup contract for road data: roads by name, segments by id or code, per-segment way point
 * arrays with on-demand loading, map tiles by grid position, and a version string.
 */
package com.lantelix.its.gis;

import java.util.List;

public abstract interface GisDataSource {

	public abstract Road getRoad(String name);

	public abstract RouteSegment getSegment(int segmentId);

	public abstract RouteSegment getSegmentByCode(String code);

	public abstract WayPoint[] getWayPoints(int segmentId);

	public abstract String getVersion();

	public abstract List<Road> getRoads();

	public abstract void prepareStatements();

	public abstract ShapeData getTile(int longitude, int latitude);

	public abstract void loadWayPoints(int segmentId, int startIndex, int endIndex);

}
