package com.lantelix.android.route;

import com.lantelix.its.gis.RouteSegment;
import com.lantelix.its.gis.mapdata.LinkPoint;

import java.util.ArrayList;

public class Route {

    private ArrayList<RouteStep> steps;
    private float cost;
    /**
     * Integer.MAX_VALUE until computeTravelTime runs.
     */
    private int travelTime = Integer.MAX_VALUE;
    protected ArrayList<RouteSegment> segments;

    public float getCost() {
        return cost;
    }

    public void setCost(float cost) {
        this.cost = cost;
    }

    protected void setSegments(ArrayList<RouteSegment> segments) {
        this.segments = segments;
    }

    public int getTravelTime() {
        return travelTime;
    }

    public void setSteps(ArrayList<RouteStep> steps) {
        this.steps = steps;
    }

    protected ArrayList<RouteSegment> getSegments() {
        return segments;
    }

    /**
     * Sums, per linked step, the travel time if non-negative, else the travel time limit if
     * non-negative, then subtracts the last value counted. Travel times 5, 3, 4 give 8.
     */
    public void computeTravelTime(ArrayList<RouteStep> steps) {

        int travelTime = 0;
        int offset = 0;

        for (RouteStep step : steps) {

            LinkPoint link = step.getLink();

            if (link != null) {

                if (link.getTravelTime() >= 0) {
                    travelTime += link.getTravelTime();
                    offset = link.getTravelTime();
                } else if (link.getTravelTimeLimit() >= 0) {
                    travelTime += link.getTravelTimeLimit();
                    offset = link.getTravelTimeLimit();
                }
            }
        }

        // the last link's value is not counted
        this.travelTime = travelTime - offset;
    }

    public ArrayList<RouteStep> getSteps() {
        return steps;
    }
}
