package com.lantelix.android.itsgood.adapter;

import com.lantelix.its.gis.RouteNode;

/**
 * One row of the live traffic list: the road and the node. The camera buttons carry it as their
 * tag, so a click knows which road and mileage to show.
 */
public class CameraTag {

	private String roadId;
	private RouteNode node;

	public String getRoadId() {
		return roadId;
	}

	public void setRoadId(String roadId) {
		this.roadId = roadId;
	}

	public RouteNode getNode() {
		return node;
	}

	public void setNode(RouteNode node) {
		this.node = node;
	}
}
