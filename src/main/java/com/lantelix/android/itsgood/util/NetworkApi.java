/*
 * Singleton client that posts binary packets to the traffic server and parses the replies. Each
 * public fetch builds a packet with a random id and its own flag value; post and postWithParams
 * XOR-encode the body, send it through one shared HttpClient and decode the reply for the packet
 * class to parse. Events, the route ahead and per-road data are kept for 30 s, so repeat calls in
 * that window return the stored objects. fetchTravelTimes fills zero travel times using
 * fetchRoadData, which reuses that road cache, and computeTravelTimes, which remembers each road's
 * speed limit in speedCache.
 */
package com.lantelix.android.itsgood.util;

import android.util.Log;

import com.lantelix.its.gis.LocatedPoint;
import com.lantelix.its.gis.mapdata.IndexEntry;
import com.lantelix.its.gis.mapdata.LinkPoint;
import com.lantelix.its.gis.mapdata.MapLabel;
import com.lantelix.its.gis.mapdata.MapTile;
import com.lantelix.its.gis.mapdata.PlaceName;
import com.lantelix.its.gis.mapdata.RawPoint;
import com.lantelix.its.gis.mapdata.RecordTable;
import com.lantelix.its.gis.mapdata.RouteSection;
import com.lantelix.its.gis.packet.DataPacket;
import com.lantelix.its.gis.packet.EntriesPacket;
import com.lantelix.its.gis.packet.InfoPacket;
import com.lantelix.its.gis.packet.ItemsPacket;
import com.lantelix.its.gis.packet.LabelPacket;
import com.lantelix.its.gis.packet.LayerPacket;
import com.lantelix.its.gis.packet.LocationPacket;
import com.lantelix.its.gis.packet.Packet;
import com.lantelix.its.gis.packet.StatusPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 網路連線的主要類別
 */
public class NetworkApi {

	/**
	 * Public and non-final, so assignments elsewhere change where later requests go; the fetch
	 * methods read these fields at each call.
	 */
	public static String liveEventUrl = "http://203.0.113.10:8080/TrafficSvr/v2/getAllLiveEventData.do";
	public static String liveRoadUrl = "http://203.0.113.10:8080/TrafficSvr/v2/getLiveRoadData.do";
	public static String aheadRouteUrl = "http://203.0.113.10:8080/TrafficSvr/v2/getAheadLiveRouteData.do";
	public static String noLiveNodesUrl = "http://203.0.113.10:8080/TrafficSvr/v2/getAllNoLiveDataNodes.do";
	public static String travelTimeUrl = "http://203.0.113.10:8080/TrafficSvr/v2/getTravelTime.do";
	
	/**
	 * 10 000 ms, used as both the connect timeout and the read timeout of the shared client.
	 */
	private final int timeoutMs;
	private DefaultHttpClient httpClient;
	private static boolean debug = false;
	/**
	 * lastRoadKey and lastRouteTime guard cachedRoute, and lastEventTime guards cachedEvents; both
	 * times start at 0, so the first call of each fetch always goes to the server.
	 */
	private static String lastRoadKey;
	private static long lastRouteTime, lastEventTime;
	private RecordTable cachedEvents;
	private MapTile cachedRoute;
	/**
	 * Per-road cache for fetchRoadData: the section and the time it was stored, both keyed by road
	 * key. Entries are overwritten on a successful refetch and never removed.
	 */
	private HashMap<String, RouteSection> cachedRoads = new HashMap<String, RouteSection>();
	private HashMap<String, Long> cachedRoadTimes = new HashMap<String, Long>();
	/**
	 * Created when the class loads, so the client is built once and shared by every caller of
	 * getInstance.
	 */
	private static final NetworkApi instance = new NetworkApi();
	/**
	 * Road id to the largest speed limit found on that road, stored only when above 80; both
	 * directions of a road share one entry.
	 */
	private static HashMap<String, Integer> speedCache = new HashMap<String, Integer>();
	
	/**
	 * 建立HttpClient等Instance
	 */
	private NetworkApi() {
		// Only the http scheme is registered, with 80 as its default port, so https URLs cannot be
		// executed, while URLs that name a port use that port. The thread-safe connection manager
		// lets the one client serve requests from several threads at once.
		timeoutMs = 10 * 1000;
		HttpParams params = createParams(timeoutMs);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		ClientConnectionManager conManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		httpClient = new DefaultHttpClient(conManager, params);
	}
	
	/**
	 * Always returns the same instance, which also owns the caches.
	 */
	public static NetworkApi getInstance() {
		return instance;
	}
	
	/**
	 * 除去值為-32768的節點資料（最後一筆除外）
	 */
	private MapTile stripSentinels(MapTile tile) {
		// Links with travel time limit (short)0x8000 (-32768) are dropped except the last link, which
		// is always kept. Limits [50, -32768, 60, -32768] keep [50, 60, -32768]. The tile is
		// changed in place; its array is replaced only when a link was removed.
		LinkPoint[] oldLinks = tile.getLinks();
		ArrayList<LinkPoint> links = new ArrayList<LinkPoint>();
		boolean anySentinel = false;
		for (int i = 0; i < oldLinks.length; i++) {
			if ((oldLinks[i].getTravelTimeLimit() == (short) 0x8000) && i != oldLinks.length - 1)
				anySentinel = true;
			else
				links.add(oldLinks[i]);
		}
		if (anySentinel) {
			LinkPoint[] newLinks = new LinkPoint[links.size()];
			links.toArray(newLinks);
			tile.setLinks(newLinks);
		}
		return tile;
	}
	
	/**
	 * 將-32768值補上去
	 */
	private RouteSection fillSentinelSpeeds(RouteSection tile) {
		// Both arrays are changed in place and the same tile is returned; a null array from either
		// getter throws in the loop.
		LinkPoint[] forward, reverse;
		forward = tile.getPoints();
		reverse = tile.getAltPoints();
		
		// Each no-data point copies the speed of the point before it. Because last then moves to
		// the filled point, a run of no-data points all take the last real speed: speeds [3, x, x]
		// become [3, 3, 3]. A leading no-data point keeps its own speed.
		LinkPoint last = null;
		for (LinkPoint item : forward) {
			if (item.getTravelTimeLimit() == (short) 0x8000) {
				// 没有资料
				if (last != null)
					item.setSpeed(last.getSpeed());
			}
			last = item;
		}
		
		// last is cleared so the first reverse point never takes a speed from the forward list.
		last = null;
		for (LinkPoint item : reverse) {
			if (item.getTravelTimeLimit() == (short) 0x8000) {
				// 没有资料
				if (last != null)
					item.setSpeed(last.getSpeed());
			}
			last = item;
		}
		
		return tile;
	}
	
	/**
	 * 建立一個新的HttpParams
	 */
	public static HttpParams createParams(int connTimeout) {
		// connTimeout is applied both to connecting and to waiting for data; the constructor
		// passes 10 000 ms, and callers can build params with other values for fetchRoute.
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");

		HttpConnectionParams.setConnectionTimeout(params, connTimeout);
		HttpConnectionParams.setSoTimeout(params, connTimeout);
		
		return params;
	}
	
	/**
	 * 印出目前的event資料
	 */
	private void logEvents(RecordTable records) {
		// Prints only while debug is true; each map key loses its last character before printing,
		// so a key "N1S" prints as "N1".
		if (debug && records != null) {
			System.out.println("=========GisAllLiveEventData:" + records + "=========");
			for (Map.Entry<String, MapLabel[]> roadRecords : records.getRecords().entrySet()) {
				String roadId = roadRecords.getKey();
				MapLabel[] list = roadRecords.getValue();
				roadId = roadId.substring(0, roadId.length() - 1);
				System.out.println("-----------roadId:" + roadId + "-------------");
				System.out.println("Format:Type,Message,Mileage");
				for (MapLabel item : list) {
					System.out.println(item.getText() + "," + item.getName() + "," + item.getWeight());
				}
			}
		}
	}
	
	/**
	 * 印出旅行時間資料
	 */
	private void logTravelTimes(RawPoint[] times) {
		// Prints each record's id, times and kind, only while debug is true and the array is not
		// null.
		if (debug && times != null) {
			for (RawPoint item : times) {
				System.out.println("id=" + item.id + "travelTime=" + item.travelTime + "travelTimeLimit=" + item.travelTimeLimit + "," + item.kind);
			}
		}
	}
	
	/**
	 * GisPacket的Post方法，使用預設HttpParams
	 */
	private byte[] post(String url, byte[] data) throws IOException {
		// Null params leave the client defaults set in the constructor in force.
		return postWithParams(url, data, null);
	}
	
	/**
	 * GisPacket的Post方法
	 */
	private byte[] postWithParams(String url, byte[] data, HttpParams params) throws IOException {
		HttpResponse response;
		InputStream input = null;
		HttpEntity entity = null;
		
		// The body sent is data after Packet.xorEncode has run on it, and the reply goes through
		// Packet.xorDecode before it is returned, so callers see plain packet bytes.
		HttpPost request = new HttpPost(url);
		// 先編碼
		Packet.xorEncode(data);
		// 將data放入request的body中
		request.setEntity(new ByteArrayEntity(data));
		try {
			// Params set here apply to this request only, such as the timeouts fetchRoute is
			// given.
			if (params != null)
				request.setParams(params);
			response = httpClient.execute(request);
			entity = response.getEntity();
			// Any status other than 200 becomes an IOException carrying the status line; the
			// finally block still releases the entity.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException("Error," + response.getStatusLine());
			}
			input = entity.getContent();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// Copies the whole body in 8 KB chunks until read reports no more bytes.
			byte[] buffer = new byte[8192];
			while (true) {
				int size = input.read(buffer);
				if (size <= 0)
					break;
				output.write(buffer, 0, size);
			}
			data = output.toByteArray();
			// 解碼
			Packet.xorDecode(data);
			return data;
		}
		finally {
			// Closing the stream and consuming the entity hand the connection back to the shared
			// manager; this runs on success, on a non-200 status and on any read failure.
			if (input != null) input.close();
			if (entity != null) entity.consumeContent();
		}
	}
	
	/**
	 * 回傳所有路相關事件資料
	 */
	public RecordTable fetchAllEvents() throws IOException {
		// Within 30 s of the last successful fetch the stored table is returned with no request.
		// The time is set only after the reply parses, so a failed post or parse leaves the old
		// table and time, and the next call tries again.
		int id;
		if (System.currentTimeMillis() - lastEventTime < 30000)
			return cachedEvents;
		StatusPacket request = new StatusPacket();
		// Request ids are random in 0..32766, drawn anew for each call.
		id = new Random().nextInt(Short.MAX_VALUE);
		request.setId(id);
		request.setFlags(4);
		byte[] requestBytes = request.toBytes();
		DataPacket response = DataPacket.parse(post(liveEventUrl, requestBytes));
		cachedEvents = response.getPayload();
		lastEventTime = System.currentTimeMillis();
		logEvents(cachedEvents);
		return cachedEvents;
	}
	
	/**
	 * 回傳時間資料
	 */
	public RawPoint[] fetchTravelTimes(IndexEntry[] entries) throws IOException {
		// Always posts, with no cache; the returned array is the parsed reply, with the pairs
		// whose even item reports 0/0 filled in place.
		int id;
		ItemsPacket request = new ItemsPacket();
		id = new Random().nextInt(Short.MAX_VALUE);
		request.setId(id);
		request.setFlags(3);
		request.setItems(entries);
		byte[] requestBytes = request.toBytes();
		EntriesPacket response = EntriesPacket.parse(post(travelTimeUrl, requestBytes));
		RawPoint[] times = response.getEntries();
		// Times come in pairs that line up with entries by index. Only the even item of each pair
		// is checked; when both its times are 0, both items of the pair are recomputed from live
		// road data. With an odd length, the last item is never checked.
		for (int i = 0; i < times.length / 2; i++) {
			RawPoint item = times[i * 2];
			if (item.travelTime == 0 && item.travelTimeLimit == 0) {
				// entries needs an item at every even index checked here, since each checked
				// record is matched to the entry at the same index.
				IndexEntry entry = entries[i * 2];
				String label = entry.label;
				// The label's last character picks which point list serves which item of the pair;
				// the rest is the road id, so "N1S" gives road "N1" and kind 'S'.
				String roadId = label.substring(0, label.length() - 1);
				int from = entry.getStart();
				int to = entry.getEnd();
				// Entry start and end are divided by 10 to get the distance: 120 and 165 give 4.5.
				// A distance under 1, such as 120 and 125 giving 0.5, is raised to 1, so short
				// spans still get a nonzero time.
				double mileage = Math.abs(from - to) / 10.0;
				if (mileage < 1) mileage = 1;
				// Goes through the 30 s road cache, so several entries on one road cost one
				// request. A road the server has no data for leaves the pair at 0/0.
				RouteSection road = fetchRoadData(roadId);
				if (road == null)
					continue;
				char kind = label.charAt(label.length() - 1);
				// 'S' and 'E' take the even item from the forward points going start to end and
				// the odd item from the reverse points going end to start; any other letter swaps
				// the two lists.
				if (kind == 'S' || kind == 'E') {
					int[] computed = computeTravelTimes(roadId, road.getPoints(), from, to, mileage);
					times[i * 2].travelTime = computed[0];
					times[i * 2].travelTimeLimit = computed[1];
					computed = computeTravelTimes(roadId, road.getAltPoints(), to, from, mileage);
					times[i * 2 + 1].travelTime = computed[0];
					times[i * 2 + 1].travelTimeLimit = computed[1];
				}
				else {
					int[] computed = computeTravelTimes(roadId, road.getAltPoints(), from, to, mileage);
					times[i * 2].travelTime = computed[0];
					times[i * 2].travelTimeLimit = computed[1];
					computed = computeTravelTimes(roadId, road.getPoints(), to, from, mileage);
					times[i * 2 + 1].travelTime = computed[0];
					times[i * 2 + 1].travelTimeLimit = computed[1];
				}
			}
		}
		logTravelTimes(times);
		return times;
	}

	/**
	 * 以from到to之間節點的平均速度與速限計算旅行時間（秒）
	 */
	private int[] computeTravelTimes(String roadId, LinkPoint[] points, int from, int to, double mileage) {
		// Returns {0, 0} when no positive speed lies between from and to, leaving the record
		// looking unfilled.
		int[] times = new int[2];
		int count = 0, sum = 0;
		boolean inside = false;
		// Counts points from the one whose id equals from up to, but not including, the one equal
		// to to. If to comes first in the list or from is absent, nothing is counted. Speeds of 0
		// or below are skipped, so filled no-data points count only when their copied speed is
		// positive.
		for (LinkPoint point : points) {
			if (point.getNodeId() == to)
				break;
			if (point.getNodeId() == from)
				inside = true;
			if (inside && point.getSpeed() > 0) {
				sum += point.getSpeed();
				count++;
			}
		}
		// sum becomes positive only after at least one speed is added, so count is nonzero for the
		// division below.
		if (sum > 0) {
			// The limit is the largest speedLimit value on the list. It is cached only when above 80;
			// otherwise 110 is used, and the scan repeats on the next call.
			if (speedCache.get(roadId) == null) {
				// get speed limit
				int maxSpeed = 0;
				for (LinkPoint point : points) {
					if (point.getSpeedLimit() > maxSpeed)
						maxSpeed = point.getSpeedLimit();
				}
				Log.d("NetworkApi", "speed=" + maxSpeed);
				if (maxSpeed > 80)
					speedCache.put(roadId, new Integer(maxSpeed));
			}
			int speedLimit = speedCache.get(roadId) == null ? 110 : speedCache.get(roadId);
			// Integer average of positive speeds. Mileage 4.5 at an average of 90 gives 180 s; at
			// the default limit of 110 it gives 147 s.
			int averageSpeed = sum / count;
			times[0] = (int) (mileage / averageSpeed * 60 * 60);
			times[1] = (int) (mileage / speedLimit * 60 * 60);
		}
		return times;
	}
	
	/**
	 * 印出路的資料
	 */
	private void logRoute(MapTile tile) {
		// Prints links, then labels and places when present, only while debug is true and the tile
		// is not null.
		if (debug && tile != null) {
			LinkPoint[] items = tile.getLinks();
			for (LinkPoint item : items) {
				System.out.println("id=" + item.getNodeId() + ",Speed=" + item.getSpeed() + ",TravelTime=" + item.getTravelTime() + ",Mileage=" + item.getMileage() + ",TravelTimeLimit=" + item.getTravelTimeLimit() + ",SpeedLimit=" + item.getSpeedLimit());
			}
			MapLabel[] events = tile.getLabels();
			if (events != null) {
				for (MapLabel item : events) {
					System.out.println("EVENT=" + item.getWeight() + "," + item.getName());
				}
			}
			PlaceName[] places = tile.getPlaces();
			if (places != null) {
				for (PlaceName item : places) {
					System.out.println("Cms=" + item.getName() + "," + item.getLabel() + "," + item.getWeight());
				}
			}
		}
	}
	
	/**
	 * 印出路的資料
	 */
	private void logRoadData(RouteSection tile) {
		// Prints the title, then forward points and labels, then reverse points and labels.
		// Nothing prints when debug is off or the tile is null, which is the case when
		// fetchRoadData received no road data.
		if (debug && tile != null) {
			System.out.println("=========GisLiveRoadData roadId:" + tile.getTitle() + "=========");
			System.out.println("-getForwardNodeLiveDataArray-" + "Format:id,Speed,TravelTime,Mileage,TimeLimit,SpeedLimit");
			LinkPoint[] items = tile.getPoints();
			for (LinkPoint item : items) {
				System.out.println("id=" + item.getNodeId() + ",Speed=" + item.getSpeed() + ",TravelTime=" + item.getTravelTime() + ",Mileage=" + item.getMileage() + ",TravelTimeLimit=" + item.getTravelTimeLimit() + ",SpeedLimit=" + item.getSpeedLimit());
			}
			MapLabel[] events = tile.getLabels();
			if (events != null) {
				for (MapLabel item : events) {
					System.out.println("EVENT=" + item.getWeight() + "," + item.getName());
				}
			}
			System.out.println("-getReverseNodeLiveDataArray-" + "Format:id,Speed,TravelTime,Mileage,TimeLimit,SpeedLimit");
			items = tile.getAltPoints();
			for (LinkPoint item : items) {
				System.out.println("id=" + item.getNodeId() + ",Speed=" + item.getSpeed() + ",TravelTime=" + item.getTravelTime() + ",Mileage=" + item.getMileage() + ",TravelTimeLimit=" + item.getTravelTimeLimit() + ",SpeedLimit=" + item.getSpeedLimit());
			}
			events = tile.getAltLabels();
			if (events != null) {
				for (MapLabel item : events) {
					System.out.println("EVENT=" + item.getWeight() + "," + item.getName());
				}
			}
		}
	}
	
	/**
	 * 回傳路的資料
	 */
	public MapTile fetchRoute(String id, LocatedPoint location, HttpParams params) throws IOException {
		// The cache key is id alone: a repeat id within 30 s returns the stored tile whatever
		// location and params are passed. A new id, or an older fetch, posts a fresh request with
		// the given params, or with the client defaults when params is null.
		int gisId;
		if (id.equals(lastRoadKey) && System.currentTimeMillis() - lastRouteTime < 30000)
			return cachedRoute;
		LocationPacket request = new LocationPacket();
		gisId = new Random().nextInt(Short.MAX_VALUE);
		request.setId(gisId);
		request.setFlags(2);
		request.setType(1);
		request.setDetail(location);
		request.setWidth(20);
		request.setTop(20);
		request.setLeft(Short.MAX_VALUE);
		byte[] requestBytes = request.toBytes();
		LayerPacket response = LayerPacket.parse(postWithParams(aheadRouteUrl, requestBytes, params));
		cachedRoute = response.getData();
		// Sentinel links are stripped before storing, so cache hits return the already stripped
		// tile.
		cachedRoute = stripSentinels(cachedRoute);
		// Key and time are updated only after a successful parse, so a failure leaves the previous
		// cache in place.
		lastRoadKey = id;
		lastRouteTime = System.currentTimeMillis();
		logRoute(cachedRoute);
		return cachedRoute;
	}
	
	/**
	 * 回傳某條路的詳細資料
	 */
	public RouteSection fetchRoadData(String roadKey) throws IOException {
		// Within 30 s of a stored fetch for roadKey the stored section is returned. Otherwise a
		// request is made, and only a reply of kind 1 is filled, stored and returned. Any other
		// kind returns null and stores nothing, so the next call asks again.
		int id;
		Long cachedTimestamp = cachedRoadTimes.get(roadKey);
		RouteSection cachedRoad;
		if (cachedTimestamp != null && System.currentTimeMillis() - cachedTimestamp < 30000) {
			cachedRoad = cachedRoads.get(roadKey);
		}
		else {
			cachedRoad = null;
			LabelPacket request = new LabelPacket();
			id = new Random().nextInt(Short.MAX_VALUE);
			request.setId(id);
			request.setFlags(1);
			request.setLabel(roadKey);
			request.setSize(13);
			byte[] requestBytes = request.toBytes();
			InfoPacket response = InfoPacket.parse(post(liveRoadUrl, requestBytes));
			if (response.getKind() == 1) {
				cachedRoad = response.getInfo();
				// No-data speeds are filled before storing, so cached sections already carry the
				// copied speeds.
				cachedRoad = this.fillSentinelSpeeds(cachedRoad);
				cachedRoadTimes.put(roadKey, System.currentTimeMillis());
				cachedRoads.put(roadKey, cachedRoad);
				Calendar dateset = Calendar.getInstance();
				dateset.setTimeInMillis(cachedRoad.getTimestamp());
			}
			logRoadData(cachedRoad);
		}
		return cachedRoad;
	}
}
