// Stands in for the maker's live traffic server (the four packet endpoints NetworkApi posts to):
// every answer is worked out from the request, the road data and the live data of stubs/.
package stubserver;

import com.lantelix.its.gis.GeoMath;
import com.lantelix.its.gis.mapdata.MapTile;
import com.lantelix.its.gis.mapdata.RouteSection;
import com.lantelix.its.gis.packet.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Packets are framed and checked by the app's own Packet class; the bodies mirror the app's
 * parse/readFrom methods. A link is named by the node it starts from (node id = mileage x10):
 * speed km/h, travelTime s, speedLimit km/h, travelTimeLimit = travel time at the limit s, or
 * -32768 where the link has no data (a missing speed or limit, or the road's end).
 */
class LiveTraffic {
	private static final int NO_DATA = -32768;
	private final StubData data;

	LiveTraffic(StubData data) {
		this.data = data;
	}

	interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	/** The answer to a request posted to endpoint ("getTravelTime.do"), or null for another endpoint. */
	byte[] answer(String endpoint, byte[] request, boolean spoil) throws IOException {
		Packet.xorDecode(request);
		DataInputStream in = new Packet() {
			@Override
			public void writeBody(DataOutputStream out) {
			}
		}.readHeader(request);
		Body body;
		if (endpoint.equals("getLiveRoadData.do"))
			body = roadData(in.readUTF());
		else if (endpoint.equals("getAheadLiveRouteData.do"))
			body = aheadRoute(in);
		else if (endpoint.equals("getAllLiveEventData.do"))
			body = eventTable();
		else if (endpoint.equals("getTravelTime.do"))
			body = travelTimes(in);
		else
			return null;
		Packet packet = new Packet() {
			@Override
			public void writeBody(DataOutputStream out) throws IOException {
				body.write(out);
			}
		};
		// the request's id and flags come back
		packet.setId((request[4] << 8) | (request[5] & 0xff));
		packet.setFlags(request[6]);
		byte[] bytes = packet.toBytes();
		if (spoil)
			bytes[3] ^= 0x5a;
		Packet.xorEncode(bytes);
		return bytes;
	}

	/** InfoPacket: kind 1 and a RouteSection with both directions' links and events, or kind 0 for an unknown road. */
	private Body roadData(String roadName) {
		StubData.Road road = data.roads().get(roadName);
		if (road == null)
			return out -> out.writeByte(0);
		return out -> {
			out.writeByte(1);
			out.writeLong(now());
			out.writeBoolean(false);
			out.writeFloat(0);
			out.writeFloat(0);
			out.writeShort(RouteSection.MAP_LABEL | RouteSection.LINK_POINT);
			out.writeUTF(road.name);
			writeLabels(out, road.category(true), Float.NaN, Float.NaN);
			writeLabels(out, road.category(false), Float.NaN, Float.NaN);
			writeLinks(out, links(road, true));
			writeLinks(out, links(road, false));
		};
	}

	/**
	 * LayerPacket kind 0, mode 1 and a MapTile for a posted position (LocationPacket type 1: lat,
	 * lon, bearing, snap distance, snap range, weight): matched to the nearest road leg heading
	 * within the snap range of the bearing, the links from the node behind on (at most width of
	 * them), and the message signs (places: mileage, clip names) and events ahead on those links.
	 */
	private Body aheadRoute(DataInputStream in) throws IOException {
		int type = in.readByte();
		in.readShort();
		in.readShort();
		int width = in.readShort();
		in.readByte();
		// kind 0, mode 0: no tile
		Body none = out -> out.writeShort(0);
		if (type != 1)
			return none;
		float lat = in.readFloat(), lon = in.readFloat(), bearing = in.readFloat();
		in.readFloat();
		float range = in.readFloat();
		StubData.Road best = null;
		boolean forward = true;
		double bestDistance = Double.MAX_VALUE, km = 0;
		double scale = Math.cos(Math.toRadians(lat));
		for (StubData.Road road : data.roads().values()) {
			for (int i = 0; i + 1 < road.shape.size(); i++) {
				double[] p = road.shape.get(i), q = road.shape.get(i + 1);
				// flat km from the position: x east, y north
				double px = (p[1] - lon) * scale * 111.32, py = (p[0] - lat) * 110.57;
				double dx = (q[1] - p[1]) * scale * 111.32, dy = (q[0] - p[0]) * 110.57;
				double t = Math.max(0, Math.min(1, -(px * dx + py * dy) / (dx * dx + dy * dy)));
				double distance = Math.hypot(px + t * dx, py + t * dy);
				double heading = (Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360;
				for (int d = 0; d < 2; d++) {
					double legHeading = (heading + d * 180) % 360;
					if (distance < bestDistance && Math.abs(GeoMath.angleDifference(bearing, legHeading)) <= range) {
						best = road;
						forward = d == 0;
						bestDistance = distance;
						km = p[2] + t * (q[2] - p[2]);
					}
				}
			}
		}
		if (best == null)
			return none;
		StubData.Road road = best;
		boolean dir = forward;
		float at = (float) km;
		List<int[]> links = links(road, dir);
		List<StubData.Node> nodes = road.travelOrder(dir);
		int first = 0;
		while (first + 1 < nodes.size() && !ahead(dir, at, nodes.get(first + 1).km))
			first++;
		List<int[]> ahead = links.subList(first, Math.min(links.size(), first + Math.max(1, width)));
		float end = nodes.get(Math.min(first + ahead.size(), nodes.size() - 1)).km;
		return out -> {
			out.writeByte(0);
			out.writeByte(1);
			out.writeLong(now());
			out.writeShort(MapTile.PLACE_NAME | MapTile.MAP_LABEL | MapTile.LINK_POINT);
			out.writeUTF(road.category(dir));
			// signs in mileage order, as the screen reads them
			List<String[]> signs = within("sign", road.category(dir), at, end);
			signs.sort(Comparator.comparingDouble(s -> Float.parseFloat(s[1])));
			out.writeShort(signs.size());
			for (String[] sign : signs) {
				out.writeFloat(Float.parseFloat(sign[1]));
				out.writeUTF(sign[2]);
				out.writeUTF(sign[0]);
			}
			writeLabels(out, road.category(dir), at, end);
			writeLinks(out, ahead);
		};
	}

	/** DataPacket: a RecordTable of every road direction with events ("N1S" -> MapLabels), or none (StubServer.emptyEventTable). */
	private Body eventTable() {
		Set<String> categories = new LinkedHashSet<String>();
		for (String[] row : StubServer.emptyEventTable ? new ArrayList<String[]>() : data.rows("event", 3))
			categories.add(row[0]);
		return out -> {
			for (String category : categories) {
				out.writeUTF(category);
				writeLabels(out, category, Float.NaN, Float.NaN);
			}
		};
	}

	/**
	 * EntriesPacket: one RawPoint per requested entry (code, road + direction, start and end node
	 * id), in order: travelTime = the sum of the links' travel times, travelTimeLimit = at the limit;
	 * 0/0 where a link between has no data or a node is not on that direction's way.
	 */
	private Body travelTimes(DataInputStream in) throws IOException {
		in.readBoolean();
		in.readByte();
		int count = in.readShort();
		int[][] points = new int[count][];
		for (int i = 0; i < count; i++) {
			int code = in.readShort();
			String label = in.readUTF();
			int start = in.readShort(), end = in.readShort();
			points[i] = new int[] {code, 0, 0, 0};
			StubData.Road road = data.roads().get(label.substring(0, label.length() - 1));
			if (road == null || !label.equals(road.category(forward(label))))
				continue;
			int x = 0, y = 0;
			boolean inside = false;
			for (int[] link : links(road, forward(label))) {
				if (link[0] == end && inside) {
					points[i] = new int[] {code, 1, x, y};
					break;
				}
				inside |= link[0] == start;
				if (inside && link[4] == NO_DATA)
					break;
				if (inside) {
					x += link[2];
					y += link[4];
				}
			}
		}
		return out -> {
			out.writeShort(points.length);
			for (int[] point : points) {
				out.writeShort(point[0]);
				out.writeByte(point[1]);
				out.writeShort(point[2]);
				out.writeShort(point[3]);
			}
		};
	}

	/** One link per node in travel order: node id, speed, time, limit, time at the limit. */
	private List<int[]> links(StubData.Road road, boolean forward) {
		List<int[]> links = new ArrayList<int[]>();
		List<StubData.Node> nodes = road.travelOrder(forward);
		String category = road.category(forward);
		for (int i = 0; i < nodes.size(); i++) {
			StubData.Node node = nodes.get(i);
			Integer speed = value("speed", category, node.km), limit = value("limit", category, node.km);
			if (i + 1 == nodes.size() || speed == null || limit == null || speed <= 0) {
				links.add(new int[] {node.id, 0, 0, limit == null ? 0 : limit, NO_DATA});
			} else {
				double length = Math.abs(nodes.get(i + 1).km - node.km);
				links.add(new int[] {node.id, speed, (int) Math.round(length / speed * 3600), limit,
						(int) Math.round(length / limit * 3600)});
			}
		}
		return links;
	}

	/** The last "kind key from to value" row whose key is the category or its road and whose range holds km. */
	private Integer value(String kind, String category, float km) {
		Integer value = null;
		for (String[] row : data.rows(kind, 4)) {
			float from = Float.parseFloat(row[1]), to = Float.parseFloat(row[2]);
			if ((row[0].equals(category) || category.equals(row[0] + category.charAt(category.length() - 1)))
					&& km >= Math.min(from, to) && km <= Math.max(from, to))
				value = Integer.valueOf(row[3]);
		}
		return value;
	}

	/** The "kind category km text" rows of one direction ahead of from and not beyond to (all when NaN), in travel order. */
	private List<String[]> within(String kind, String category, float from, float to) {
		boolean forward = forward(category);
		List<String[]> rows = new ArrayList<String[]>();
		for (String[] row : data.rows(kind, 3)) {
			float km = Float.parseFloat(row[1]);
			if (row[0].equals(category) && (Float.isNaN(from) || ahead(forward, from, km) && !ahead(forward, to, km)))
				rows.add(row);
		}
		rows.sort(Comparator.comparingDouble(row -> (forward ? 1 : -1) * Float.parseFloat(row[1])));
		return rows;
	}

	/** Events ("event category km type text" rows) as MapLabels: mileage, text, type. */
	private void writeLabels(DataOutputStream out, String category, float from, float to) throws IOException {
		List<String[]> rows = within("event", category, from, to);
		out.writeShort(rows.size());
		for (String[] row : rows) {
			String[] event = row[2].split("\\s+", 2);
			out.writeFloat(Float.parseFloat(row[1]));
			out.writeUTF(event[1]);
			out.writeUTF(event[0]);
		}
	}

	/** S and E run with the mileage, N and W against it. */
	static boolean forward(String category) {
		return category.endsWith("S") || category.endsWith("E");
	}

	static boolean ahead(boolean forward, float from, float km) {
		return forward ? km > from : km < from;
	}

	private static void writeLinks(DataOutputStream out, List<int[]> links) throws IOException {
		out.writeShort(links.size());
		for (int[] link : links) {
			out.writeShort(link[0]);
			out.writeByte(link[1]);
			out.writeShort(link[2]);
			out.writeByte(link[3]);
			out.writeShort(link[4]);
		}
	}

	/** The data time: now, to the minute. */
	private static long now() {
		return System.currentTimeMillis() / 60000 * 60000;
	}
}
