package com.lantelix.android.itsgood.adapter;

import com.lantelix.android.itsgood.livedata.AllLiveEventDataHtml;
import com.lantelix.its.gis.mapdata.MapLabel;

/**
 * Holds one event row: the category passed in, plus the name and weight of a map label, with the
 * weight returned by getDistance.
 */
public class EventItem {
    private AllLiveEventDataHtml.EventLiveData liveData;
    private String category, name;
    private float distance;

    public EventItem(String category, MapLabel label) {
        this.category = category;
        this.distance = label.getWeight();
        this.name = label.getName();
    }

    public float getDistance() {
        return distance;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public AllLiveEventDataHtml.EventLiveData getLiveData() {
        return liveData;
    }
}
