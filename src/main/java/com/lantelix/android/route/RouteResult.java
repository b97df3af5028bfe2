package com.lantelix.android.route;

import java.util.ArrayList;

/**
 * Keeps the list it is given, so findRoutes' later sorting and trimming show here.
 */
public class RouteResult {

    public long getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }

    public void setRoutes(ArrayList<Route> routes) {
        this.routes = routes;
    }

    public ArrayList<Route> getRoutes() {
        return routes;
    }

    private long totalLength;
    private ArrayList<Route> routes;
}
