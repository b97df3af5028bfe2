/*
 * Pairs a start node and an end node of a route; both are null until set, and the setters store
 * the given objects as they are.
 */
package com.lantelix.android.itsgood.model;

import java.io.Serializable;

/**
 * 一條路的開始結束節點
 */
public class RouteEndpoints implements Serializable {
	private SerializableRouteNode start;
	private SerializableRouteNode end;
	public SerializableRouteNode getStart() {
		return start;
	}
	public void setStart(SerializableRouteNode start) {
		this.start = start;
	}
	public SerializableRouteNode getEnd() {
		return end;
	}
	public void setEnd(SerializableRouteNode end) {
		this.end = end;
	}
}
