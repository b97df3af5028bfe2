/*
 * Builds an undirected road graph keyed by node strings. addLink makes each node adjacent to the
 * other and stores a LinkCost in each node's table under the other node's key. Nodes with flags
 * equal to 2 share one key per label, so links from different ids merge into one vertex.
 */
package com.lantelix.android.route.cache;

import com.lantelix.its.gis.Road;
import com.lantelix.its.gis.RouteNode;

import java.util.HashMap;
import java.util.LinkedList;

public class RoadGraph {
	private HashMap<String, LinkedList<String>> adjacency;
	private HashMap<String, LinkCostTable> costs;
	
	public RoadGraph() {
		adjacency = new HashMap<String, LinkedList<String>>();
		costs = new HashMap<String, LinkCostTable>();
	}
	
	private void addAdjacent(RouteNode node1, RouteNode node2) {
		String key = nodeKey(node1);
		String value = nodeKey(node2);
		
		LinkedList<String> nodesList = adjacency.get(key);
		if (nodesList == null) {
			nodesList = new LinkedList<String>();
			adjacency.put(key, nodesList);
		}
		
		// The same link added twice leaves a duplicate here, while the cost table just overwrites.
		nodesList.add(value);
	}
	
	private void addCost(Road road, RouteNode node1, RouteNode node2) {
		String key = nodeKey(node1);
		String label = nodeKey(node2);
		
		LinkCostTable costsTable = costs.get(key);
		if (costsTable == null) {
			costsTable = new LinkCostTable();
			costs.put(key, costsTable);
		}

		// Arguments are swapped, so the cost stored under key A with label B runs from B's node to
		// A's node.
		costsTable.putCost(label, road, node2, node1);
	}
	
	public String nodeKey(RouteNode node) {
		int flags = node.getFlags();
		// With flags 2 only the label counts; otherwise the id is appended, so equal labels with
		// ids 4 and 7 give distinct keys.
		return flags == 2 ? node.getLabel() : node.getLabel() + node.getId();
	}
	
	public HashMap<String, LinkCostTable> getCosts() {
		return costs;
	}
	
	public LinkedList<String> getAdjacent(String key) {
		LinkedList<String> nodes = adjacency.get(key);
		// Returns a copy, so callers can change it without touching the graph; an unknown key
		// gives an empty list.
		return nodes == null ? new LinkedList<String>() : new LinkedList<String>(nodes);
	}
	
	public void addLink(Road road, RouteNode node1, RouteNode node2) {
		addAdjacent(node1, node2);
		addCost(road, node1, node2);
		addAdjacent(node2, node1);
		addCost(road, node2, node1);
	}
}
