/*
 * Runs a two-page travel-time screen. On page 1 the user picks start and end interchanges, from a
 * selector dialog, from the route history, or from AppState.pendingTravelTime when the screen
 * resumes. A search saves the pair to AppState.routeHistory, newest first and capped at 10, copies
 * it into lastStart/lastEnd, and switches to page 2. There updatePage starts a RouteSearchTask;
 * routeCallback reverses each route's steps, fills the path list and clicks its first row, which
 * fills the road list and travel time. pageMode decides which layout shows, and showPage sets it
 * before updatePage reads it.
 */
package com.lantelix.itsgood;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantelix.android.dotad.DotAdClickListener;
import com.lantelix.android.dotad.ui.DotAdScrollView;
import com.lantelix.android.itsgood.adapter.CompactRouteAdapter;
import com.lantelix.android.itsgood.adapter.DistanceListAdapter;
import com.lantelix.android.itsgood.loader.ResultListener;
import com.lantelix.android.itsgood.loader.RouteSearchTask;
import com.lantelix.android.itsgood.model.AppState;
import com.lantelix.android.itsgood.model.RoadDisplay;
import com.lantelix.android.itsgood.model.RouteEndpoints;
import com.lantelix.android.itsgood.model.EventHolder;
import com.lantelix.android.itsgood.model.SerializableRouteNode;
import com.lantelix.android.itsgood.util.TipManager;
import com.lantelix.android.itsgood.util.UiConstants;
import com.lantelix.android.itsgood.view.HistoryDialog;
import com.lantelix.android.itsgood.view.TravelTimeDialog;
import com.lantelix.android.route.Route;
import com.lantelix.android.route.RouteResult;
import com.lantelix.android.route.RouteStep;
import com.lantelix.its.gis.RouteNode;
import com.lantelix.its.gis.mapdata.MapLabel;

import java.util.ArrayList;
import java.util.Collections;

public class TravelTimeActivity extends Activity implements ActivityHost {

	/**
	 * 1 is the endpoint-selection page and 2 the route-results page; goBack steps from 2 to 1, and
	 * on 1 asks the app to confirm leaving.
	 */
	private int pageMode = 1;

    /**
     * The endpoints being edited on page 1; updateEndpointView tells them apart by reference, so
     * it must receive these exact objects.
     */
    private SerializableRouteNode startNode, endNode;
    /**
     * The endpoints the page-2 search actually uses; saveToHistory sets them, and the swap button
     * exchanges them without touching startNode/endNode.
     */
    private SerializableRouteNode lastStart, lastEnd;

    private DistanceListAdapter routeAdapter;
    private CompactRouteAdapter nodeAdapter;
	private AsyncTask<?, ?, ?> routeTask;

    private ArrayList<Route> routes;
    
    /**
     * The highlighted path-list row; cleared when a new result arrives so the automatic first-row
     * click is not taken as "no change".
     */
    private View selectedView;

    private HistoryDialog historyDialog;

    private MyApplication app;
	
	private LinearLayout page1Layout;
	private RelativeLayout page2Layout;
	private LinearLayout progressBar;
	private LinearLayout msgBar;
	
	private FrameLayout dotAdLayout;
	private DotAdScrollView dotAdView;
	private DotAdClickListener dotAdManager;

	private Button backButton;
	private Button logoButton;
	private TextView titleText;
	private TextView updateDateText;

	private LinearLayout startIcLayout;
	private LinearLayout endIcLayout;
	private LinearLayout startDefaultLayout;
	private LinearLayout endDefaultLayout;
	private LinearLayout startLayout;
	private LinearLayout endLayout;
	private Button historyButton;
	private Button searchButton;
	private Button updateButton;
	private Button nodeChangeButton;
	private TextView routeTitle;
	private TextView startFreeWayIconText;
	private TextView endFreeWayIconText;
	private TextView startIcNameText;
	private TextView endIcNameText;
	private TextView expandStateText;
	private TextView travelTimeText;
	private ListView pathList;	
	private ListView roadList;

    /**
     * True when the display is under 300 pixels wide; page 2 then keeps the ad strip hidden.
     */
    private boolean compactScreen = false;

	private TravelTimeDialog icSelectDialog;

    /** 處理更新及起迄交換事件 */
	private OnClickListener routeActionListener = new OnClickListener() {        

	    public void onClick(View v) {

	        // Taps are ignored while a search runs or a message shows, so a second search cannot
	        // start on top of the first.
	        if ((progressBar.getVisibility() == View.VISIBLE) || (msgBar.getVisibility() == View.VISIBLE)) {
	            return; 
	        }
	        
	        switch (v.getId()) { 
	            case R.id.update:
	                showPage(2);
	                break;
	                
	            case R.id.nodeChange:
	                // lastStart is copied before being overwritten, then the pair is exchanged and
	                // searched again in the opposite direction; history is not updated for the
	                // swap.
	                SerializableRouteNode t = SerializableRouteNode.copyOf(lastStart);
                    lastStart = lastEnd;
                    lastEnd = t;
                    showPage(2);
	                break;
	        }     
    	}
    };
        
	private OnClickListener mainClickListener = new OnClickListener() {

	    public void onClick(View v) {
	        
	        switch (v.getId()) {
				// The selector edits the node it is given; its done button comes back through the
				// R.id.done case below.
				case R.id.startIC:
					showIcSelector(startNode);
					break;
				case R.id.endIC:
					showIcSelector(endNode);
					break;

	            case R.id.search:
	                // Both endpoints need a location before a search; otherwise a message shows
	                // and the screen stays on page 1.
	                if ((startNode.getLocation() == null) || (endNode.getLocation() == null)) {
	                    app.showBriefMessage(msgBar, "尚未選擇起點與終點交流道!");
	                    break;
	                }
	                // Endpoints whose locations share an id are rejected as the same
	                // interchange.
	                if ( startNode.getLocation().getId() == endNode.getLocation().getId() ) {
	                    app.showBriefMessage(msgBar, "起點與終點交流道相同!");
	                    break;
	                }
	                app.getUsageAgent().incrementCounter(8);
	                // Must run before showPage(2): it sets lastStart/lastEnd, which updatePage
	                // reads for the search.
	                saveToHistory();
	                showPage(2);
	                TipManager.getInstance(app).showTip(TipManager.pathTipId);
	                break;

	            case R.id.history:
	                showHistory();
	        		break;

	            case R.id.logo:
	            	MainActivity.showDialog();
	            	break;
	                
	            case R.id.back:
	                goBack();
	                break;
	               
	            case R.id.done:
	            	// updateEndpointView only redraws a side when the tagged node is the same
	            	// object as startNode or endNode; any other node just clears both highlights.
	            	SerializableRouteNode node = (SerializableRouteNode)v.getTag(R.id.done);
	            	updateEndpointView(node);
	                break;
			}
		}
	};

    private OnItemClickListener historyItemListener = new OnItemClickListener() {
        
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            switch(parent.getId()){
	            case R.id.historyList:
		            app.getUsageAgent().incrementCounter(8);
	            	// The list position indexes AppState.routeHistory directly, so the history list
	            	// must show entries in the same order, most recent first.
	            	RouteEndpoints ep = AppState.routeHistory.get(position);
	            	// The entry's stored nodes become the current endpoints, so the identity
	            	// checks in updateEndpointView match them.
	            	startNode = ep.getStart();
	            	endNode = ep.getEnd();
	            	updateEndpointView(startNode);
	            	updateEndpointView(endNode);
	            	// Saving again moves this pair to the front of the history and sets
	            	// lastStart/lastEnd for the search.
	            	saveToHistory();
	            	showPage(2);
	            	break;
            }
        }
    };
	
    private ResultListener routeCallback = new ResultListener() {
        
        public void onError(Exception exc) { // AsyncTask發生錯誤訊息
            app.showBriefMessage(msgBar, exc.getMessage());
        }
        
        public void onSuccess(Object result) { // AsyncTask成功取得後回傳之結果
            
            // No path found: the front history entry, the most recently saved pair, is removed and
            // the user is asked to pick again.
            if (result == null) { // 沒有路徑
                if (AppState.routeHistory.size() > 0) {
                    AppState.routeHistory.removeFirst();
                }
                app.showBriefMessage(msgBar, "無法計算路徑!\n請重新選取起訖交流道");
            } else {
                RouteResult routeResult = (RouteResult)result;
                routes = routeResult.getRoutes();                
                // With no routes the lists stay as updatePage cleared them and no travel time is
                // shown.
                if (routes.size() == 0) return;
                
                // Every route's steps are reversed in place before any adapter sees them.
                for (Route r : routes) reverseRoute(r.getSteps());
                
                // Reset so the posted click below is not swallowed by the same-view check in
                // pathItemListener.
                selectedView = null;
                routeAdapter = new DistanceListAdapter(
                    app, R.layout.traveltime_page2_listitem_path, routes, pathItemListener);
                pathList.setAdapter(routeAdapter);
                
                pathList.setVisibility(View.VISIBLE);
                roadList.setVisibility(View.VISIBLE);

                // Posted so it runs after the list has created its rows; the first child of the
                // first row is clicked to show the first route, and any failure (no row yet, wrong
                // view type) is caught and printed.
                pathList.post(new Runnable() {
                    public void run() {
                        try {
                            LinearLayout pl = (LinearLayout)pathList.getChildAt(0);
                            pathItemListener.onClick(pl.getChildAt(0));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                
                // A timestamp of zero or less leaves the date text hidden, as updatePage set it.
                if (routeResult.getTimestamp() > 0) {
                    updateDateText.setVisibility(View.VISIBLE);
                    updateDateText.setText(app.formatTime(routeResult.getTimestamp()));
                }
            }
        }
    };

    /** 路徑清單事件 */
	private OnClickListener pathItemListener = new OnClickListener() {
	    
	    public void onClick(View v) {
	        
	        if (progressBar.getVisibility() == View.VISIBLE) return; // 路徑搜尋中
	        if (selectedView == v) return; // 項目沒有更動
	        
	        v.setSelected(true);
	        if (selectedView != null) {
	            selectedView.setSelected(false);
	        }
	        selectedView = v;
	        
	        // The row tag must be an Integer index into routes.
	        int pos = (Integer)v.getTag();
	        Route r = routes.get(pos);
 
            // The travel time is divided by 60 and rounded, so it is treated as seconds: 1530
            // gives 25.5, rounded to 26 minutes; anything rounding to 0 or less shows "?".
            int traveltime = (int)Math.round(r.getTravelTime()/60.0);
            String caption = (traveltime > 0) ? "" + traveltime : "?";
            travelTimeText.setText("約" + caption + "分鐘");
            travelTimeText.setVisibility(View.VISIBLE);
                        
            // A new adapter is built per selected route, holding that route's already reversed
            // steps.
            nodeAdapter = new CompactRouteAdapter(
                app, R.layout.traveltime_page2_listitem, r.getSteps(), roadList, trafficEventListener, expandStateText);
            roadList.setAdapter(nodeAdapter);
	    }
	};

	private OnClickListener trafficEventListener = new OnClickListener() {
		public void onClick(View v) {
			// Untagged rows ignore taps; a tagged row's MapLabel is stored in
			// AppState.currentEvent before switching to the traffic-event tab, which reads it.
			if ( v.getTag() != null ) {
				MapLabel event = (MapLabel)v.getTag();
				AppState.currentEvent = new EventHolder(event);
				MainActivity.selectTab("TrafficEventActivity");
			}
		}
	};

	
    /* ================ common details =================== */

    private void showIcSelector(SerializableRouteNode node) {
		// One dialog is created lazily and reused; it is shown before being bound to the node it
		// should edit.
		if (icSelectDialog == null) {
			icSelectDialog = new TravelTimeDialog(this, app, mainClickListener);
		}
		icSelectDialog.show();
		icSelectDialog.bindState(node);
    }

    private void updateEndpointView(SerializableRouteNode node) {
    	// Both highlights are cleared first, so only the side updated last stays selected.
    	startIcLayout.setSelected(false);
		endIcLayout.setSelected(false);
    	String road;
    	String desc;
    	// Reference comparison, not equals; the node must already have a location or the
    	// description lookup fails.
    	if ( node == startNode ) {
			startDefaultLayout.setVisibility(View.GONE);
			startLayout.setVisibility(View.VISIBLE);
			startIcLayout.setSelected(true);
			road = node.getName();
			int icon = RoadDisplay.iconForRoad(road);
			int color = RoadDisplay.colorForRoad(road);
			String text = RoadDisplay.labelForRoad(road);
			desc = node.getLocation().getDescription();
			startFreeWayIconText.setBackgroundResource(icon);
			startFreeWayIconText.setText(text);
			startFreeWayIconText.setTextColor(color);
			startFreeWayIconText.setVisibility(View.VISIBLE);
			startIcNameText.setText(desc);
    	} else if ( node == endNode ) {
			endDefaultLayout.setVisibility(View.GONE);
			endLayout.setVisibility(View.VISIBLE);
			endIcLayout.setSelected(true);
			road = node.getName();
			int icon = RoadDisplay.iconForRoad(road);
			int color = RoadDisplay.colorForRoad(road);
			String text = RoadDisplay.labelForRoad(road);
			desc = node.getLocation().getDescription();
			endFreeWayIconText.setBackgroundResource(icon);
			endFreeWayIconText.setText(text);
			endFreeWayIconText.setTextColor(color);
			endFreeWayIconText.setVisibility(View.VISIBLE);
			endIcNameText.setText(desc);
    	}

    }

    /**
     * Also used for history picks and pending endpoints, so every route shown on page 2 from page
     * 1 goes through here.
     */
    private void saveToHistory() { // 儲存歷史記錄
        lastStart = startNode;
        lastEnd = endNode;
        
    	RouteEndpoints ep = new RouteEndpoints();
    	ep.setStart(SerializableRouteNode.copyOf(startNode));
    	ep.setEnd(SerializableRouteNode.copyOf(endNode));
        
        int index = -1;
        // The key joins each endpoint's name and location description, start before the comma and
        // end after, so the same pair in reverse order counts as a different entry.
        String key = ep.getStart().getName()+ep.getStart().getLocation().getDescription() + ","
                   + ep.getEnd().getName()+ep.getEnd().getLocation().getDescription();

        // The whole list is scanned and the last match kept; at most one old copy is removed.
        for (int i = 0; i < AppState.routeHistory.size(); i++) {
            RouteEndpoints item = AppState.routeHistory.get(i);
            String locs = item.getStart().getName()+item.getStart().getLocation().getDescription() + ","
                        + item.getEnd().getName()+item.getEnd().getLocation().getDescription();
            if (locs.equals(key)) index = i;
        }
        if (index >= 0) AppState.routeHistory.remove(index);       
        
        // The new pair goes to the front; with 10 entries already saved the list reaches 11 and
        // the oldest is dropped back to 10.
        AppState.routeHistory.addFirst(ep);
        
        if (AppState.routeHistory.size() > 10) {
            AppState.routeHistory.removeLast();
        }
    }
    
    private void showHistory() { // 歷史紀錄列表

        // An empty history shows a message instead of an empty dialog.
        if (AppState.routeHistory.size() == 0) {
            app.showBriefMessage(msgBar, "無歷史紀錄!");
            return;
        }
		// A new dialog each time; the field keeps it so dismissDialogs can close it on pause.
		historyDialog = new HistoryDialog(this, app, historyItemListener);
		historyDialog.show();
    }
    
    private void goBack() { // 離開頁面

        // The running search is cancelled first so its callback does not fill the results of a
        // page being left.
        cancelRouteTask();

        progressBar.setVisibility(View.GONE);
        msgBar.setVisibility(View.GONE);

        switch (pageMode) {
        	case 1:
                app.confirmLeave(this);
        		break;
        	case 2:
        		// Only the layout is switched, not updatePage, so the endpoints chosen on page 1
        		// stay on screen.
        		setPageMode(1);
        		break;
        }
    }

    private void cancelRouteTask() {
        if (routeTask != null) {
            routeTask.cancel(true);
            routeTask = null;
        }
    }
    
    private void dismissDialogs() {
		if (icSelectDialog != null) icSelectDialog.dismiss();
		if (historyDialog != null) historyDialog.dismiss();
    }
    
    @Override
    public void refresh() {
        // Re-runs the resume logic, which picks up a pending AppState.pendingTravelTime.
        onResume();
    }

    /**
     * Order matters: updatePage reads pageMode, which setPageMode has just set.
     */
    public void showPage(int mode) {
        setPageMode(mode);
        updatePage();
    }

    /** 將路徑反向 */
    public void reverseRoute(ArrayList<RouteStep> steps) {
        // Walking down from the end, each step takes the link and event of the step before it,
        // before that one is overwritten. Steps A, B, C with links a, b, c become A(a), B(a),
        // C(b), then reverse to C(b), B(a), A(a).
        for (int i = steps.size()-1; i>0; i--) {
            RouteStep step1 = steps.get(i-1);
            RouteStep step2 = steps.get(i);
            step2.setLink(step1.getLink());
            step2.setEvent(step1.getEvent());
        }
        Collections.reverse(steps);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /* ================ page mode related =================== */
    
    /** 切換頁面 */
    public void setPageMode(int mode) {
        // Any progress or message bar is hidden whenever the page changes.
        progressBar.setVisibility(View.GONE);
        msgBar.setVisibility(View.GONE);
        pageMode = mode;
        
        switch (pageMode) {
        	case 1:
        		page1Layout.setVisibility(View.VISIBLE);
        		page2Layout.setVisibility(View.GONE);
        		backButton.setVisibility(View.GONE);
        		dotAdLayout.setVisibility(View.GONE);
        		break;
        	case 2:
        		page1Layout.setVisibility(View.GONE);
        		page2Layout.setVisibility(View.VISIBLE);
        		backButton.setVisibility(View.VISIBLE);
                if (!compactScreen)	dotAdLayout.setVisibility(View.VISIBLE);
                // Hidden until a path row is selected and its time filled in.
                travelTimeText.setVisibility(View.INVISIBLE);
        		break;
        }
    }

    public void initViews() {

    	dotAdView	 = (DotAdScrollView)findViewById(R.id.dotad);
    	dotAdManager = new DotAdClickListener(this, dotAdView, app.getDotAdManager(), 4000L, 0, 1, 2);
    	dotAdManager.setCategoryCounters(ItsGoodPanel.sharedCounters);

        dotAdLayout = (FrameLayout)findViewById(R.id.dotad_layout);
		dotAdLayout.setVisibility(View.GONE);
		
		titleText = (TextView)findViewById(R.id.title);
		titleText.setText(R.string.tab3_name);
		backButton = (Button)findViewById(R.id.back);
		logoButton = (Button)findViewById(R.id.logo);
		page1Layout = (LinearLayout)findViewById(R.id.page1);
		page2Layout = (RelativeLayout)findViewById(R.id.page2);
		progressBar = (LinearLayout)findViewById(R.id.progress_bar);
		msgBar  = (LinearLayout)findViewById(R.id.msg_bar);
		
		startIcLayout = (LinearLayout)page1Layout.findViewById(R.id.startIC);
		endIcLayout = (LinearLayout)page1Layout.findViewById(R.id.endIC);
		startDefaultLayout = (LinearLayout)page1Layout.findViewById(R.id.startDefault);
		endDefaultLayout = (LinearLayout)page1Layout.findViewById(R.id.endDefault);
		historyButton = (Button)page1Layout.findViewById(R.id.history);
		searchButton = (Button)page1Layout.findViewById(R.id.search);
		startLayout = (LinearLayout)page1Layout.findViewById(R.id.start);
		endLayout = (LinearLayout)page1Layout.findViewById(R.id.end);
		startFreeWayIconText = (TextView)page1Layout.findViewById(R.id.startFreeWayIcon);
		startIcNameText = (TextView)page1Layout.findViewById(R.id.startICName);
		endFreeWayIconText = (TextView)page1Layout.findViewById(R.id.endFreeWayIcon);		
		endIcNameText = (TextView)page1Layout.findViewById(R.id.endICName);		
		
		routeTitle = (TextView)page2Layout.findViewById(R.id.icTitle);
		roadList = (ListView)page2Layout.findViewById(R.id.roadlist);
		pathList = (ListView)page2Layout.findViewById(R.id.pathlist);
		travelTimeText = (TextView)page2Layout.findViewById(R.id.curTravelTime);
        updateButton = (Button)page2Layout.findViewById(R.id.update);
        nodeChangeButton = (Button)page2Layout.findViewById(R.id.nodeChange);		
		
        updateDateText = (TextView)findViewById(R.id.captionUpdateDate);
        
        expandStateText = (TextView)page2Layout.findViewById(R.id.icExpandState);
        
	}
	
	public void bindListeners() {
		backButton.setOnClickListener(mainClickListener);
		logoButton.setOnClickListener(mainClickListener);
		startIcLayout.setOnClickListener(mainClickListener);
		endIcLayout.setOnClickListener(mainClickListener);
		historyButton.setOnClickListener(mainClickListener);
		searchButton.setOnClickListener(mainClickListener);
        updateButton.setOnClickListener(routeActionListener);
        nodeChangeButton.setOnClickListener(routeActionListener);
	}
	
    public void updatePage() {
    	
    	// Hidden until a result with a positive timestamp arrives.
    	updateDateText.setVisibility(View.INVISIBLE);
    	
		switch (pageMode) {

			case 1:
				// Page 1 starts with fresh empty nodes and resets both sides to their default
				// layouts.
				startNode = new SerializableRouteNode(0); 
				endNode = new SerializableRouteNode(1);
				startLayout.setVisibility(View.GONE);
				endLayout.setVisibility(View.GONE);
				startDefaultLayout.setVisibility(View.VISIBLE);
				endDefaultLayout.setVisibility(View.VISIBLE);
				startIcLayout.setSelected(false);
				endIcLayout.setSelected(false);
				break;

			case 2:
				// goBack returns to page 1 and hides the message bar, so the message must be shown
				// after it.
				if (lastStart.getLocation().getId() == lastEnd.getLocation().getId()) {
			        goBack();
				    app.showBriefMessage(msgBar, "起點與終點交流道相同!");
				    break;
				}

		        // Old results are cleared before the new search so stale routes do not show while
		        // it runs.
		        if (routeAdapter != null) routeAdapter.clearItems();
		        if (nodeAdapter != null) nodeAdapter.clearList();
		        
                routeTitle.setText(lastStart.getLocation().getDescription() + "→" +  lastEnd.getLocation().getDescription());
                // The task is kept in routeTask so goBack and onPause can cancel it; locations are
                // passed start first.
                routeTask = new RouteSearchTask(progressBar, app, routeCallback).execute(lastStart.getLocation(), lastEnd.getLocation() );
                break;
		
		}
    }

    /* ================= common events ================== */

	@Override
    public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.traveltime);
        app = (MyApplication)getApplication();

        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        compactScreen = d.getWidth() < 300;
        
        initViews();
        bindListeners();
        // Registered here and unregistered in onDestroy so the two stay paired over the activity's
        // life.
        registerReceiver(dotAdReceiver, new IntentFilter("com.lantelix.android.dotad.DotAdAdaptor.broadcast"));
	}
	
    protected void onDestroy() {
    	unregisterReceiver(dotAdReceiver);
    	super.onDestroy();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back goes through goBack, so on page 2 it returns to page 1 instead of finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        	return true;
        }
		return super.onKeyDown(keyCode, event);
	}
    
    protected void onPause() {
        // Cancels the search and closes dialogs so neither outlives the paused screen.
        cancelRouteTask();
        dismissDialogs();    
        super.onPause();
    }
    
    protected void onResume() {
        
        progressBar.setVisibility(View.GONE);
        msgBar.setVisibility(View.GONE);
        
        app.startDayNightBackground(page2Layout);
        if (dotAdManager != null) {
            app.getDotAdManager().setListener(dotAdManager);
        }
        
        // Endpoints handed over from elsewhere are turned into nodes on this road and searched at
        // once.
        if (AppState.pendingTravelTime != null) { // 已指定起迄交流道

        	ArrayList<RoadDisplay> roads = app.getSelectableRoutes(UiConstants.limitedRoutes);
            String road = AppState.pendingTravelTime.getRoadName();
            int from = AppState.pendingTravelTime.getStartId();
            int to = AppState.pendingTravelTime.getEndId();
            // Cleared before use so a later resume or refresh does not repeat the search.
            AppState.pendingTravelTime = null;
            
            ArrayList<RouteNode> segments = app.getSegments(road, false);

            startNode = new SerializableRouteNode(0);
            startNode.setName(road);
            // The forward index is the road's position among the selectable roads; the reverse
            // index is the interchange's position in the road's segment list.
            startNode.setForwardIndex(app.indexOfRoute(road, roads));
            startNode.setReverseIndex(app.indexOfSegment(from, segments));
            // The location is the segment at the found index, so each id must exist among the
            // road's segments.
            startNode.setLocation(segments.get(startNode.getReverseIndex()));

            endNode = new SerializableRouteNode(1);
            endNode.setName(road);
            endNode.setForwardIndex(app.indexOfRoute(road, roads));
            endNode.setReverseIndex(app.indexOfSegment(to, segments));
            endNode.setLocation(segments.get(endNode.getReverseIndex()));
            
        	updateEndpointView(startNode);
        	updateEndpointView(endNode);

        	// Saved before showing page 2 so lastStart/lastEnd hold the new endpoints.
        	saveToHistory();
        	showPage(2);
        	
        } else { // 僅單純回到計算路徑頁面
        	app.getUsageAgent().incrementCounter(7);
        	// A plain return keeps the current state; only the first resume, with no nodes yet,
        	// builds the page.
        	if ( startNode == null ) {
        		showPage(pageMode);
        	}
        }

        super.onResume();
    }
    
    private BroadcastReceiver dotAdReceiver = new BroadcastReceiver() {
    	public void onReceive(Context context, Intent intent) {
            // Opens the road-cam app only when the broadcast names its package.
            if ("com.lantelix.android.dotad.DotAdAdaptor.broadcast".equals(intent.getAction())) {
            	String pkg = intent.getStringExtra("pkg");
            	if ("com.lantelix.android.roadcam".equals(pkg)) {
            		app.callRoadCamApp(TravelTimeActivity.this, null, 0.0F);
            	}
            }
    	}
    };
}
