package com.lantelix.android.itsgood.model;

public class TrafficSegment {
	/**
	 * -1 means the value has not been set; callers should check for it before use.
	 */
	private float speed = -1;
	private int travelTime = -1;
	private String roadId;
	
	public float getSpeed() {
		return this.speed;
	}
	
	public void setSpeed(float speed) {
		this.speed = speed;
	}
	
	public void setTravelTime(int time) {
		this.travelTime = time;
	}
	
	public void setRoadId(String roadId) {
		this.roadId = roadId;
	}
	
	public int getTravelTime() {
		return this.travelTime;
	}
	
	public String getRoadId() {
		return this.roadId;
	}
}
