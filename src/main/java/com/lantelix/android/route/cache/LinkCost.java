package com.lantelix.android.route.cache;

import com.lantelix.its.gis.RouteSegment;

public class LinkCost {
	private RouteSegment roadType;
	private int fromNode, toNode;
	private float distance;
	
	public LinkCost(RouteSegment roadType, int fromNode, int toNode, float distance) {
		this.roadType = roadType;
		this.fromNode = fromNode;
		this.toNode = toNode;
		this.distance = distance;
	}
	
	public RouteSegment getRoadType() {
		return roadType;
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
