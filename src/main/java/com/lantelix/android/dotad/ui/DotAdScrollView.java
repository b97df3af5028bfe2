package com.lantelix.android.dotad.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lantelix.android.dotad.DotAdClient;

/**
 * The ad strip: one thumbnail per ad of the bound client, side by side. Each thumbnail is tagged
 * with its ad index as an Integer and handed to the bound click listener.
 */
public class DotAdScrollView extends HorizontalScrollView {

	private LinearLayout row;
	private DotAdClient client;
	private View.OnClickListener clickListener;

	public DotAdScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void bind(DotAdClient client, View.OnClickListener clickListener) {
		this.client = client;
		this.clickListener = clickListener;
	}

	/**
	 * Rebuilds the strip from the client's current ads; a thumbnail not yet cached shows empty.
	 */
	public void refresh() {
		row.removeAllViews();
		if (client == null) return;
		for (int i = 0; i < client.getMessageCount(); i++) {
			ImageView image = new ImageView(getContext());
			image.setAdjustViewBounds(true);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			String path = client.getThumbnailPath(i);
			if (path != null) {
				image.setImageBitmap(BitmapFactory.decodeFile(path));
			}
			image.setTag(Integer.valueOf(i));
			image.setOnClickListener(clickListener);
			row.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * The client's rotation: brings the next ad to the strip's left edge, and the first again once
	 * the last ones are all in view.
	 */
	public void showNext() {
		int x = 0;
		if (getScrollX() + getWidth() < row.getWidth()) {
			for (int i = 0; i < row.getChildCount() && x <= getScrollX(); i++)
				x = row.getChildAt(i).getLeft();
		}
		scrollTo(x > getScrollX() ? x : 0, 0);
	}
}
