// Part of the stand-in servers (see StubServer): reads their data, the road source data of
// stubs/data and the servers' own stubs/server/data.txt (speeds, limits, events, signs, ads, feed).
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class StubData {
	/** A road: its nodes in mileage order, and the points along it (lat, lon, km) in the same order. */
	static class Road {
		String name;
		int rank;
		List<Node> nodes = new ArrayList<Node>();
		List<double[]> shape = new ArrayList<double[]>();

		/** Road + direction letter: S/E runs with the mileage (rank 1 north-south, 2 east-west), N/W against it. */
		String category(boolean forward) {
			return name + (rank == 1 ? (forward ? "S" : "N") : (forward ? "E" : "W"));
		}

		List<Node> travelOrder(boolean forward) {
			List<Node> order = new ArrayList<Node>(nodes);
			if (!forward)
				Collections.reverse(order);
			return order;
		}
	}

	static class Node {
		/** mileage x10, the node id of the packets */
		int id;
		float km;
	}

	private final List<String> lines;
	private final Map<String, Road> roads;

	private StubData(List<String> lines, Map<String, Road> roads) {
		this.lines = lines;
		this.roads = roads;
	}

	static StubData load() throws IOException {
		Path stubs = Paths.get(System.getProperty("basedir", ""), "stubs");
		List<String> lines = Files.readAllLines(stubs.resolve("server/data.txt"), StandardCharsets.UTF_8);
		return new StubData(lines, readRoads(stubs.resolve("data")));
	}

	/** The roads by name ("N1"), in the order of the road data. */
	Map<String, Road> roads() {
		return roads;
	}

	/** The rows of one kind ("kind field ..."), split at blanks into n fields, the last taking the rest of the line. */
	List<String[]> rows(String kind, int n) {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : lines) {
			String[] fields = line.trim().split("\\s+", n + 1);
			if (fields[0].equals(kind) && fields.length == n + 1) {
				String[] row = new String[n];
				System.arraycopy(fields, 1, row, 0, n);
				rows.add(row);
			}
		}
		return rows;
	}

	/** roads.csv (name, number, code, description, kind, rank) and points.csv (road, km, lat, lon, flags, name; flags empty on a shape point), as stubs/data/README.md describes them. */
	private static Map<String, Road> readRoads(Path dir) throws IOException {
		Map<String, Road> roads = new LinkedHashMap<String, Road>();
		List<String> lines = Files.readAllLines(dir.resolve("roads.csv"), StandardCharsets.UTF_8);
		for (String line : lines.subList(1, lines.size())) {
			String[] fields = line.split(",", -1);
			Road road = new Road();
			road.name = fields[0];
			road.rank = Integer.parseInt(fields[5]);
			roads.put(road.name, road);
		}
		lines = Files.readAllLines(dir.resolve("points.csv"), StandardCharsets.UTF_8);
		for (String line : lines.subList(1, lines.size())) {
			String[] fields = line.split(",", -1);
			Road road = roads.get(fields[0]);
			float km = Float.parseFloat(fields[1]);
			road.shape.add(new double[] {Double.parseDouble(fields[2]), Double.parseDouble(fields[3]), km});
			if (!fields[4].isEmpty()) {
				Node node = new Node();
				node.km = km;
				node.id = Math.round(km * 10);
				road.nodes.add(node);
			}
		}
		return roads;
	}
}
