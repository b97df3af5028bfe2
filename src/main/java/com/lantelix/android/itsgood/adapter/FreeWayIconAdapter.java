/*
 * Supplies one icon view per RoadDisplay in the list it is given, and also serves as the strip's
 * selection listener by registering itself on the scroll view in the constructor. getView fills
 * each icon from its RoadDisplay. onSelectionChanged moves the frame colour from the old view to
 * the new one, so the frame follows the selection.
 */
package com.lantelix.android.itsgood.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantelix.android.itsgood.model.RoadDisplay;
import com.lantelix.android.itsgood.view.LibHorizontalScrollView;
import com.lantelix.itsgood.MyApplication;
import com.lantelix.itsgood.R;

import java.util.ArrayList;

/**
 * The road icons of a LibHorizontalScrollView strip. getItem returns the RoadDisplay; the selected
 * icon gets a coloured frame.
 */
public class FreeWayIconAdapter extends BaseAdapter implements LibHorizontalScrollView.OnItemChangeListener {

	/**
	 * Frame colour for the selected icon; an icon that loses the selection goes back to
	 * transparent.
	 */
	private static final int SELECTED_FRAME = Color.rgb(0xD8, 0x43, 0x15);

	private int layoutResId;
	private final LayoutInflater inflater;
	private ArrayList<RoadDisplay> roads;

	public FreeWayIconAdapter(MyApplication myapp, int layoutResId, ArrayList<RoadDisplay> roads, LibHorizontalScrollView scrollView) {
		this.layoutResId = layoutResId;
		this.inflater = LayoutInflater.from(myapp);
		this.roads = roads;
		// the strip reports each change of selection here
		scrollView.setOnItemChangeListener(this);
	}

	@Override
	public int getCount() {
		return this.roads.size();
	}

	@Override
	public Object getItem(int position) {
		return this.roads.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent; recycled views are reused as they come, with no holder
			// cached.
			convertView = inflater.inflate(this.layoutResId, null);
		}
		RoadDisplay road = this.roads.get(position);
		TextView icon = (TextView) convertView.findViewById(R.id.freeWayIcon);
		icon.setBackgroundResource(road.getIconRes());
		icon.setText(road.getLabel());
		// The text colour is chosen by the road id rather than read from the RoadDisplay itself.
		icon.setTextColor(RoadDisplay.colorForRoad(road.getRoadId()));
		return convertView;
	}

	public void onSelectionChanged(View oldView, View newView) {
		// oldView is null on the first selection
		if (oldView != null) {
			oldView.setBackgroundColor(Color.TRANSPARENT);
		}
		newView.setBackgroundColor(SELECTED_FRAME);
	}
}
