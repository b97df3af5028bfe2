/*
 * Finds routes between two nodes and adds live traffic data to them. searchRoutes asks the
 * RouteFinder for candidates. When the network is up, it fetches each road's RouteSection and
 * attaches matching link points and event labels to the steps. Every route then recomputes its
 * travel time. The routes are sorted by time, cut to at most three, and any route slower than 1.5
 * times the fastest is removed. Offline results reach the listener followed by a no-network error.
 */
package com.lantelix.android.itsgood.loader;

import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import com.lantelix.android.itsgood.model.AppState;
import com.lantelix.android.route.RouteFinder;
import com.lantelix.android.route.RouteResult;
import com.lantelix.android.route.Route;
import com.lantelix.android.route.RouteStep;
import com.lantelix.its.gis.RouteNode;
import com.lantelix.its.gis.mapdata.LinkPoint;
import com.lantelix.its.gis.mapdata.MapLabel;
import com.lantelix.its.gis.mapdata.RouteSection;
import com.lantelix.itsgood.MyApplication;

import java.util.ArrayList;

public class RouteSearchTask extends AsyncTask<RouteNode, Exception, RouteResult> {
	
	private View progressView;
	private MyApplication app;
	private ResultListener listener;
	/**
	 * Written on the background thread and read in deliverResult on the UI thread. It stays false
	 * when no route was found, because it is set only when routes exist.
	 */
	private boolean hasNetwork;

	public RouteSearchTask(LinearLayout progressView, MyApplication app, ResultListener listener) {
		this.progressView = progressView;
		this.app = app;
		this.listener = listener;
	}
	
	protected RouteResult searchRoutes(RouteNode... param) {
		// execute must be given the start node and then the end node.
		RouteNode start = param[0], end = param[1];
		RouteFinder finder = this.app.getRouteFinder();
        RouteResult result = finder.findRoutes(start, end, 
				   AppState.routeLimits);
        ArrayList<Route> routes = result.getRoutes();
        RouteResult uniqueResult = null;
        if (routes.size() == 0) {
        	// No route
        } else {
            LinkPoint[] lps = null;
            MapLabel[] labels = null;
        	this.hasNetwork = this.app.isNetworkAvailable();
        	for (Route route : routes) {
				ArrayList<RouteStep> segments = route.getSteps();
				if (!this.hasNetwork) { 
					route.setSteps(segments);
					route.computeTravelTime(segments);
					continue;
				}
        		String currentRoadId = null;
        		RouteSection rs = null;
            	for (int j = 0; j < segments.size(); j++) {
        			RouteStep seg = segments.get(j);
        			// A step counts as reverse when its node lies on the road's backward segment.
        			// Reverse steps read the section's alternate points and labels.
        			boolean reverse = app.getRoadDatabase().getRoad(seg.getName()).getBackwardSegment().getNodes().contains(seg.getNode());
        			// Road data is fetched only when the road id changes, so consecutive segments
        			// on the same road reuse rs, lps and labels. After a failed fetch rs is null,
        			// and those segments get no live data until the road changes.
        			if (!seg.getName().equals(currentRoadId)) {
						try {
							rs = app.getLiveDataSource().fetchRoadData(seg.getName());
							if (reverse) {
								lps = rs.getAltPoints();
                            } else {
                            	lps = rs.getPoints();
							}
							if (reverse) {
                            	labels = rs.getAltLabels();
                            } else {
                            	labels = rs.getLabels();
                            }
							result.setTimestamp(rs.getTimestamp());
						} catch (Exception e) {
							rs = null;
						}				
					}
        			currentRoadId = seg.getName();
        			if (rs != null) {
        				if (lps != null) {
            				RouteNode node = seg.getNode();
            				// match the first link point near the node's distance rounded to hundreds
            				for (int i = 0, len = lps.length; i < len; i++) {
            		 			LinkPoint lp = lps[i];
            		 			int marginLk = node.getMileageMeters() + 50;
            		 			marginLk /= 100;
            		 			// For a node at 1234 m, (1234 + 50) / 100 = 12, so the first link
            		 			// point with a node id from 3 through 21 is taken.
            		 			if (Math.abs(marginLk - lp.getNodeId()) < 10) {
            		 				seg.setLink(lp);
            		 				break;
   								}
							}
            			}
            			// The last step has no next node, so it never gets an event.
            			if (labels != null && j != segments.size() - 1) {
            				// get next node
            				RouteNode nextNode = segments.get(j + 1).getNode();
            				for (int i = 0, len = labels.length; i < len; i++) {
            		  			MapLabel p = labels[i];
            		  			if (reverse) {
            		  				// Each matching label overwrites the previous one, so the last
            		  				// match in array order wins.
            		  				if (p.getWeight() < nextNode.getSortKey())
            		  					seg.setEvent(p);
								} else {
									if (p.getWeight() > nextNode.getSortKey()) 
										seg.setEvent(p);
								}
							}
            			}
        			}
				}
            	route.setSteps(segments);
            	route.computeTravelTime(segments);
        	}
        	ArrayList<Route> sortedRoutes = finder.sortByTime(routes);
        	// 刪除大於三條路（含）
        	for (int i = sortedRoutes.size() - 1; i >= 3; i--) {
        		sortedRoutes.remove(i);
			}
        	// 刪除長度是最短路的 150% 以上的道路
        	int dt = (int) (sortedRoutes.get(0).getTravelTime() * 1.5f);
        	for (int i = 1; i < sortedRoutes.size(); i++) {
        		if (sortedRoutes.get(i).getTravelTime() > dt) {
        			sortedRoutes.remove(i);
        			// Removing an entry shifts later routes down, so i steps back to recheck the
        			// same index. Index 0, the fastest route, is never removed.
        			i--;
				}
			}
        	uniqueResult = result;
        }
		return uniqueResult;
	}
	
	protected void deliverResult(RouteResult result) {
		super.onPostExecute(result);
		this.progressView.setVisibility(View.GONE);
		if (!isCancelled()) {
			if (listener != null) {
				listener.onSuccess(result);
			}
			if (!this.hasNetwork) {
				if (result != null)
					this.deliverError(new Exception("沒有網路"));
			}
		}
	}
	
	protected void deliverError(Exception... e) {
		super.onProgressUpdate(e);
		this.progressView.setVisibility(View.GONE);
		if (!isCancelled()) {
			Exception exception = e[0];
			if (listener != null) {
				listener.onError(exception);
			}
		}
	}

	@Override
	protected RouteResult doInBackground(RouteNode... param) {
		return this.searchRoutes(param);
	}

	@Override
	protected void onPostExecute(RouteResult result) {
		this.deliverResult(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (!isCancelled()) {
			this.progressView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onProgressUpdate(Exception... values) {
		this.deliverError(values);
	}

	
}
