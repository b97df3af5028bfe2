/*
 * Stores, per label, the cost of moving from one route node to another along a road, picking the
 * segment direction from the nodes' sort keys.
 */
package com.lantelix.android.route.cache;

import com.lantelix.its.gis.Road;
import com.lantelix.its.gis.RouteNode;
import com.lantelix.its.gis.RouteSegment;

import java.util.HashMap;

public class LinkCostTable {
	private HashMap<String, LinkCost> costs;
	
	public LinkCostTable() {
		costs = new HashMap<String, LinkCost>();
	}
	
	public HashMap<String, LinkCost> getCosts() {
		return costs;
	}
	
	public void putCost(String label, Road road, RouteNode from, RouteNode to) {
		RouteSegment segment;
		// A rising sort key picks the forward segment; anything else, equal keys included, picks
		// the backward one. From 12.5 to 10 gives -2.5, the backward segment and distance 2.5.
		float sortKeyDiff = to.getSortKey() - from.getSortKey();
		if (sortKeyDiff > 0) {
			segment = road.getForwardSegment();
		} else {
			segment = road.getBackwardSegment();
		}
		
		float distance = Math.abs(sortKeyDiff);
		LinkCost linkCost = new LinkCost(segment, from.getId(), to.getId(), distance);
		// A repeated label replaces the earlier cost.
		costs.put(label, linkCost);
	}
}
