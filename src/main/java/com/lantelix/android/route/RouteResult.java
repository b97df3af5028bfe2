/*
 * Carries the route list from findRoutes, the same list object that findRoutes sorts and trims
 * afterwards, plus a caller-set timestamp.
 */
package com.lantelix.android.route;

import java.util.ArrayList;

public class RouteResult {

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setRoutes(ArrayList<Route> routes) {
        this.routes = routes;
    }

    public ArrayList<Route> getRoutes() {
        return routes;
    }

    private long timestamp;
    private ArrayList<Route> routes;
}
