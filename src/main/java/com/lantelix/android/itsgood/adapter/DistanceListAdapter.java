/*
 * Shows candidate routes as rows of distance and rounded travel minutes. Each row's clickable area
 * is tagged with its position, so the one shared click listener can tell which route was tapped.
 */
package com.lantelix.android.itsgood.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantelix.android.itsgood.util.UiConstants;
import com.lantelix.android.route.Route;
import com.lantelix.itsgood.MyApplication;
import com.lantelix.itsgood.R;

import java.util.ArrayList;

public class DistanceListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;

    private int layoutId;
    private View.OnClickListener clickListener;
    /**
     * Read on every bind. clearItems replaces the reference with a new list rather than emptying
     * the caller's list.
     */
    public ArrayList<Route> items;

    public DistanceListAdapter(MyApplication application, int layoutId, ArrayList<Route> items, View.OnClickListener clickListener) {
        this.layoutId = layoutId;
        this.inflater = LayoutInflater.from(application);
        this.items = items;
        this.clickListener = clickListener;
    }

    public void clearItems() {
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        DistanceRowHolder holder;
        if (view == null) {
            view = inflater.inflate(layoutId, null);
            holder = new DistanceRowHolder();
            holder.distanceView = (TextView) view.findViewById(R.id.distance);
            holder.timeView = (TextView) view.findViewById(R.id.time);
            holder.itemRow = (LinearLayout) view.findViewById(R.id.item);
            holder.itemRow.setOnClickListener(clickListener);
            // Only a row view inflated for position 0 starts selected. Rebinding a view to another
            // position leaves its selected state as it was.
            if (position == 0) {
                holder.itemRow.setSelected(true);
            }
            view.setTag(holder);
        } else {
            holder = (DistanceRowHolder) view.getTag();
        }
        // Reset on every bind because recycled row views move between positions.
        holder.itemRow.setTag(position);
        Route route = items.get(position);
        String dist = UiConstants.speedFormat.format(route.getCost());
        holder.distanceView.setText(dist);
        // Travel time is divided by 60 and rounded. Example: 90 gives 2, and 20 gives 0, which
        // shows "?" like any result that is not positive.
        int s = (int) Math.round(route.getTravelTime() / 60.0);
        String time = "?";
        if (s > 0) {
            time = "" + s;
        }
        holder.timeView.setText("約" + time);
        return view;
    }

    class DistanceRowHolder {
        TextView distanceView, timeView;
        LinearLayout itemRow;
    }
}
