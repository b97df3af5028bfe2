/*
 * Wraps one MapLabel, given at construction, with a getter and no setter.
 */
package com.lantelix.android.itsgood.model;

import com.lantelix.its.gis.mapdata.MapLabel;

/**
 * 包裝一個MapLabel的容器
 */
public class EventHolder {
	private MapLabel event;
	
	public EventHolder(MapLabel event) {
		this.event = event;
	}
	
	public MapLabel getEvent() {
		return event;
	}
}
