package com.lantelix.android.itsgood.adapter;

import com.lantelix.its.gis.RouteNode;
import com.lantelix.its.gis.mapdata.LinkPoint;
import com.lantelix.its.gis.mapdata.MapLabel;

/**
 * One row of the road list. prevPoint is the map link itself, and nextPoint is its copy whose
 * travel time holds the accumulated time.
 */
public class RoadSection {
    private RouteNode station;
    private LinkPoint prevPoint, nextPoint;
    private String label;

    private MapLabel event;

    public String getLabel() {
        return label;
    }

    public void setEvent(MapLabel event) {
        this.event = event;
    }

    public void setPrevPoint(LinkPoint prevPoint) {
        this.prevPoint = prevPoint;
    }

    public void setStation(RouteNode station) {
        this.station = station;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public RouteNode getStation() {
        return station;
    }

    public void setNextPoint(LinkPoint nextPoint) {
        this.nextPoint = nextPoint;
    }

    public LinkPoint getPrevPoint() {
        return prevPoint;
    }

    public LinkPoint getNextPoint() {
        return nextPoint;
    }

    public MapLabel getEvent() {
        return event;
    }
}
