/*
 * Binds CameraItem entries, in the order of the given list, to rows of the given layout: the road
 * icon is styled from the item's route id and the name comes from its node. Views are recycled
 * through a ViewHolder kept as the row's tag, so the two findViewById lookups run once per
 * inflated row.
 */
package com.lantelix.android.itsgood.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantelix.android.itsgood.model.RoadDisplay;
import com.lantelix.itsgood.MyApplication;
import com.lantelix.itsgood.R;

import java.util.ArrayList;

/**
 * Lists the nearby camera nodes, nearest first: the road's icon and the node's name.
 */
public class InterchangeAdapter extends BaseAdapter {

	private int layoutResId;
	private final LayoutInflater inflater;
	private ArrayList<CameraItem> items;

	public InterchangeAdapter(MyApplication myapp, int layoutResId, ArrayList<CameraItem> items) {
		this.layoutResId = layoutResId;
		this.inflater = LayoutInflater.from(myapp);
		this.items = items;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(this.layoutResId, null);
			holder = new ViewHolder();
			holder.roadIcon = (TextView) convertView.findViewById(R.id.freeWayIcon);
			holder.nameText = (TextView) convertView.findViewById(R.id.icName);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		CameraItem item = this.items.get(position);
		String road = item.getRouteId();
		// 國道圖示, 文字與顏色都依道路名稱
		holder.roadIcon.setBackgroundResource(RoadDisplay.iconForRoad(road));
		holder.roadIcon.setText(RoadDisplay.labelForRoad(road));
		holder.roadIcon.setTextColor(RoadDisplay.colorForRoad(road));
		// Each item must have its node set, because its description is read without a check.
		holder.nameText.setText(item.getNode().getDescription());
		return convertView;
	}

	/**
	 * Holds the two text views of one inflated row; it is not static, so each holder also keeps a
	 * reference to its adapter.
	 */
	class ViewHolder {
		TextView roadIcon;
		TextView nameText;
	}
}
