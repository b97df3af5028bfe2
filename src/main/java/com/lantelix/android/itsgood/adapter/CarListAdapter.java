/*
 * Lists the stations of one road for a list view, marking the one nearest the current position
 * with a car icon and a separately highlighted row. The constructor loads the stations from the
 * application by road id and asks it once for the nearest index. setHighlighted changes only the
 * highlight and invalidates the list, so getView redraws every row with the new state.
 */
package com.lantelix.android.itsgood.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantelix.android.itsgood.model.RoadDisplay;
import com.lantelix.its.gis.RouteNode;
import com.lantelix.itsgood.MyApplication;
import com.lantelix.itsgood.R;

import java.util.ArrayList;

public class CarListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Filled once in the constructor and read directly by getCount and getView, so a caller that
     * replaces or edits it must notify the adapter before the list shows the change.
     */
    public ArrayList<RouteNode> stations;

    /**
     * Both indexes use -1 for no row. highlightedIndex starts there, and the constructor
     * overwrites selectedIndex with the nearest segment index.
     */
    private int layoutId, selectedIndex = -1, highlightedIndex = -1;

    public CarListAdapter(MyApplication application, int layoutId, RoadDisplay display) {
        this.layoutId = layoutId;
        this.inflater = LayoutInflater.from(application);
        this.stations = application.getSegments(display.getRoadId(), false);
        this.selectedIndex = application.indexOfNearestSegment(stations);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setHighlighted(int highlighted) {
        this.highlightedIndex = highlighted;
        notifyDataSetInvalidated();
    }

    public RouteNode getStation(int i) {
        return stations.get(i);
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Object getItem(int position) {
        return getStation(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        CarRowHolder holder;
        if (view == null) {
            view = inflater.inflate(layoutId, null);
            holder = new CarRowHolder();
            holder.nameView = (TextView) view.findViewById(R.id.icName);
            holder.carIcon = (ImageView) view.findViewById(R.id.car);
            view.setTag(holder);
        } else {
            holder = (CarRowHolder) view.getTag();
        }
        holder.nameView.setText(stations.get(position).getDescription());
        // Visibility is set on both branches because a recycled row view keeps the car icon state
        // of the row it showed before.
        if (position == selectedIndex) {
            holder.carIcon.setVisibility(View.VISIBLE);
        } else {
            holder.carIcon.setVisibility(View.GONE);
        }
        holder.nameView.setSelected(position == highlightedIndex);
        return view;
    }

    class CarRowHolder {
        TextView nameView;
        ImageView carIcon;
    }
}
