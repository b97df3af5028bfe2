package com.lantelix.its.gis;

import java.util.Collections;
import java.util.List;

/**
 * The road network the app works on: roads sorted by name over a GisDataSource, and map matching
 * of a position to the segment it is driving on.
 */
public class Network {
	/**
	 * A tile is tileSize degrees square; its row id is x * tileStride + y, where x and y are the
	 * longitude and latitude divided by tileSize and rounded down.
	 */
	public static int tileStride = 10000;
	private static double tileSize = 0.01D;

	private GisDataSource source;
	private List<Road> roads;
	private String[] roadNames;

	public Network(GisDataSource source) {
		this.source = source;
		source.prepareStatements();
		roads = source.getRoads();
		Collections.sort(roads, new Road.RoadNameComparator());
		roadNames = new String[roads.size()];
		for (int i = 0; i < roadNames.length; i++) {
			roadNames[i] = roads.get(i).getName();
		}
	}

	public String getVersion() {
		return source.getVersion();
	}

	public Road getRoad(String name) {
		return source.getRoad(name);
	}

	public List<Road> getRoads() {
		return roads;
	}

	/**
	 * In the order of getRoads.
	 */
	public String[] getRoadNames() {
		return roadNames;
	}

	public String[] getRouteIds() {
		return roadNames;
	}

	public RouteSegment getRouteSegment(String category) {
		return source.getSegmentByCode(category);
	}

	/**
	 * The node at index getCode() of the segment named getName().
	 */
	public RouteNode getNode(NamedLocation location) {
		return getRouteSegment(location.getName()).getNodes().get(location.getCode());
	}

	/**
	 * Matches a position to the nearest leg between two way points, within snapDistance + lopc km
	 * of it and heading within snapRange degrees of the leg. The legs come from the position's
	 * tile. Returns the segment's category as name, the index of the node at or behind the position
	 * as code and the mileage in km as latitude, or null when no leg matches. A way point carries
	 * the mileage there as its offsetEast and the index of the node at or behind it as its
	 * segmentOffset.
	 */
	public NamedLocation findNearestSegment(GeoPoint pos, float bearing, float snapDistance, float snapRange, float lopc) {
		float latitude = pos.getLatitude();
		float longitude = pos.getLongitude();
		ShapeData tile = source.getTile((int)Math.floor(longitude / tileSize), (int)Math.floor(latitude / tileSize));
		if (tile == null)
			return null;

		double nearest = snapDistance + lopc;
		double probeSize = nearest;
		NamedLocation result = null;
		PointToSegment leg = new PointToSegment();
		for (ShapePoint part : tile.getPoints()) {
			RouteSegment segment = source.getSegment(part.segmentId);
			segment.loadWayPoints(part.x, part.y);
			WayPoint[] wayPoints = segment.getWayPoints();
			leg.setScale(segment.getYSpacing(), segment.getXSpacing());
			for (int i = part.x; i < part.y; i++) {
				if (!wayPoints[i].isWithin(segment, i, latitude, longitude, probeSize))
					continue;
				GeoPoint start = wayPoints[i].getPosition();
				GeoPoint end = wayPoints[i + 1].getPosition();
				double heading = Math.toDegrees(Math.atan2((end.longitude - start.longitude) * segment.getXSpacing(),
						(end.latitude - start.latitude) * segment.getYSpacing()));
				if (Math.abs(GeoMath.angleDifference(bearing, (heading + 360) % 360)) > snapRange)
					continue;
				leg.setSegment(start.longitude, start.latitude, end.longitude, end.latitude);
				double distance = leg.distanceToPoint(longitude, latitude);
				if (distance > nearest)
					continue;
				nearest = distance;
				double mileage = wayPoints[i].getOffsetEast()
						+ (wayPoints[i + 1].getOffsetEast() - wayPoints[i].getOffsetEast()) * leg.getProgress();
				result = new NamedLocation(segment.getCategory(), wayPoints[i].getSegmentOffset(), mileage, 0);
			}
		}
		return result;
	}
}
