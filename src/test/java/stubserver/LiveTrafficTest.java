/*
 * Tests NetworkApi's live-traffic calls against StubServer, which works out each answer from the
 * data in stubs/. The four URLs are redirected once for the class, the app's static caches are
 * cleared before each test, and the server's failure switches are reset after each one. Each test
 * calls the API directly and checks the decoded links, travel times, labels or event table against
 * numbers that follow from that data.
 */
package stubserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lantelix.android.itsgood.util.NetworkApi;
import com.lantelix.its.gis.GeoPoint;
import com.lantelix.its.gis.LocatedPoint;
import com.lantelix.its.gis.mapdata.IndexEntry;
import com.lantelix.its.gis.mapdata.LinkPoint;
import com.lantelix.its.gis.mapdata.MapLabel;
import com.lantelix.its.gis.mapdata.MapTile;
import com.lantelix.its.gis.mapdata.RawPoint;
import com.lantelix.its.gis.mapdata.RouteSection;

import android.app.Application;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** NetworkApi against the replacement live-traffic server and the data of stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveTrafficTest {
	private final NetworkApi api = NetworkApi.getInstance();

	@BeforeClass
	public static void pointAtServer() {
		// The URL fields are static, so rewriting them once before any test sends every NetworkApi
		// call in this class to StubServer.
		NetworkApi.liveRoadUrl = StubServer.urlFor(NetworkApi.liveRoadUrl);
		NetworkApi.aheadRouteUrl = StubServer.urlFor(NetworkApi.aheadRouteUrl);
		NetworkApi.liveEventUrl = StubServer.urlFor(NetworkApi.liveEventUrl);
		NetworkApi.travelTimeUrl = StubServer.urlFor(NetworkApi.travelTimeUrl);
	}

	@Before
	public void freshProcess() {
		// NetworkApi keeps the last road key, the fetch times and the road times in statics;
		// without this reset a test could get an answer cached by an earlier one.
		AppHost.freshProcess();
	}

	@After
	public void answerNormally() {
		// Both switches are static on StubServer, so leaving either set would fail every later
		// request in the run.
		StubServer.failStatus = 0;
		StubServer.badChecksum = false;
	}

	@Test
	public void roadDataGivesBothDirectionsSpeedsAndTimes() throws IOException {
		RouteSection road = api.fetchRoadData("N1");
		assertTrue(System.currentTimeMillis() - road.getTimestamp() < 120000);
		// Links are named by node id (mileage x10): south[4] starts at 10.9 km, and its 2.2 km
		// take round(2.2/48×3600) = 165 s at 48 km/h and round(79.2) = 79 s at 100 km/h.
		LinkPoint[] south = road.getPoints(), north = road.getAltPoints();
		assertEquals(10, south.length);
		// 汐止 10.9 km -> 汐止系統 13.1 km at 48 km/h, limit 100
		assertLink(south[4], 109, 48, 165, 100, 79);
		// the road's end has no link: no data, its speed filled in by the client
		assertLink(south[9], 284, 78, 0, 100, -32768);
		// 台北 28.4 km -> 圓山 25.9 km northbound at 35 km/h
		assertLink(north[0], 284, 35, 257, 100, 90);
		MapLabel event = road.getLabels()[0];
		assertEquals("內側車道事故，請減速慢行", event.getName());
		assertEquals(12.4f, event.getWeight(), 0.001);
		assertEquals("施工", road.getAltLabels()[0].getText());
		// The stub answers kind 0 for a road it has no data for, and the API gives null.
		assertNull(api.fetchRoadData("N9"));
	}

	@Test
	public void travelTimesAreTheServersSumsOrWorkedOutFromRoadData() throws IOException {
		// The stub answers one RawPoint per entry in request order, so times[i] belongs to the
		// i-th entry.
		RawPoint[] times = api.fetchTravelTimes(new IndexEntry[] {
				entry("N1S", 109, 185), entry("N1N", 185, 109),
				// the link at 南港 15.0 km northbound has no data: the server answers 0/0
				entry("N3N", 213, 125), entry("N3S", 125, 213),
				// a road the server has neither times nor road data for (kind 0): 0/0, the others kept
				entry("N9S", 10, 50), entry("N9N", 50, 10)});
		assertArrayEquals(new int[] {415, 273, 310, 273}, new int[] {times[0].travelTime, times[0].travelTimeLimit, times[1].travelTime, times[1].travelTimeLimit});
		// 8.8 km at the average live speed (85 and 85 filled in; 92 and 92) and at the limit 100
		assertArrayEquals(new int[] {372, 316, 344, 316}, new int[] {times[2].travelTime, times[2].travelTimeLimit, times[3].travelTime, times[3].travelTimeLimit});
		assertArrayEquals(new int[] {0, 0, 0, 0}, new int[] {times[4].travelTime, times[4].travelTimeLimit, times[5].travelTime, times[5].travelTimeLimit});
	}

	@Test
	public void routeAheadOfAPositionHasItsLinksSignsAndEvents() throws IOException {
		// on N1 between 汐止 (10.9 km) and 汐止系統 (13.1 km), heading west-south-west: southbound
		MapTile tile = api.fetchRoute("N1S", new LocatedPoint(new GeoPoint(25.0655, 121.6550), 249, 0.03f, 20), null);
		// The position lies between the 10.9 and 13.1 km nodes, so the tile starts at the node
		// behind it, 109.
		LinkPoint[] links = tile.getLinks();
		assertEquals(109, links[0].getNodeId());
		assertEquals(284, links[links.length - 1].getNodeId());
		// These are south[4] through south[9] of the road data, six links: the width of 20 reaches
		// the road's end.
		assertEquals(6, links.length);
		assertEquals(1, tile.getPlaces().length);
		assertEquals("a02,e101,z20", tile.getPlaces()[0].getName());
		assertEquals(12.8f, tile.getPlaces()[0].getWeight(), 0.001);
		assertEquals("內側車道事故，請減速慢行", tile.getLabels()[0].getName());
	}

	@Test
	public void eventTableListsEachDirectionsEvents() throws IOException {
		// The keys follow the order in which each direction first appears among the event rows,
		// since the stub collects them in a LinkedHashSet.
		assertEquals("[N1S, N1N, N3S, F62W]", api.fetchAllEvents().getRecords().keySet().toString());
		assertEquals(8.0f, api.fetchAllEvents().getRecords().get("F62W")[0].getWeight(), 0.001);
	}

	@Test
	public void errorStatusOrBrokenChecksumIsAnIOException() {
		// The stub spoils a checksum by flipping one header byte; the test expects both that and
		// the error status to surface as IOException.
		StubServer.failStatus = 503;
		assertFails();
		StubServer.failStatus = 0;
		StubServer.badChecksum = true;
		assertFails();
	}

	private void assertFails() {
		try {
			api.fetchTravelTimes(new IndexEntry[] {entry("N1S", 109, 185)});
			// fail() throws AssertionError, which the catch below does not take, so only an
			// IOException lets the helper return.
			fail();
		} catch (IOException expected) {
		}
	}

	private static void assertLink(LinkPoint link, int node, int speed, int time, int limit, int timeAtLimit) {
		assertArrayEquals(new int[] {node, speed, time, limit, timeAtLimit},
				new int[] {link.getNodeId(), link.getSpeed(), link.getTravelTime(), link.getSpeedLimit(), link.getTravelTimeLimit()});
	}

	private static IndexEntry entry(String label, int start, int end) {
		IndexEntry entry = new IndexEntry();
		// The stub copies the code into its answer and does not otherwise read it.
		entry.code = 7;
		entry.label = label;
		entry.start = start;
		entry.end = end;
		return entry;
	}
}
