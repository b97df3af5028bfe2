/*
 * Checks RouteFinder over the road database loaded by RoadDatabaseLoader: two nodes are picked by
 * id on their segments, routes between them are found, and each route's steps are compared as road
 * name plus node description. An exclusion map keyed by road name, holding node ids or null, takes
 * nodes out of the search.
 */
package com.lantelix.android.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.lantelix.its.gis.Network;
import com.lantelix.its.gis.RoadDatabaseLoader;
import com.lantelix.its.gis.RouteNode;

/** Routes from 五堵 on N1 to 新台五路 on N3 over the bundled road database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RouteFinderTest {
	private Network network;
	private RouteNode start;
	private RouteNode end;

	@Before
	public void load() throws Exception {
		// Copies the asset simpleGis.1.1.16.db into the database folder on first use only, and
		// builds a fresh Network for each test.
		network = RoadDatabaseLoader.load(RuntimeEnvironment.getApplication(), "1.1.16");
		// Segments are fetched by code through getSegmentByCode, then the nodes by id within them.
		start = network.getRouteSegment("N1S").getNodeById(81);
		end = network.getRouteSegment("N3S").getNodeById(125);
	}

	/**
	 * Joins each step into one string, so a whole route is checked with a single comparison of its
	 * list.
	 */
	private static List<String> steps(Route route) {
		List<String> result = new ArrayList<String>();
		for (RouteStep step : route.getSteps()) {
			result.add(step.getName() + " " + step.getNode().getDescription());
		}
		return result;
	}

	/** Through 汐止系統 (N1 meets N3), or round through 大華系統, F62 and 瑪東系統; cheapest first. */
	@Test
	public void findsBothRoutesThroughTheJunctions() {
		// An empty map leaves every node in the search.
		ArrayList<Route> routes = new RouteFinder(network).findRoutes(start, end, new HashMap<String, int[]>()).getRoutes();
		assertEquals(2, routes.size());
		assertEquals(6.5f, routes.get(0).getCost(), 0.01f);
		assertEquals("[N1 五堵, N1 汐止, N3 汐止系統, N3 新台五路]", steps(routes.get(0)).toString());
		assertTrue(routes.get(1).getCost() > routes.get(0).getCost());
		assertEquals("[N1 五堵, F62 大華系統, N3 瑪東系統, N3 汐止系統, N3 新台五路]", steps(routes.get(1)).toString());
	}

	@Test
	public void leavesExcludedNodesOut() {
		Map<String, int[]> excluded = new HashMap<String, int[]>();
		// With node 109 of N1 left out, the expected best route has no N1 汐止 step.
		excluded.put("N1", new int[] { 109 });
		Route best = new RouteFinder(network).findRoutes(start, end, excluded).getRoutes().get(0);
		assertEquals("[N1 五堵, N3 汐止系統, N3 新台五路]", steps(best).toString());

		// roads mapped to null lose every node: the route through them alone has no steps
		excluded.put("N1", null);
		excluded.put("N3", null);
		ArrayList<Route> routes = new RouteFinder(network).findRoutes(start, end, excluded).getRoutes();
		assertEquals("[]", steps(routes.get(0)).toString());
		assertEquals("[F62 大華系統, F62 瑪東系統]", steps(routes.get(1)).toString());
	}
}
