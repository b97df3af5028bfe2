package com.lantelix.android.itsgood.adapter;

import com.lantelix.its.gis.RouteNode;

/**
 * 附近的攝影機: a camera node, its road and its index in the road's backward node list.
 */
public class CameraItem {

	private int index;
	private String routeId;
	private RouteNode node;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getRouteId() {
		return routeId;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	public RouteNode getNode() {
		return node;
	}

	public void setNode(RouteNode node) {
		this.node = node;
	}
}
