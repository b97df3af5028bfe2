/*
 * Fills one list row per route endpoint pair. getView inflates the row layout only when no
 * recycled view is given, and keeps its five text views in a ViewHolder stored as the view's tag.
 * It then writes a 1-based index, then an icon, label and text colour for the start and end road
 * names, then each end's location description. The items list is held as given, so getCount,
 * getItem and getView always read its current contents.
 */
package com.lantelix.android.itsgood.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantelix.android.itsgood.model.RoadDisplay;
import com.lantelix.android.itsgood.model.RouteEndpoints;
import com.lantelix.android.itsgood.model.SerializableRouteNode;
import com.lantelix.itsgood.MyApplication;
import com.lantelix.itsgood.R;

import java.util.LinkedList;

public class RouteListAdapter extends BaseAdapter {

	private int layoutResId;
	private final LayoutInflater inflater;
	/**
	 * Public and stored without copying, so callers may edit or replace it. getItem and getView
	 * index it directly, so a position at or past its size throws.
	 */
	public LinkedList<RouteEndpoints> items;

	public RouteListAdapter(MyApplication myapp, int layoutResId, LinkedList<RouteEndpoints> items) {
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
		ViewHolder holder = null;
		if (convertView == null) {
			// On later calls the else branch reads the cached holder back through getTag, so
			// findViewById runs only once per inflated row.
			convertView = inflater.inflate(this.layoutResId, null);
			holder = new ViewHolder();
			holder.indexText = (TextView) convertView.findViewById(R.id.index);
			holder.fromIcon = (TextView) convertView.findViewById(R.id.fromFreeWayIcon);
			holder.fromName = (TextView) convertView.findViewById(R.id.fromName);
			holder.toIcon = (TextView) convertView.findViewById(R.id.toFreeWayIcon);
			holder.toName = (TextView) convertView.findViewById(R.id.toName);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		RouteEndpoints re = this.items.get(position);
		SerializableRouteNode s = re.getStart(), e = re.getEnd();
		String fr = s.getName(), to = e.getName();
		String sName = s.getLocation().getDescription();
		String eName = e.getLocation().getDescription();
		// Descriptions of four or more characters break after the second character, so "ABCDE"
		// shows as "AB" over "CDE". A three-character description stays on one line.
		String label1 = sName.length() >= 4 ? (sName.substring(0, 2) + "\n" + sName.substring(2)) : sName;
		String label2 = eName.length() >= 4 ? (eName.substring(0, 2) + "\n" + eName.substring(2)) : eName;
		// Positions start at 0, so the first row reads "1.".
		holder.indexText.setText((position + 1) + ".");
		holder.fromIcon.setBackgroundResource(RoadDisplay.iconForRoad(fr));
		holder.fromIcon.setText(RoadDisplay.labelForRoad(fr));
		holder.fromIcon.setTextColor(RoadDisplay.colorForRoad(fr));
		holder.fromName.setText(label1);
		holder.toIcon.setBackgroundResource(RoadDisplay.iconForRoad(to));
		holder.toIcon.setText(RoadDisplay.labelForRoad(to));
		holder.toIcon.setTextColor(RoadDisplay.colorForRoad(to));
		holder.toName.setText(label2);
		return convertView;
	}
	
	class ViewHolder {
		
		TextView indexText;
		TextView fromIcon;
		TextView fromName;
		TextView toIcon;
		TextView toName;
	}

}
