package com.lantelix.its.gis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The bundled road database as the app opens it, and map matching on it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkTest {
	private Network network;

	@Before
	public void load() throws Exception {
		network = RoadDatabaseLoader.load(RuntimeEnvironment.getApplication(), "1.1.16");
	}

	/** Roads sorted by name, and each segment's nodes those of stubs/data/points.csv in travel order. */
	@Test
	public void loadsTheSourceData() throws Exception {
		assertEquals("1.1.16", network.getVersion());
		assertArrayEquals(new String[] { "N1", "N3", "F62" }, network.getRoadNames());
		assertEquals("F62", network.getRoads().get(2).getName());
		for (String road : network.getRoadNames()) {
			List<String> expected = new ArrayList<String>();
			for (String line : Files.readAllLines(Paths.get("stubs/data/points.csv"))) {
				String[] f = line.split(",", -1);
				if (f[0].equals(road) && !f[5].isEmpty())
					expected.add(Math.round(Float.parseFloat(f[1]) * 10) + " " + f[5] + " " + f[4] + " " + f[2] + "," + f[3]);
			}
			String rank1 = network.getRoad(road).getRank() == 1 ? "S" : "E";
			assertEquals(expected, describe(network.getRouteSegment(road + rank1).getNodes()));
			List<String> backward = describe(network.getRouteSegment(road + (rank1.equals("S") ? "N" : "W")).getNodes());
			Collections.reverse(backward);
			assertEquals(expected, backward);
		}
	}

	/** A road of that name with two empty segments, as Road.read takes it from the database. */
	private static Road road(String name) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0);
		out.writeUTF(name);
		out.writeUTF("");
		out.writeUTF("");
		out.writeByte(2);
		out.writeByte(2);
		for (int i = 0; i < 2; i++) {
			out.writeUTF("");
			out.writeUTF("");
			out.writeShort(0);
			out.writeUTF(name);
			out.writeUTF(name);
			out.write(new byte[27]); // offsets, one-way flag, spacings, no nodes
		}
		Road road = new Road(null);
		road.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return road;
	}

	/** N roads first, whatever the order of the other first letters; two others compare both ways alike. */
	@Test
	public void sortsRoadNamesBothWaysAlike() throws IOException {
		Road.RoadNameComparator names = new Road.RoadNameComparator();
		assertEquals(-1, names.compare(road("F62"), road("T61")));
		assertEquals(1, names.compare(road("T61"), road("F62")));
		assertEquals(-1, names.compare(road("N3"), road("F62")));
		assertEquals(1, names.compare(road("F62"), road("N3")));
	}

	private static List<String> describe(List<RouteNode> nodes) {
		List<String> result = new ArrayList<String>();
		for (RouteNode node : nodes) {
			assertEquals(node.getId() * 100, node.getMileageMeters());
			result.add(node.getId() + " " + node.getDescription() + " " + node.getFlags() + " "
					+ String.format("%.4f,%.4f", node.getLocation().getLatitude(), node.getLocation().getLongitude()));
		}
		return result;
	}

	/** Half way from 五堵 (8.1 km) to 汐止 (10.9 km) on N1, which heads south-west there. */
	@Test
	public void matchesEachDirection() {
		GeoPoint pos = new GeoPoint(25.0770, 121.6750);
		NamedLocation south = network.findNearestSegment(pos, 229, 0.03f, 20, 0.01f);
		assertEquals("N1S", south.getName());
		assertEquals("五堵", network.getNode(south).getDescription());
		assertEquals(9.5, south.getLatitude(), 0.05);

		NamedLocation north = network.findNearestSegment(pos, 49, 0.03f, 20, 0.01f);
		assertEquals("N1N", north.getName());
		assertEquals("汐止", network.getNode(north).getDescription());
		assertEquals(9.5, north.getLatitude(), 0.05);
	}

	/** A fix 80 m north of N1 at 24 km, where it runs west, with 100 m accuracy: its probe spans the leg's box. */
	@Test
	public void matchesAFixWithinItsAccuracy() {
		NamedLocation west = network.findNearestSegment(new GeoPoint(25.07622, 121.5425), 268, 0.03f, 20, 0.1f);
		assertEquals("N1S", west.getName());
		assertEquals(24.05, west.getLatitude(), 0.05);
	}

	@Test
	public void matchesNothingOffTheRoadOrAcrossIt() {
		assertNull(network.findNearestSegment(new GeoPoint(25.0770, 121.6750), 139, 0.03f, 20, 0.01f));
		assertNull(network.findNearestSegment(new GeoPoint(25.07868, 121.67560), 229, 0.03f, 20, 0.01f));
		assertNull(network.findNearestSegment(new GeoPoint(24.5, 121.0), 229, 0.03f, 20, 0.01f));
	}
}
