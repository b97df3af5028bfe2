package com.lantelix.android.itsgood.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;

/**
 * Scrollable strip holding one horizontal LinearLayout row, built from a SpinnerAdapter. It keeps
 * exactly one child selected and scrolls so that the selected child's neighbours stay in view.
 */
public class LibHorizontalScrollView extends HorizontalScrollView {
	/**
	 * horizontal row that holds one child view per adapter item
	 */
	private LinearLayout contentLayout;
	/**
	 * android XML namespace
	 */
    private static String androidNs = "http://schemas.android.com/apk/res/android";

    private int selection = -1;
    /**
     * position to click once the children are laid out
     */
    private int pendingSelection = -1;

    private SpinnerAdapter adapter;
    private OnItemChangeListener itemChangeListener;
	private AdapterView.OnItemClickListener itemClickListener;

	private View selectedView;

	private int spacing;
	/**
	 * childOffsets.get(i) is the x position where child i starts
	 */
	private ArrayList<Integer> childOffsets;
	
	private DelayedItemClick pendingClick;
	
	private Handler handler = new Handler();
	private long smoothScrollDelayMillis = 0;
	
	private Context context;
	
	public LibHorizontalScrollView(Context context) {
		super(context);
		this.context = context;
	}

	public LibHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		readSpacingAttribute(context, attrs);
	}

	public LibHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		readSpacingAttribute(context, attrs);
	}
	
	/**
	 * scroll view to default setting
	 * 1.set all the individual settings position
	 * 2.set their padding 
	 * 3.set default selection
	 */
	private void setupChildren() {
		// Posted so it runs after layout; before that getWidth() returns 0 and every offset would
		// collapse.
		contentLayout.post(new Runnable() {
			public void run() {
				// Holds childCount + 1 entries, starting at 0. Example: widths 100 and 80 with
				// spacing 10 give [0, 110, 190].
				childOffsets = new ArrayList<Integer>();
				childOffsets.add(0);
				for(int i = 0; i < contentLayout.getChildCount(); i++) {
					final View child = contentLayout.getChildAt(i);
					// The position is stored under this view's id as the tag key; scrollToView and
					// both click paths read it back.
					child.setTag(getId(), i);
					int offset = childOffsets.get(i);
					offset += child.getWidth();

					// Only children after the first get a left margin, so spacing falls between
					// children and not before the row.
					if (i != 0) {
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
						lp.setMargins(spacing, 0, 0, 0);
						child.setLayoutParams(lp);
					}
					// The next child starts after its own left margin.
					if (i + 1 < contentLayout.getChildCount()) offset += spacing;

					childOffsets.add(offset);

					child.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							setSelected(v);
							if(itemClickListener != null) { 
								if(smoothScrollDelayMillis > 0) {
									// Cancelling the earlier post means rapid taps deliver only
									// the last click, once the smooth scroll has had time to run.
									if(pendingClick != null) handler.removeCallbacks(pendingClick);
									pendingClick = new DelayedItemClick(v);
									handler.postDelayed(pendingClick, smoothScrollDelayMillis);
								} else {
									// The parent passed is null and the id is the child view's id,
									// so listeners must not rely on either.
									itemClickListener.onItemClick(null, v, (Integer)v.getTag(getId()), v.getId());
								}
							}
						}
					});
				}
				// With no stored selection, every setup selects the first child.
				if(selection != -1) setSelection(selection);
				else setSelection(0);
				// Replays a clickItem call made before the children existed.
				if(pendingSelection != -1) {
					clickItem(pendingSelection);
				}
			}
		});
    }
    
	/**
	 * Uses the text before the first "." as the number, so "10.0dip" gives 10 dip converted to
	 * pixels, and "10.0px" gives 10 pixels. Any parse failure, or text without ".", leaves spacing
	 * at 0.
	 */
	private void readSpacingAttribute(Context context, AttributeSet attrs) {
		String spacingStr = attrs.getAttributeValue(androidNs, "spacing");
		try {
			if(spacingStr != null) {
				boolean dip = spacingStr.indexOf("dip") != -1 || spacingStr.indexOf("dp") != -1;
				String numberStr = spacingStr.substring(0, spacingStr.indexOf("."));
				if(dip) {
					spacing = DensityUtil.dipToPx(context, Float.parseFloat(numberStr));
				} else  {
					spacing = Integer.parseInt(numberStr);
				}
			}
		} catch(Exception e) {}
    }
	
	
	/**
	 * The first child scrolls to 0 and the last scrolls to its own start. Other children keep one
	 * neighbour visible on each side: offset position+2 is where the child after the next starts.
	 */
	private void scrollToView(View v) {
		int start = getScrollX();
		int end = start + getWidth();
		// Children not yet tagged by setupChildren are ignored.
		if(v.getTag(getId()) == null) return;
		int position = (Integer)v.getTag(getId());
		if(position == 0) smoothScrollTo(0, 0);
		else if (position == contentLayout.getChildCount() - 1)
			smoothScrollTo(childOffsets.get(contentLayout.getChildCount() - 1), 0);
		else if(childOffsets.get(position - 1) < start || childOffsets.get(position + 2) > end) {
			int type = -1;
			// If both neighbours are cut off, the second test wins and the view scrolls right.
			if(start > childOffsets.get(position - 1)) type = 0;
			if(end < childOffsets.get(position + 2)) type = 1;
			switch (type) {
			case 0:
				smoothScrollTo(childOffsets.get(position - 1), 0);
				break;
			case 1:
				smoothScrollBy(childOffsets.get(position + 2) - end, 0);
				break;
			}
		}
	}
	/**
	 * set the selected item
	 *  1. if there are itemChangeListener的話  itemChangeListener.onSelectionChanged
	 * @param view
	 */
	private void setSelected(View view) {
		// The listener sees the old view (null on the first selection) before any selected flags
		// change.
		if(view == null) {
			return;
		}
		if(itemChangeListener != null) {
			itemChangeListener.onSelectionChanged(selectedView, view);
		}
		if(selectedView != null) {
			selectedView.setSelected(false);
		}
		view.setSelected(true);
		scrollToView(view);
		selectedView = view;
    }
	
	/**
	 * click the item at position
	 * @param position
	 */
	public void clickItem(int position) {
		// Kept so setupChildren clicks it once children exist. It is never reset, so every later
		// rebuild clicks it again. When children exist, position must be below the child count.
		pendingSelection = position;
		if(contentLayout != null && contentLayout.getChildCount() > 0) {
			contentLayout.getChildAt(position).performClick();
		}
	}
	/**
	 * get the adapter
	 */
	public SpinnerAdapter getAdapter() {
		return adapter;
	}

	/**
	 * get selected position
	 */
	public int getSelection() {
		return selection;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r,
			int b) {
		super.onLayout(changed, l, t, r, b);
		// A null childOffsets means setup has not run yet; afterwards only setAdapter triggers
		// setupChildren again.
		if(getChildCount() > 0 && childOffsets == null) {
			contentLayout = (LinearLayout) getChildAt(0);
			setupChildren();
		}
	}
	/**
	 * set adapter
	 * @param adapter
	 */
	public synchronized void setAdapter(SpinnerAdapter adapter) {
		this.adapter = adapter;
		// With no child yet, the new row is set up later by onLayout. Views are created with no
		// convertView and no parent.
		if(getChildCount() == 0) {
			LinearLayout l = new LinearLayout(context);
			l.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			l.setOrientation(LinearLayout.HORIZONTAL);
			for(int i = 0, count = adapter.getCount(); i < count; i++) {
				View view = adapter.getView(i, null, null);
				l.addView(view, i);
			}
			addView(l);
		} else if (contentLayout != null) {
			contentLayout.removeAllViews();
			for(int i = 0, count = adapter.getCount(); i < count; i++) {
				View view = adapter.getView(i, null, null);
				contentLayout.addView(view, i);

			}
			setupChildren();
		}
	}
	/**
	 * setOnItemChangeListener(OnItemChangeListener listener)
	 * is set the selected will change from what view to current view
	 * @param listener
	 */
	public void setOnItemChangeListener(OnItemChangeListener listener) {
		itemChangeListener = listener;
	}
	/**
	 * setOnItemClickListener(OnItemClickListener listener)
	 * set click listener
	 * @param listener
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
	}
	/**
	 * only set selection if contentLayout (linearlayout)
	 * childcount > 0 (means there are something in it)
	 * @param position
	 */
	public void setSelection(int position) {
		// Stored even with no children, so setupChildren can apply it later.
		selection = position;
		if (contentLayout != null && contentLayout.getChildCount() > 0) {
			setSelected(contentLayout.getChildAt(position));
		}
	}
	
	public void setSmoothScrollDelayMillis(int millis) {
		// Zero or less delivers item clicks immediately.
		smoothScrollDelayMillis  = millis;
	}


	public interface OnItemChangeListener {
		
		public void onSelectionChanged(View oldView, View newView);
		
	}
	
	/**
	 * Reads itemClickListener when it runs, not when it is posted.
	 */
	private class DelayedItemClick implements Runnable {
		private View v;
		DelayedItemClick(View v) {
			this.v = v;
		}
		public void run() {
			itemClickListener.onItemClick(null, v, (Integer)v.getTag(getId()), v.getId());
		}
	}
}
