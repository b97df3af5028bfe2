package com.lantelix.android.itsgood.model;

import com.lantelix.its.gis.mapdata.MapLabel;

/**
 * 包裝一個MapLabel的容器
 */
public class RouteHolder {
	private MapLabel route;
	
	/**
	 * Keeps the reference as given; null is accepted and nothing is copied.
	 */
	public RouteHolder(MapLabel route) {
		this.route = route;
	}
	
	public MapLabel getRoute() {
		return route;
	}
}
