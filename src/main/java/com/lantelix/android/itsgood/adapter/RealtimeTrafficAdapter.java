package com.lantelix.android.itsgood.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantelix.android.itsgood.model.RoadDisplay;
import com.lantelix.android.itsgood.util.UiConstants;
import com.lantelix.its.gis.RouteNode;
import com.lantelix.its.gis.mapdata.LinkPoint;
import com.lantelix.its.gis.mapdata.MapLabel;
import com.lantelix.its.gis.mapdata.RouteSection;
import com.lantelix.itsgood.MyApplication;
import com.lantelix.itsgood.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 即時路況: one row per node of the road. The left side shows the forward direction (mileage
 * rising), the right side the reverse, each with the live speed, the minutes and the event of the
 * stretch that starts at the node. A tapped row expands to show its camera buttons.
 */
public class RealtimeTrafficAdapter extends BaseAdapter {

	private int layoutResId, status, selectedPosition;
	private final LayoutInflater inflater;
	private ArrayList<CameraTag> rows;
	private View.OnClickListener clickListener;
	// per row: the live links and events of updateSection, and whether the row is expanded
	private LinkPoint[] leftLinks, rightLinks;
	private MapLabel[] leftEvents, rightEvents;
	private boolean[] expanded;

	public RealtimeTrafficAdapter(MyApplication myapp, int layoutResId, ArrayList<CameraTag> rows, RoadDisplay road, View.OnClickListener clickListener) {
		this.layoutResId = layoutResId;
		this.inflater = LayoutInflater.from(myapp);
		this.rows = rows;
		this.clickListener = clickListener;
		this.status = myapp.getRoadStatus(road.getRoadId());
		int n = rows.size();
		leftLinks = new LinkPoint[n];
		rightLinks = new LinkPoint[n];
		leftEvents = new MapLabel[n];
		rightEvents = new MapLabel[n];
		expanded = new boolean[n];
		// The row nearest the car, fixed at construction as in CarListAdapter; negative when the
		// position is unknown or far from the road.
		ArrayList<RouteNode> nodes = new ArrayList<RouteNode>();
		for (CameraTag t : rows) nodes.add(t.getNode());
		selectedPosition = myapp.indexOfNearestSegment(nodes);
	}

	private View.OnClickListener rowClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// 點一下展開或收起該列的攝影機按鈕
			int position = ((ViewHolder) view.getTag()).position;
			expanded[position] = !expanded[position];
			updateHeight();
		}
	};

	/**
	 * The link whose node id (mileage x10) lies within 10 of the node's, as in RoadSectionAdapter;
	 * the closest one wins. Null when none does.
	 */
	private LinkPoint findLink(LinkPoint[] links, RouteNode node) {
		LinkPoint found = null;
		if (links != null) {
			int key = (node.getMileageMeters() + 50) / 100, best = 10;
			for (LinkPoint lp : links) {
				int d = Math.abs(key - lp.getNodeId());
				if (d < best) {
					best = d;
					found = lp;
				}
			}
		}
		return found;
	}

	/**
	 * Each event goes to the row whose stretch holds it: going forward the last node at or before
	 * its mileage, in reverse the first node at or after it. A later event on a row replaces the
	 * earlier one.
	 */
	private void placeEvents(MapLabel[] labels, MapLabel[] events, boolean forward) {
		if (labels == null) return;
		for (MapLabel label : labels) {
			int idx = -1;
			float best = 0;
			for (int i = 0; i < rows.size(); i++) {
				float d = rows.get(i).getNode().getSortKey() - label.getWeight();
				if (forward) d = -d;
				if (d >= 0 && (idx == -1 || d < best)) {
					idx = i;
					best = d;
				}
			}
			if (idx != -1) events[idx] = label;
		}
	}

	public void updateSection(RouteSection section) {
		for (int i = 0; i < rows.size(); i++) {
			RouteNode node = rows.get(i).getNode();
			leftLinks[i] = findLink(section.getPoints(), node);
			rightLinks[i] = findLink(section.getAltPoints(), node);
		}
		Arrays.fill(leftEvents, null);
		Arrays.fill(rightEvents, null);
		placeEvents(section.getLabels(), leftEvents, true);
		placeEvents(section.getAltLabels(), rightEvents, false);
		notifyDataSetChanged();
	}

	/**
	 * The row whose node is nearest the given mileage in km, or -1 with no rows.
	 */
	public int positionForProgress(float km) {
		int position = -1;
		float best = 0;
		for (int i = 0; i < rows.size(); i++) {
			float d = Math.abs(rows.get(i).getNode().getSortKey() - km);
			if (position == -1 || d < best) {
				position = i;
				best = d;
			}
		}
		return position;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * collapseAll and expand only mark rows; updateHeight redraws them.
	 */
	public void collapseAll() {
		Arrays.fill(expanded, false);
	}

	public void expand(int position) {
		expanded[position] = true;
	}

	public void updateHeight() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.rows.size();
	}

	@Override
	public Object getItem(int position) {
		return this.rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Puts one direction's link and event on its two views. Without a link both show "?" and the
	 * gray icon.
	 */
	private void showDirection(TextView eventView, TextView speedView, LinkPoint link, MapLabel event, int[] icons) {
		String time = "?", speed = "?";
		int level = 0, di, icon = 0;
		if (link != null) {
			level = link.getSpeed();
			speed = "" + level;
			di = link.getTravelTime();
			if (di > 0) {
				// seconds to minutes: 150 gives 3, and under 30 shows "<1"
				di = (int) Math.round(di / 60.0);
				time = di > 0 ? "" + di : "<1";
			}
		}
		for (int i = 0; i < UiConstants.speedLimits[status].length; i++) {
			if (level >= UiConstants.speedLimits[status][i]) {
				icon = icons[i];
				break;
			}
		}
		speedView.setText(time + "min");
		speedView.setBackgroundResource(icon);
		eventView.setText(speed);
		// The tag is set on every bind, so a recycled row never keeps an old event.
		eventView.setTag(event);
		eventView.setBackgroundResource(event != null ? R.drawable.event_right_on : R.drawable.event_right_off);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(this.layoutResId, null);
			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.icName);
			holder.milesText = (TextView) convertView.findViewById(R.id.roadMiles);
			holder.eventLeft = (TextView) convertView.findViewById(R.id.eventLeft);
			holder.speedLeft = (TextView) convertView.findViewById(R.id.speedLeft);
			holder.eventRight = (TextView) convertView.findViewById(R.id.eventRight);
			holder.speedRight = (TextView) convertView.findViewById(R.id.speedRight);
			holder.camLayout = (LinearLayout) convertView.findViewById(R.id.camLayout);
			holder.camLeft = (Button) convertView.findViewById(R.id.camLeft);
			holder.camRight = (Button) convertView.findViewById(R.id.camRight);
			// The screen's listener tells the four apart by id and reads their tags.
			holder.eventLeft.setOnClickListener(clickListener);
			holder.eventRight.setOnClickListener(clickListener);
			holder.camLeft.setOnClickListener(clickListener);
			holder.camRight.setOnClickListener(clickListener);
			convertView.setOnClickListener(rowClickListener);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		holder.position = position;
		CameraTag tag = this.rows.get(position);
		RouteNode node = tag.getNode();
		holder.nameText.setText(node.getDescription());
		holder.milesText.setText(UiConstants.speedFormat.format(node.getSortKey()) + "km");
		showDirection(holder.eventLeft, holder.speedLeft, leftLinks[position], leftEvents[position], UiConstants.speedIconsLeft);
		showDirection(holder.eventRight, holder.speedRight, rightLinks[position], rightEvents[position], UiConstants.speedIconsRight);
		holder.camLeft.setTag(tag);
		holder.camRight.setTag(tag);
		holder.camLayout.setVisibility(expanded[position] ? View.VISIBLE : View.GONE);
		return convertView;
	}

	class ViewHolder {
		int position;
		TextView nameText, milesText, eventLeft, speedLeft, eventRight, speedRight;
		LinearLayout camLayout;
		Button camLeft, camRight;
	}
}
