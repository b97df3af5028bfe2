/*
 * Holds one named road point with its RouteNode, mileage and time limit, and derives three more
 * values once in the constructor; the getters only return stored values.
 */
package com.lantelix.android.itsgood.model;

import com.lantelix.its.gis.RouteNode;

public class RoadInfo {
	private String name;
	private RouteNode info;
	private float mileage;
	private float timeLimit;
	private float distance;
	private boolean northOrWest;
	private String baseId;

	/**
	 * 已知：路名、RouteNode、里程、時間限制
	 * 計算：distance、northOrWest、baseId
	 */
	public RoadInfo(String name, RouteNode info, float mileage, float timeLimit) {
		this.name = name;
		this.info = info;
		this.mileage = mileage;
		// distance is the node's sort key, not something computed from mileage.
		this.distance = info.getSortKey();
		// Direction and base id come from the name's last character: "F66W" gives northOrWest true
		// and baseId "F66", "N1S" gives false and "N1"; an empty name or a null info throws.
		this.northOrWest = name.endsWith("N") || name.endsWith("W");
		baseId = name.substring(0, name.length() - 1);
		this.timeLimit = timeLimit;
	}
	
	public boolean isNorthOrWest() {
		return this.northOrWest;
	}
	
	public String getName() {
		return this.name;
	}
	
	public float getMileage() {
		return this.mileage;
	}
	
	public float getDistance() {
		return this.distance;
	}
	
	public RouteNode getInfo() {
		return this.info;
	}
	
	public String getBaseId() {
		return this.baseId;
	}
	
	public float getTimeLimit() {
		return this.timeLimit;
	}
}
