package com.lantelix.android.itsgood.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantelix.android.itsgood.model.EventHolder;
import com.lantelix.its.gis.mapdata.MapLabel;
import com.lantelix.its.gis.mapdata.RecordTable;
import com.lantelix.itsgood.MyApplication;
import com.lantelix.itsgood.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Flattens a table of map labels grouped by category into a list of event rows, and marks the row
 * that matches the given EventHolder's event. The constructor starts with an empty list, so rows
 * appear only after loadEvents. Each loadEvents call rebuilds the list and the selection from
 * scratch and invalidates the view.
 */
public class EventListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * -1 means no row matches the current event.
     */
    private int layoutId, selectedIndex = -1;
    private EventHolder current;
    private ArrayList<EventItem> items;

    public EventListAdapter(MyApplication application, int layoutId, EventHolder current) {
        this.inflater = LayoutInflater.from(application);
        this.layoutId = layoutId;
        this.current = current;
        items = new ArrayList<>();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public EventItem getEvent(int position) {
        return items.get(position);
    }

    /**
     * Replaces the item list and the selection. A null or empty table leaves it empty.
     */
    public void loadEvents(RecordTable table) {
        items = new ArrayList<>();
        selectedIndex = -1;
        if (table == null) {
            notifyDataSetInvalidated();
            return;
        }
        LinkedHashMap lhm = table.getRecords();
        if (lhm.size() == 0) {
            notifyDataSetInvalidated();
            return;
        }
        // LinkedHashMap keeps insertion order, so rows follow the table's category order and then
        // each category's label array order.
        for (Object o : lhm.entrySet()) {
            Map.Entry me = (Map.Entry) o;
            String cat = (String) me.getKey();
            // Drops the key's last character to form the category. Example: a key "abc" gives
            // "ab".
            cat = cat.substring(0, cat.length() - 1);
            for (MapLabel label : (MapLabel[]) me.getValue()) {
                EventItem item = new EventItem(cat, label);
                items.add(item);
                // A row matches when both its name and its weight equal the current event's. If
                // several rows match, the last one stays selected.
                if (current != null) {
                    MapLabel rm = current.getEvent();
                    if (label.getName().equals(rm.getName()) && label.getWeight() == rm.getWeight()) {
                        selectedIndex = items.size() - 1;
                    }
                }
            }
        }
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getEvent(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        EventRowHolder holder;
        if (view == null) {
            view = inflater.inflate(layoutId, null);
            holder = new EventRowHolder();
            holder.titleView = (TextView) view.findViewById(R.id.evenTitle);
            view.setTag(holder);
        } else {
            holder = (EventRowHolder) view.getTag();
        }
        // The holder keeps the bound item, so code that reads the view's tag gets the event
        // without needing the position.
        holder.item = items.get(position);
        holder.titleView.setText(items.get(position).getName());
        return view;
    }

    public class EventRowHolder {
        public TextView titleView;
        public EventItem item;
    }
}
