/*
 * Holds one traversal between two route nodes: the road segment for that direction, the two
 * endpoint ids, and the distance taken as a sort-key difference.
 */
package com.lantelix.android.route.cache;

import com.lantelix.its.gis.RouteSegment;

public class LinkCost {
	private RouteSegment segment;
	private int fromNode, toNode;
	private float distance;
	
	public LinkCost(RouteSegment segment, int fromNode, int toNode, float distance) {
		this.segment = segment;
		this.fromNode = fromNode;
		this.toNode = toNode;
		this.distance = distance;
	}
	
	public RouteSegment getSegment() {
		return segment;
	}
	
	public int getFromNode() {
		return fromNode;
	}
	
	public int getToNode() {
		return toNode;
	}
	
	public float getDistance() {
		return distance;
	}
}
