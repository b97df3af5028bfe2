/*
 * Records a segment's road id, mileage and index; mileage and index start at -1 to mark them
 * unset, and roadId starts null.
 */
package com.lantelix.android.itsgood.model;

public class TrafficSegment {
	private float mileage = -1;
	private int index = -1;
	private String roadId;
	
	public float getMileage() {
		return this.mileage;
	}
	
	public void setMileage(float mileage) {
		this.mileage = mileage;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public void setRoadId(String roadId) {
		this.roadId = roadId;
	}
	
	public int getIndex() {
		return this.index;
	}
	
	public String getRoadId() {
		return this.roadId;
	}
}
