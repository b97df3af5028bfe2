/*
 * Connects a scrolling ad view to its ad source and handles taps on its items. The constructor
 * binds the view to the provider at once, but subscribes to provider events only after startDelay,
 * and only if detach has not run by then. Provider events drive the view: onReady refreshes it and
 * enables clicks, onRotate advances it, and onMessagesChanged refreshes it. A tap finds its item
 * through the view's Integer tag, counts it, and dispatches by app info or URL scheme; other links
 * open in DotAdBrowserActivity with the counter ids given here.
 */
package com.lantelix.android.dotad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lantelix.android.dotad.ui.DotAdScrollView;
import com.lantelix.android.usage.UsageCounters;
import com.lantelix.android.usage.UsageTracker;

@SuppressLint("NewApi")
public class DotAdClickListener implements View.OnClickListener, DotAdClient.DotAdListener {
	private DotAdClient itemProvider;
	private DotAdScrollView scrollView;
	private Activity activity;
	/**
	 * False until the provider first reports ready, so taps before that are ignored.
	 */
	private boolean clickEnabled;
	/**
	 * Set by detach so that the delayed subscription does not subscribe again.
	 */
	private boolean detached;
	private UsageCounters categoryCounters;
	private int clickCounterId;
	
	private int stayingTimeCounterId; // for staying-time measurement
	private int aveLoadingTimeCounterId;

	public DotAdClickListener(Activity activity, DotAdScrollView scrollView,
			DotAdClient itemProvider, long startDelay,
			int clickCounterId, int stayingTimeCounterId,
			int aveLoadingTimeCounterId) {

		scrollView.bind(itemProvider, this);

		this.scrollView = scrollView;
		this.activity = activity;
		this.itemProvider = itemProvider;
		this.clickCounterId = clickCounterId;
		this.stayingTimeCounterId = stayingTimeCounterId;
		this.aveLoadingTimeCounterId = aveLoadingTimeCounterId;
		
		scrollView.postDelayed(new Runnable() { 
			public void run() {
				// start listening once the delay has passed, unless detached meanwhile
				if (!detached) {
					DotAdClickListener.this.itemProvider.setListener(DotAdClickListener.this);
				}
			}
		}, startDelay);
	}

	public void detach() {
		detached = true;
		itemProvider.setListener(null);
	}
	
	public void setCategoryCounters(UsageCounters categoryCounters) {
		this.categoryCounters = categoryCounters;
	}

	@Override
	public void onClick(View view) {
		if (!clickEnabled) return;

		// Each item view must carry its index as an Integer tag.
		int tag = ((Integer) view.getTag()).intValue();
		String urlStr = itemProvider.getLinkUrl(tag);
		if (urlStr == null) return;

		if (clickCounterId >= 0) {
			// count the click
			UsageTracker.incrementCounter(activity, clickCounterId);
		}

		AdMessage msg = itemProvider.getMessage(tag);
		AdMessage.AppInfo appInfo = msg.getApp();
		
		if(categoryCounters != null){
			categoryCounters.recordSample(msg.getCategoryId());
		}
		
		Intent intent = new Intent();
		// Items naming another app's package go out as a broadcast with the package and class name
		// instead of a link; an item naming this app falls through to the URL handling.
		if (appInfo != null && !activity.getPackageName().equals(appInfo.getPackageName())) {
			
			intent.setAction("com.lantelix.android.dotad.DotAdAdaptor.broadcast");
			intent.putExtra("pkg", appInfo.getPackageName());
			intent.putExtra("className", appInfo.getClassName());
			activity.sendBroadcast(intent);
			return;
		} else if (urlStr.startsWith("openbrowser:")) {
			// The prefix is removed and the rest is opened by whichever external app handles it.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr.replace("openbrowser:", "")));
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) { // no app opens the link
				e.printStackTrace();
			}
		} else if (urlStr.startsWith("mailto:") || urlStr.startsWith("tel:")
				|| urlStr.startsWith("vnd.youtube:")|| urlStr.startsWith("geo:")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			
			// Remaining links open in the in-app browser; counter ids below zero turn off its
			// timing.
			intent.setClass(activity, DotAdBrowserActivity.class);
			intent.putExtra("stayingTimeCounterId", stayingTimeCounterId);
			intent.putExtra("aveLoadingTimeCounterId", aveLoadingTimeCounterId);
			intent.putExtra("firstUrl", urlStr);
			intent.putExtra("title", itemProvider.getTitle(tag));
			activity.startActivity(intent);
		}
	}

	@Override
	public void onRotate() {
		scrollView.showNext();
	}
	@Override
	public void onReady() {
		scrollView.refresh();
		clickEnabled = true;
		
	}
	@Override
	public void onMessagesChanged() {
		scrollView.refresh();
		
	}
}
