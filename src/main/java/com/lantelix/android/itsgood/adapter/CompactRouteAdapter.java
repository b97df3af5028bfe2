/*
 * Shows a route's steps in a list that can switch between every step and one row per road. When
 * there are more than two steps, the constructor builds the per-road list and a map from its rows
 * to full-list indexes, then shows the compact view. Tapping a row toggles the view, plays a
 * sound, vibrates, and scrolls so the matching row stays where the tapped one was. toggleCompact
 * swaps visibleList, and getCount, getEntry and getView all read whichever list it last chose. The
 * list view stays hidden until a posted task scrolls it to its last row.
 */
package com.lantelix.android.itsgood.adapter;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lantelix.android.itsgood.model.RoadDisplay;
import com.lantelix.android.itsgood.util.UiConstants;
import com.lantelix.android.route.RouteStep;
import com.lantelix.its.gis.mapdata.LinkPoint;
import com.lantelix.itsgood.MyApplication;
import com.lantelix.itsgood.R;

import java.util.ArrayList;

public class CompactRouteAdapter extends BaseAdapter {
    private final LayoutInflater inflater;

    /**
     * visibleList is always one of the other two lists, or a new empty list after clearList.
     */
    private ArrayList<RouteStep> fullList, compactList, visibleList;
    /**
     * indexMap.get(k) is the full-list index of the step that starts the k-th compact row, which
     * lets a tap move between the two lists in either direction.
     */
    private ArrayList<Integer> indexMap;
    /**
     * compact is true while the compact list is shown, because toggleCompact flips it only after
     * swapping. hasToggle is fixed at construction.
     */
    private boolean compact = false, hasToggle;
    private MyApplication app;
    private int layoutId, expandSoundId, collapseSoundId;
    private ListView listView;
    private View.OnClickListener eventClickListener;
    private TextView toggleLabel;
    private Vibrator vibrator;
    private SoundPool soundPool;

    // merges the steps of each road into one entry with summed time and averaged speed
    private void buildCompactList() {
        compactList = new ArrayList<>();
        indexMap = new ArrayList<>();
        int linkCount = 0, speedSum = 0, timeSum = 0;
        RouteStep ps;
        for (int i = 0; i < fullList.size(); i++) {
            RouteStep rs = fullList.get(i);
            if (rs.isFirst()) {
                // A compact row copies only the first-step flag, name and node of the step that
                // starts a road. Its link is attached later, once the next road begins.
                RouteStep rc = new RouteStep();
                rc.setFirst(rs.isFirst());
                rc.setName(rs.getName());
                rc.setNode(rs.getNode());
                compactList.add(rc);
                indexMap.add(i);
                if (i != 0) {
                    LinkPoint lp = new LinkPoint();
                    // The guard avoids dividing by zero when a road had no links. Example: speeds
                    // 3 and 5 give 4.
                    if (linkCount != 0) {
                        lp.setSpeed(speedSum / linkCount);
                    }
                    // With a zero total, setTravelTime is not called on the new LinkPoint.
                    if (timeSum > 0) {
                        lp.setTravelTime(timeSum);
                    }
                    // The new road's row has just been added, so size - 2 is the row of the road
                    // whose totals are now complete.
                    ps = compactList.get(compactList.size() - 2);
                    ps.setLink(lp);
                    // Totals reset before the current step's own link is added below, so a road's
                    // first step counts toward that road and not the one before it.
                    speedSum = linkCount = 0;
                    timeSum = 0;
                }
            }
            LinkPoint rl = rs.getLink();
            if (rl != null) {
                // Travel time falls back to its limit, and speed to the speed limit, when the value is not
                // positive. The last road's totals are never attached, and its row hides the speed
                // info.
                timeSum += rl.getTravelTime() > 0 ? rl.getTravelTime() : rl.getTravelTimeLimit();
                speedSum += rl.getSpeed() > 0 ? rl.getSpeed() : rl.getSpeedLimit();
                linkCount++;
            }
        }
    }

    public CompactRouteAdapter(MyApplication application, int layoutId, ArrayList<RouteStep> fullList, ListView parent, View.OnClickListener eventClickListener, TextView toggleLabel) {
        this.layoutId = layoutId;
        this.inflater = LayoutInflater.from(application);
        this.app = application;
        this.listView = parent;
        this.eventClickListener = eventClickListener;
        this.toggleLabel = toggleLabel;
        this.vibrator = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
        // Three or more steps enable toggling. With two or fewer, the full list is shown, no sound
        // pool is made and row taps do nothing. Example: 3 steps build the compact list and start
        // in the compact view.
        hasToggle = fullList.size() > 2;
        this.fullList = fullList;
        if (hasToggle) {
            buildCompactList();
            // Called once here, this switches from the full list to the compact list, since
            // compact starts false.
            toggleCompact();
            // The pool is made only when toggling is possible. The row click listener returns
            // early otherwise, so it never reaches a pool that was not made.
            soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
            collapseSoundId =  soundPool.load(application, R.raw.cam_collapse, 1);
            expandSoundId = soundPool.load(application, R.raw.cam_expand, 1);
        } else {
            toggleLabel.setText("(完整)");
            visibleList = this.fullList;
        }
        // The list stays hidden until the posted task runs later from the view's message queue and
        // scrolls to the last row, for example index 4 for five rows.
        parent.setVisibility(View.GONE);
        parent.post(new Runnable() {
            @Override
            public void run() {
                CompactRouteAdapter.this.listView.setSelection(visibleList.size() - 1);
                CompactRouteAdapter.this.listView.setVisibility(View.VISIBLE);
            }
        });
    }

    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!CompactRouteAdapter.this.hasToggle) {
                return;
            }
            CompactRowHolder holder = (CompactRowHolder) view.getTag();
            // i defaults to 0, so a tap with no matching road or an out-of-range position scrolls
            // to the top.
            int i = 0, sound;
            // When collapsing, picks the road that holds the tapped step: the last road whose
            // start index is at or before it. When expanding, jumps to the tapped road's first step.
            if (CompactRouteAdapter.this.visibleList != CompactRouteAdapter.this.compactList) {
                sound = CompactRouteAdapter.this.collapseSoundId;
                // Example: indexMap 0, 4, 9 and tapped step 6 stop the loop at i = 1, the road
                // that starts at step 4.
                for (i = indexMap.size() - 1; i > 0; i--) {
                    if (indexMap.get(i) <= holder.position) {
                        break;
                    }
                }
            } else {
                sound = CompactRouteAdapter.this.expandSoundId;
                if (holder.position < indexMap.size()) {
                    i = indexMap.get(holder.position);
                }
            }
            CompactRouteAdapter.this.soundPool.play(sound, 0.2f, 0.2f, 1, 0, 1);
            CompactRouteAdapter.this.vibrator.vibrate(20);
            CompactRouteAdapter.this.toggleCompact();
            // Passing the tapped row's top offset keeps the target row at the same height on
            // screen after the lists swap.
            CompactRouteAdapter.this.listView.setSelectionFromTop(i, view.getTop());
        }
    };

    /**
     * Swaps the shown list, sets the label for the list now shown and notifies the view, then
     * flips the flag. The label shown with the full list is the same one the constructor sets when
     * there is no toggle.
     */
    private void toggleCompact() {
        if (compact) {
            visibleList = fullList;
        } else {
            visibleList = compactList;
        }
        toggleLabel.setText(compact ? "(完整)" : "(精簡)");
        notifyDataSetChanged();
        compact = !compact;
    }

    public RouteStep getEntry(int p) {
        return visibleList.get(p);
    }

    /**
     * Replaces only the shown list with a new empty one. fullList and compactList stay as they
     * were, so a later toggle shows one of them again.
     */
    public void clearList() {
        visibleList = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return visibleList.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        CompactRowHolder holder;
        if (view == null) {
            view = inflater.inflate(layoutId, null);
            holder = new CompactRowHolder();
            holder.freeWayIcon = (TextView) view.findViewById(R.id.freeWayIcon);
            holder.nameView = (TextView) view.findViewById(R.id.icName);
            holder.milesView = (TextView) view.findViewById(R.id.roadMiles);
            holder.eventView = (TextView) view.findViewById(R.id.eventRight);
            holder.speedView = (TextView) view.findViewById(R.id.speedRight);
            holder.speedInfo = (LinearLayout) view.findViewById(R.id.speedInfo);
            holder.eventView.setOnClickListener(eventClickListener);
            // Listeners are attached only when a row view is first inflated, and recycled views
            // keep them.
            view.setOnClickListener(rowClickListener);
            view.setTag(holder);
        } else {
            holder = (CompactRowHolder) view.getTag();
        }
        // Stored on every bind because recycled views change rows, and the row click listener
        // reads it to find the tapped step.
        holder.position = position;
        RouteStep step = visibleList.get(position);
        LinkPoint link = step.getLink();
        String rn = step.getName();
        int di, icon = 0, status = app.getRoadStatus(rn), limit = 0;
        String name = step.getNode().getDescription();
        String time = "?", miles = UiConstants.speedFormat.format(step.getNode().getSortKey()) + "km";
        // Without a link, the row shows "?" for time and 0 for speed, and the speed icon uses the
        // lowest value.
        if (link != null) {
            limit = link.getSpeed();
            // Times under 30 seconds show 1 minute here, unlike the "<1" in RoadSectionAdapter. A
            // negative speed shows "?".
            if (limit >= 0) {
                di = link.getTravelTime();
                if (di > 0) {
                    di = (int) Math.round(di / 60.0);
                    if (di == 0) {
                        di = 1;
                    }
                    time = "" + di;
                }
            }
        }
        // Picks the first threshold for this road status that the speed reaches. If none does,
        // icon stays 0 and setBackgroundResource(0) clears the background.
        for (int i = 0; i < UiConstants.speedLimits[status].length; i++) {
            if (limit >= UiConstants.speedLimits[status][i]) {
                icon = UiConstants.speedIconsRight[i];
                break;
            }
        }
        // INVISIBLE keeps the badge's layout space on non-first rows, unlike GONE.
        if (!step.isFirst()) {
            holder.freeWayIcon.setVisibility(View.INVISIBLE);
        } else {
            holder.freeWayIcon.setVisibility(View.VISIBLE);
            holder.freeWayIcon.setText(RoadDisplay.labelForRoad(rn));
            holder.freeWayIcon.setBackgroundResource(RoadDisplay.iconForRoad(rn));
            holder.freeWayIcon.setTextColor(RoadDisplay.colorForRoad(rn));
        }
        holder.nameView.setText(name);
        holder.milesView.setText("" + miles);
        holder.eventView.setText("" + limit);
        holder.speedView.setText(time + "min");
        holder.speedView.setBackgroundResource(icon);
        // The tag carries the event to eventClickListener. Setting it to null stops a recycled
        // view from keeping another row's event.
        if (step.getEvent() != null) {
            holder.eventView.setBackgroundResource(R.drawable.event_right_on);
            holder.eventView.setTag(step.getEvent());
        } else {
            holder.eventView.setBackgroundResource(R.drawable.event_right_off);
            holder.eventView.setTag(null);
        }
        if (position == visibleList.size() - 1) {
            holder.speedInfo.setVisibility(View.GONE);
        } else {
            holder.speedInfo.setVisibility(View.VISIBLE);
        }
        return view;
    }

    class CompactRowHolder {
        int position;
        TextView freeWayIcon, nameView, milesView, eventView, speedView;
        LinearLayout speedInfo;
    }
}
