/*
 * Adapts a list of EventLiveData to a list view: each row shows location, date and time, type and
 * description. Rows are recycled through a ViewHolder kept in the view tag, and updateListItems
 * swaps in a new list and invalidates the view.
 */
package com.lantelix.android.itsgood.livedata;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantelix.android.itsgood.livedata.AllLiveEventDataHtml.EventLiveData;
import com.lantelix.itsgood.MyApplication;
import com.lantelix.itsgood.R;

import java.util.ArrayList;

public class LiveEventDataHtmlAdapter extends BaseAdapter {
    
    public class ViewHolder
    {
    	public TextView eventLocation, eventDescript, eventType, eventDate, eventLine;
    }
    
    private final LayoutInflater mInflater;
    private ArrayList<EventLiveData> list;
    private int textViewResourceId;

    /**
     * Keeps the given list itself instead of copying it, so later changes to that list show up on
     * the next redraw.
     */
    public LiveEventDataHtmlAdapter(MyApplication mContext, int textViewResourceId, ArrayList<EventLiveData> list) {
    	this.mInflater = LayoutInflater.from(mContext);
    	this.textViewResourceId = textViewResourceId;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
	public EventLiveData getItem(int pos) {
        return list.get(pos);
    }

    @Override
	public long getItemId(int pos) {
        return pos;
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder               holder;
        if (convertView == null)
        {
            // Only a newly inflated row looks up its TextViews; recycled rows reuse the holder
            // stored in their tag.
            convertView = mInflater.inflate(textViewResourceId, null);

            holder = new ViewHolder();
            holder.eventLine = (TextView)convertView.findViewById(R.id.eventLine);
            holder.eventLocation = (TextView)convertView.findViewById(R.id.eventLocation);
            holder.eventDate = (TextView)convertView.findViewById(R.id.eventDate);
            holder.eventType = (TextView)convertView.findViewById(R.id.eventType);
            holder.eventDescript = (TextView)convertView.findViewById(R.id.eventDescript);
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder)convertView.getTag();
        
        EventLiveData item = list.get(position);
        
        holder.eventLocation.setText(item.getLocation());
        holder.eventDate.setText(item.getDate()+" "+item.getTime());
        holder.eventType.setText(item.getType());
        holder.eventDescript.setText(item.getDescript());
        // The separator is hidden on the first row, so lines appear only between events.
        holder.eventLine.setVisibility(position==0?View.GONE:View.VISIBLE);
        return convertView;
    }
    
    /**
     * A null list becomes an empty one, so getCount() can go on calling size().
     */
    public void updateListItems(ArrayList<EventLiveData> alist){
    	if(alist==null)
    		alist = new ArrayList<EventLiveData>();
    	this.list = alist;
    	this.notifyDataSetInvalidated();
    }
    
}
