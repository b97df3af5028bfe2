/*
 * Shows the sections of a road ahead of the current position, with travel time, speed and event
 * markers. applyRoadData attaches map links and event labels from a tile to matching sections.
 * refreshDistances then turns the links' travel times into running totals counted back from the
 * last section. getView reads the totals from nextPoint and the speed from prevPoint. The section
 * list is the caller's own list, so removals made by refreshDistances show there too.
 */
package com.lantelix.android.itsgood.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantelix.android.itsgood.model.RoadInfo;
import com.lantelix.android.itsgood.util.UiConstants;
import com.lantelix.its.gis.mapdata.LinkPoint;
import com.lantelix.its.gis.mapdata.MapLabel;
import com.lantelix.its.gis.mapdata.MapTile;
import com.lantelix.itsgood.MyApplication;
import com.lantelix.itsgood.R;

import java.util.ArrayList;

public class RoadSectionAdapter extends BaseAdapter {
    private final LayoutInflater inflater;

    private ArrayList<RoadSection> sections;
    private MyApplication application;
    private int layoutId;
    private View.OnClickListener clickListener;

    public RoadSectionAdapter(MyApplication application, int layoutId, View.OnClickListener clickListener, ArrayList<RoadSection> stations) {
        this.inflater = LayoutInflater.from(application);
        this.application = application;
        this.layoutId = layoutId;
        this.clickListener = clickListener;
        this.sections = stations;
    }

    /**
     * Copies only the travel time, so nextPoint becomes a separate object. refreshDistances can
     * overwrite its travel time while the shared prevPoint keeps the raw value.
     */
    private LinkPoint copyPoint(LinkPoint p) {
        LinkPoint np = new LinkPoint();
        np.setTravelTime(p.getTravelTime());
        return np;
    }

    /**
     * Returns the highest index whose station sort key is at or above sortKey, or at or below it
     * when the matched position is north or west, and -1 when none qualifies. Example: keys 30,
     * 20, 10 with sortKey 25 skip 10 and 20, then return index 0.
     */
    public int findIndexForValue(float sortKey) {
        RoadInfo pms = application.getMatchedPosition();
        if (!pms.isNorthOrWest()) {
            for (int i = sections.size() - 1; i >= 0; i--) {
                if (sortKey <= sections.get(i).getStation().getSortKey()) {
                    return i;
                }
            }
        }
        else {
            for (int i = sections.size() - 1; i >= 0; i--) {
                if (sortKey >= sections.get(i).getStation().getSortKey()) {
                    return i;
                }
            }
        }
        return -1;
    }

    public RoadSection getSection(int p) {
        return sections.get(p);
    }

    public void refreshDistances() {
        RoadInfo pm = application.getMatchedPosition();
        if (pm == null || sections.size() == 0) {
            return;
        }
        // drop the last section once the current position has passed it
        if (!pm.isNorthOrWest()) {
            // At most one section is removed per call, so passing several sections at once takes
            // several refreshes.
            if (pm.getMileage() > sections.get(sections.size() - 1).getStation().getSortKey()) {
                sections.remove(sections.size() - 1);
            }
        }
        else {
            if (pm.getMileage() < sections.get(sections.size() - 1).getStation().getSortKey()) {
                sections.remove(sections.size() - 1);
            }
        }
        if (sections.size() > 0) {
            // accumulate travel times from the last section backwards
            ArrayList<Integer> cl = new ArrayList<>();
            int l = 0;
            // This ratio applies only to the last section: its own travel time is scaled by it
            // before the running total starts.
            double sp = Math.abs((double) ((pm.getDistance() - pm.getMileage()) / pm.getTimeLimit()));
            // Running totals from the last section backwards, stopping at the first section
            // without a prevPoint. Example: travel times 100, 40, 60 with sp 0.5 give totals 50, 90,
            // 150.
            for (int i = sections.size() - 1; i >= 0; i--) {
                LinkPoint lp = sections.get(i).getPrevPoint();
                if (lp == null) {
                    break;
                }
                int t = lp.getTravelTime();
                if (i == sections.size() - 1) {
                    l += (int) (t * sp);
                } else {
                    l += t;
                }
                cl.add(l);
            }
            // cl.get(i) belongs to section size - 1 - i, so the totals are written back in the
            // order they were built. A section without a nextPoint ends the writes.
            for (int i = 0; i < cl.size(); i++) {
                LinkPoint lp = sections.get(sections.size() - 1 - i).getNextPoint();
                if (lp != null) {
                    lp.setTravelTime(cl.get(i));
                } else {
                    break;
                }
            }
        }
        // Notifies even when the only section was removed, so the list empties.
        notifyDataSetChanged();
    }

    public void applyRoadData(MapTile tile) {
        int idx = -1;
        LinkPoint[] links = tile.getLinks();
        if (links != null) {
            // Each section takes the link just before its first matching link. prevPoint is that
            // link and nextPoint is a copy, so both are set together. Example: mileageMeters 12350
            // gives 124, which matches node ids 115 to 133.
            for (int i = sections.size() - 1; i >= 0; i--) {
                RoadSection rs = sections.get(i);
                for (int l = 0; l < links.length; l++) {
                    // A link matches when (mileageMeters + 50) / 100 lies within 10 of its node id, and
                    // only the first match counts. A match at index 0 leaves the section unchanged
                    // because there is no preceding link.
                    if (Math.abs(((rs.getStation().getMileageMeters() + 50) / 100) - links[l].getNodeId()) < 10) {
                        if (l != 0) {
                            rs.setPrevPoint(links[l - 1]);
                            rs.setNextPoint(copyPoint(links[l - 1]));
                        }
                        break;
                    }
                }
            }
        }
        MapLabel[] labels = tile.getLabels();
        if (labels != null) {
            for (MapLabel label : labels) {
                // Each label goes to the section that findIndexForValue picks from its weight. A
                // later label for the same section replaces an earlier one, and a label with no
                // section is dropped. Events already set are never cleared here.
                idx = findIndexForValue(label.getWeight());
                if (idx != -1) {
                    RoadSection rs = sections.get(idx);
                    rs.setEvent(label);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public Object getItem(int position) {
        return getSection(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SectionRowHolder holder;
        if (view == null) {
            view = inflater.inflate(layoutId, null);
            holder = new SectionRowHolder();
            holder.icNameView = (TextView) view.findViewById(R.id.icName);
            holder.roadMilesView = (TextView) view.findViewById(R.id.roadMiles);
            holder.eventRightView = (TextView) view.findViewById(R.id.eventRight);
            holder.speedRightView = (TextView) view.findViewById(R.id.speedRight);
            holder.eventRightView.setOnClickListener(clickListener);
            view.setTag(holder);
        } else {
            holder = (SectionRowHolder) view.getTag();
        }
        RoadSection rs = sections.get(position);
        // The status comes from the section's label and selects which threshold row sets the speed
        // icon.
        int status = application.getRoadStatus(rs.getLabel()), di;
        String dist = UiConstants.speedFormat.format(rs.getStation().getSortKey()) + "km", time = "?";
        int level = 0, eventLevel = 0, icon = 0;
        // prevPoint is read only when nextPoint exists, which relies on applyRoadData setting both
        // together. Without them, the row shows "?" and 0.
        if (rs.getNextPoint() != null) {
            LinkPoint lp = rs.getNextPoint();
            di = lp.getTravelTime();
            if (di > 0) {
                // The travel time is shown as minutes after dividing by 60. Example: 150 gives 3, and 20
                // rounds to 0 and shows "<1".
                di = (int) Math.round(di / 60.0);
                if (di > 0) {
                    time = "" + di;
                } else {
                    time = "<1";
                }
            }
            lp = rs.getPrevPoint();
            eventLevel = level = lp.getSpeed();
        }
        // The first threshold the speed reaches picks the icon. If none does, icon stays 0 and the
        // background is cleared.
        for (int i = 0; i < UiConstants.speedLimits[status].length; i++) {
            if (level >= UiConstants.speedLimits[status][i]) {
                icon = UiConstants.speedIconsRight[i];
                break;
            }
        }
        holder.speedRightView.setText(time + "min");
        holder.speedRightView.setBackgroundResource(icon);
        holder.eventRightView.setText("" + eventLevel);

        holder.icNameView.setText(rs.getStation().getDescription());
        holder.roadMilesView.setText(dist);
        // The event, or null, is set as the view's tag for clickListener, so recycled rows never
        // keep another section's event.
        holder.eventRightView.setTag(rs.getEvent());
        if (rs.getEvent() != null) {
            holder.eventRightView.setBackgroundResource(R.drawable.event_right_on);
        } else {
            holder.eventRightView.setBackgroundResource(R.drawable.event_right_off);
        }
        return view;
    }

    class SectionRowHolder {
        TextView icNameView, roadMilesView, eventRightView, speedRightView;
    }
}
