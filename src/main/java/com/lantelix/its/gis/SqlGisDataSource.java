/*
 * Serves roads, route segments, map tiles and way points from a database with version, road,
 * routeSegment and wayPoint tables. loadMetadata reads every road once and fills the name and id
 * maps, plus one empty way point array per segment. loadWayPoints then fills those arrays in
 * blocks of five, and getTile decodes tiles on demand. Both kinds of data sit in small caches that
 * evict the oldest entry first using insertion queues. Subclasses can replace database access by
 * overriding query, readSegmentBlob and readWayPointBlob; this class itself uses a JDBC connection
 * and the statements from prepareStatements.
 */
package com.lantelix.its.gis;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SqlGisDataSource implements GisDataSource {

	private String version;
	private Connection connection;
	private PreparedStatement segmentStatement;
	private PreparedStatement wayPointStatement;
	/**
	 * Maps a tile index to its decoded tile. Entries holding the empty marker are never evicted,
	 * because only real tiles enter tileOrder.
	 */
	protected HashMap<Integer, ShapeData> tileCache = new HashMap<Integer, ShapeData>();
	protected HashMap<Integer, Road> roadsById = new HashMap<Integer, Road>();
	protected HashMap<String, Road> roadsByName = new HashMap<String, Road>();
	protected HashMap<Integer, RouteSegment> segmentsById = new HashMap<Integer, RouteSegment>();
	protected HashMap<String, RouteSegment> segmentsByName = new HashMap<String, RouteSegment>();
	/**
	 * Maps a segment id to an array sized from its road row. Slots stay null until loadWayPoints
	 * fills their block, and go back to null when the block is evicted.
	 */
	protected HashMap<Integer, WayPoint[]> wayPointsById = new HashMap<Integer, WayPoint[]>();
	/**
	 * Shared marker cached for tile indexes with no row, so a missing tile is queried only once;
	 * getTile turns it into null.
	 */
	private ShapeData emptyTile = new ShapeData();

	/**
	 * Keys of loaded way point blocks, oldest first. A key is segmentId * 10000 + way point index
	 * / 5.
	 */
	private LinkedList<Integer> blockOrder = new LinkedList<Integer>();
	private LinkedList<Integer> tileOrder = new LinkedList<Integer>();

	protected SqlGisDataSource() {

	}

	/**
	 * Once more than 20 tiles are queued, the oldest is evicted before the lookup, so up to 21
	 * real tiles stay cached. If reading or decoding throws, the trace is printed and nothing is
	 * cached for that index, so the next call retries.
	 */
	@Override
	public ShapeData getTile(int longitude, int latitude) {

		if (tileOrder.size() > 20) {
			int first = tileOrder.remove().intValue();
			tileCache.remove(first);
		}

		int tileIndex = longitude * Network.tileStride + latitude;
		ShapeData tile = tileCache.get(tileIndex);
		if (tile == null) {
			try {
				byte[] shapeData = this.readSegmentBlob(tileIndex);
				if (shapeData != null) {
					ByteArrayInputStream mem = new ByteArrayInputStream(shapeData);
					DataInputStream dis = new DataInputStream(mem);
					tile = new ShapeData();
					tile.read(dis);
					tileOrder.add(tileIndex);
				}
				else
					tile = emptyTile;

				tileCache.put(tileIndex, tile);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return tile == emptyTile ? null : tile;
	}



	@Override
	public Road getRoad(String name) {
		return roadsByName.get(name);
	}



	@Override
	public RouteSegment getSegment(int id) {
		return segmentsById.get(id);
	}



	/**
	 * The JDBC blob readers use these statements, so this must run before any tile or way point
	 * read through this class.
	 */
	@Override
	public void prepareStatements() {
		try {
			segmentStatement = connection.prepareStatement("select data from routeSegment where id=?");
			wayPointStatement = connection.prepareStatement("select data from wayPoint where id=?");
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Loads every five-point block covering nodeIndex1..nodeIndex2 inclusive. Example: segment 3
	 * with indexes 7 to 12 gives blocks 30001 and 30002, which fill slots 5 to 9 and 10 to 14,
	 * stopping at the array end. A block that is already loaded moves to the back of the queue
	 * only when it is the oldest.
	 */
	@Override
	public void loadWayPoints(int segmentId, int nodeIndex1, int nodeIndex2) {
		WayPoint[] wayPoints = this.wayPointsById.get(segmentId);
		// Drop the oldest cached block of five way points.
		if (this.blockOrder.size() > 20) {
			int first = this.blockOrder.remove().intValue();
			// Split the evicted key back into segment id and block number to find its five slots.
			int id2 = first / 10000;
			WayPoint[] wayPoint2s = this.wayPointsById.get(id2);
			int i = first % 10000;
			for (int j = 0; j < 5; j++) {
				int k = i * 5 + j;
				if (k >= wayPoint2s.length)
					break;
				wayPoint2s[k] = null;
			}
		}
		int i = segmentId * 10000;
		int j = i + nodeIndex1 / 5;
		for (int k = i + nodeIndex2 / 5; j <= k; j++) {
			int position = this.blockOrder.indexOf(j);
			if (position >= 0) {
				if (position == 0) {
					this.blockOrder.removeFirst();
					this.blockOrder.add(j);
				}
			}
			else {
				try {
					byte[] bytes = this.readWayPointBlob(j);
					ByteArrayInputStream baInput = new ByteArrayInputStream(bytes);
					DataInputStream dataInput = new DataInputStream(baInput);
					int base = (j - i) * 5;
					for (int slot = 0; slot < 5; slot++) {
						int index = base + slot;
						if (index >= wayPoints.length)
							break;
						WayPoint wayPoint = new WayPoint();
						wayPoint.read(dataInput);
						wayPoints[index] = wayPoint;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// The key is queued even when reading failed, so a failed block is not retried
				// until it has been evicted.
				this.blockOrder.add(j);
			}
		}

	}



	@Override
	public RouteSegment getSegmentByCode(String name) {
		return segmentsByName.get(name);
	}



	@Override
	public String getVersion() {
		return version;
	}



	@Override
	public WayPoint[] getWayPoints(int id) {
		return wayPointsById.get(id);
	}



	/** For Android overriding. */
	protected ResultSet query(String sql) throws SQLException {
		Statement statement = this.connection.createStatement();
		return statement.executeQuery(sql);
	}



	@Override
	public List<Road> getRoads() {
		// Returns a fresh list holding one road per distinct name, in hash map order.
		return new ArrayList<Road>(this.roadsByName.values());
	}



	/**
	 * Returns the data column of the row with this id, or null when there is none. Close errors
	 * are ignored.
	 */
	protected byte[] readWayPointBlob(int id) throws SQLException {
		ResultSet rs = null;
		byte[] data = null;
		try {
			wayPointStatement.setInt(1, id);
			rs = wayPointStatement.executeQuery();
			if (rs.next()) {
				data = rs.getBytes(1);
			}
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception ignore) {
				}
			}
		}
		return data;
	}



	protected void loadMetadata() throws IOException, SQLException {
		// The version is the first column of the first row.
		ResultSet rs = query("select * from version;");
		if (rs.next()) {
			version = rs.getString(1);
		}
		// The statement behind each result set is closed too, when the result set has one.
		rs.close();
		if (rs.getStatement() != null) {
			try {
				rs.getStatement().close();
			}
			catch (Exception ignore) {
			}
		}

		// In each road row, columns 2 and 3 give the way point counts of the forward and backward
		// segments, and column 4 holds the serialized road. Segments are indexed by id and by
		// category, and a later row with the same key replaces the earlier entry.
		rs = query("select * from road;");
		while (rs.next()) {
			int seg1WayPoints = rs.getInt(2);
			int seg2WayPoints = rs.getInt(3);
			byte[] roadData = rs.getBytes(4);
			ByteArrayInputStream binput = new ByteArrayInputStream(roadData);
			DataInputStream dinput = new DataInputStream(binput);
			Road road = new Road(this);
			road.read(dinput);
			roadsById.put(road.getRoadNumber(), road);
			roadsByName.put(road.getName(), road);
			RouteSegment segment1 = road.getForwardSegment();
			segmentsById.put(segment1.getSegmentId(), segment1);
			segmentsByName.put(segment1.getCategory(), segment1);
			wayPointsById.put(segment1.getSegmentId(), new WayPoint[seg1WayPoints]);
			RouteSegment segment2 = road.getBackwardSegment();
			segmentsById.put(segment2.getSegmentId(), segment2);
			segmentsByName.put(segment2.getCategory(), segment2);
			wayPointsById.put(segment2.getSegmentId(), new WayPoint[seg2WayPoints]);
		}
		rs.close();
		if (rs.getStatement() != null) {
			try {
				rs.getStatement().close();
			}
			catch (Exception ignore) {
			}
		}
	}



	protected byte[] readSegmentBlob(int id) throws SQLException {
		ResultSet rs = null;
		byte[] data = null;
		try {
			segmentStatement.setInt(1, id);
			rs = segmentStatement.executeQuery();
			if (rs.next()) {
				data = rs.getBytes(1);
			}
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception ignore) {
				}
			}
		}
		return data;
	}
}
