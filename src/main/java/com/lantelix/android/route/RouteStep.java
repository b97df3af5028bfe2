package com.lantelix.android.route;

import com.lantelix.its.gis.RouteNode;
import com.lantelix.its.gis.mapdata.LinkPoint;
import com.lantelix.its.gis.mapdata.MapLabel;

/**
 * One stop in a route's step list. RouteFinder.buildSteps fills node, name, first and oneWay; link
 * is read by Route.computeTravelTime, and a step whose link is null adds no time.
 */
public class RouteStep {

    private RouteNode node;
    private LinkPoint link;
    private MapLabel event;
    private boolean first;
    private boolean oneWay;
    private String name;

    public void setEvent(MapLabel event) {
        this.event = event;
    }

    public void setLink(LinkPoint link) {
        this.link = link;
    }

    public void setNode(RouteNode node) {
        this.node = node;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public boolean isFirst() {
        return first;
    }

    public void setOneWay(boolean oneWay) {
        this.oneWay = oneWay;
    }

    public boolean isOneWay() {
        return oneWay;
    }

    public RouteNode getNode() {
        return node;
    }

    public LinkPoint getLink() {
        return link;
    }

    public MapLabel getEvent() {
        return event;
    }

    public String getName() {
        return name;
    }
}
