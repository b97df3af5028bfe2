/*
 * Shows live traffic events on three pages that share one screen: a main list loaded by a
 * background task, a detail page that steps through that list one event at a time, and an area
 * page that groups events under four area tabs. The `state` field records which page is current;
 * `applyState` only changes which views are visible, while `switchState` also runs `loadContent`
 * for the new state. The load callback either keeps the list, which was filled through the list
 * view handed to the task, or stores the area data and moves to the area page. Static fields on
 * `AppState` carry a handed-over event, the selected area tab and a chosen road segment between
 * this and other tabs.
 */
package com.lantelix.itsgood;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantelix.android.dotad.DotAdClickListener;
import com.lantelix.android.dotad.ui.DotAdScrollView;
import com.lantelix.android.itsgood.adapter.EventItem;
import com.lantelix.android.itsgood.adapter.EventListAdapter;
import com.lantelix.android.itsgood.loader.LiveEventTask;
import com.lantelix.android.itsgood.loader.ResultListener;
import com.lantelix.android.itsgood.model.AppState;
import com.lantelix.android.itsgood.model.RoadDisplay;
import com.lantelix.android.itsgood.model.TrafficSegment;
import com.lantelix.android.itsgood.livedata.AllLiveEventDataHtml;
import com.lantelix.android.itsgood.livedata.LiveEventDataHtmlAdapter;
import com.lantelix.its.gis.mapdata.RecordTable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements `ActivityHost`, which is served by `refresh` and `getActivity` below.
 */
public class TrafficEventActivity extends Activity implements ActivityHost {
    private MyApplication app;

    private RelativeLayout mainPage;
    private LinearLayout detailPage;
    private LinearLayout areaPage;
    private LinearLayout progressBar;
    private LinearLayout msgBar;
    private DotAdScrollView adScroll;

    private Button backButton;
    private Button logoButton;
    private TextView titleView;
    private Button updateButton;

    private ListView eventList;
    private TextView freeWayIcon;
    private Button trafficButton;
    private Button prevEventButton;
    private Button nextEventButton;
    private WebView eventTextView;

    /**
     * Position in `eventList` shown on the detail page; reset to 0 by each main-list load and each
     * area click, and moved by one by the prev/next buttons.
     */
    private int selectedIndex;

    private TextView selectedAreaView;
    private TextView northView;
    private TextView centerView;
    private TextView southView;
    private TextView eastView;
    private ListView areaEventList;

    /**
     * The running load task, kept so `cancelLoad` can stop it on back and on pause.
     */
    private AsyncTask<?, ?, ?> loadTask;
    private DotAdClickListener adManager;

    /*
     * 1: Main page
     * 2: Event detail page
     * 88: 北中南東
     */
    int state = 1;
    /**
     * Declared as a final int with a constant initializer so it can serve as a case label in the
     * switches below.
     */
    final int pbsState = 88;

    /**
     * Area data from the last `AllLiveEventDataHtml` result, keyed by `mapKeys` entries 0 to 3 for
     * the north, center, south and east tabs; set to null by the update button so a fresh load is
     * needed.
     */
    private HashMap<String, ArrayList<AllLiveEventDataHtml.EventLiveData>> eventsByArea;
    private TextView updateDateView;
    /**
     * Passed to the web view as its default font size in `initViews`.
     */
    private int fontSize = 20;
    private String fontColor = "#ffffff";

    /**
     * Sets prev/next visibility from the position, then renders the item at that position as HTML;
     * with 3 items, position 0 hides prev, 2 hides next and 1 shows both. An item with no category
     * shows its live data text and hides the road icon and traffic button; one with a category
     * shows its name with the icon, label and color that `RoadDisplay` picks for that road. Any
     * exception is logged and leaves the page as it was.
     */
    private void showEvent(int position) {
        try {
            if (eventList.getAdapter().getCount() > 1) { // multiple event
// Control the visibility of prev/next button
                prevEventButton.setVisibility(View.VISIBLE);
                nextEventButton.setVisibility(View.VISIBLE);
                if (position == 0) { // first
                    prevEventButton.setVisibility(View.INVISIBLE);
                } else if (position == eventList.getAdapter().getCount() - 1) { // last
                    nextEventButton.setVisibility(View.INVISIBLE);
                }
            } else { // no event or one event
                prevEventButton.setVisibility(View.INVISIBLE);
                nextEventButton.setVisibility(View.INVISIBLE);
            }
            EventItem item = (EventItem) eventList.getItemAtPosition(position);
            String category = item.getCategory();
            // Every event is wrapped in a font tag carrying `fontColor`, so the text stays
            // readable on the transparent web view background.
            String html = "<font style='color:" + fontColor + ";'/>";
            if (category == null) {
                html += item.getLiveData().toString();
                trafficButton.setVisibility(View.GONE);
                freeWayIcon.setVisibility(View.GONE);
            } else {
                html += item.getName();
                freeWayIcon.setBackgroundResource(RoadDisplay.iconForRoad(category));
                freeWayIcon.setText(RoadDisplay.labelForRoad(category));
                freeWayIcon.setTextColor(RoadDisplay.colorForRoad(category));
                freeWayIcon.setVisibility(View.VISIBLE);
                trafficButton.setVisibility(View.VISIBLE);
            }
            eventTextView.loadDataWithBaseURL("http://null", html, "text/html", "utf-8", null);
        } catch (Exception e) {
            Log.e(TrafficEventActivity.class.getSimpleName(), "", e);
        }
    }

    /**
     * `cancel(true)` also allows the running task to be interrupted; clearing the field makes
     * later calls do nothing until a new load starts.
     */
    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Back from the detail page returns to the main page through `applyState`, so the loaded list
     * is kept and not reloaded; on the main and area pages the app is asked to confirm leaving.
     * Any other state, such as -1, only stops the load and hides the bars.
     */
    private void handleBack() {
        cancelLoad();
        progressBar.setVisibility(View.GONE);
        msgBar.setVisibility(View.GONE);
        switch (state) {
            case 1: // main page
                app.confirmLeave(this);
                break;
            case 2: // detail page
                applyState(1);
                break;
            case pbsState: // pbs page
                app.confirmLeave(this);
                break;
        }
    }

    @Override
    public void refresh() {
        onResume();
    }

    public void switchState(int newState) {
        applyState(newState);
        loadContent();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Values 1, 2 and 88 show one page and hide the other two; -1 only shows the back button and
     * leaves every other view as it is. Only 1 and 88 hide the message bar. Any other value is
     * stored without changing views.
     */
    public void applyState(int newState) {
        state = newState;
        switch (state) {
            case 1: // main page(intial state)
                backButton.setVisibility(View.GONE);
                updateButton.setVisibility(View.VISIBLE);
                mainPage.setVisibility(View.VISIBLE);
                detailPage.setVisibility(View.GONE);
                areaPage.setVisibility(View.GONE);
                msgBar.setVisibility(View.GONE);
                break;
            case 2: // detail page
                updateButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                mainPage.setVisibility(View.GONE);
                detailPage.setVisibility(View.VISIBLE);
                areaPage.setVisibility(View.GONE);
                break;
            case -1:
                backButton.setVisibility(View.VISIBLE);
                break;
            case pbsState: // pbs page
                backButton.setVisibility(View.GONE);
                updateButton.setVisibility(View.VISIBLE);
                mainPage.setVisibility(View.GONE);
                detailPage.setVisibility(View.GONE);
                msgBar.setVisibility(View.GONE);
                areaPage.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Looks up views from the `trafficevent` layout, so it must run after `setContentView`; the ad
     * listener is attached to the ad scroll view and shares `ItsGoodPanel.sharedCounters`.
     */
    public void initViews() {
        adScroll = (DotAdScrollView) findViewById(R.id.dotad);
        adManager = new DotAdClickListener(this, adScroll, app.getDotAdManager(), 4000L, 0, 1, 2);
        adManager.setCategoryCounters(ItsGoodPanel.sharedCounters);
        mainPage = (RelativeLayout) findViewById(R.id.page1);
        detailPage = (LinearLayout) findViewById(R.id.page2);
        areaPage = (LinearLayout) findViewById(R.id.page1_pbs);
        progressBar = (LinearLayout) findViewById(R.id.progress_bar);
        msgBar = (LinearLayout) findViewById(R.id.msg_bar);

        backButton = (Button) findViewById(R.id.back);
        logoButton = (Button) findViewById(R.id.logo);

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.tab5_name);

        updateButton = (Button) findViewById(R.id.update_title);

        eventList = (ListView) findViewById(R.id.eventList);
        freeWayIcon = (TextView) findViewById(R.id.freeWayIcon);
        trafficButton = (Button) findViewById(R.id.gotraffic);
        prevEventButton = (Button) findViewById(R.id.backEvent);
        nextEventButton = (Button) findViewById(R.id.nextEvent);
        eventTextView = (WebView) findViewById(R.id.eventText);
        // A fully transparent background lets the page behind the web view show through the event
        // text.
        eventTextView.setBackgroundColor(0x00000000);
        eventTextView.getSettings().setDefaultFontSize(fontSize);
        
        updateDateView = (TextView) findViewById(R.id.captionUpdateDate);

        northView = (TextView) findViewById(R.id.northPBS);
        centerView = (TextView) findViewById(R.id.centerPBS);
        southView = (TextView) findViewById(R.id.southPBS);
        eastView = (TextView) findViewById(R.id.eastPBS);
        areaEventList = (ListView) findViewById(R.id.eventListPBS);
        // The area list is for reading only; item clicks there are not used.
        areaEventList.setClickable(false);
    }

    /**
     * Must follow `initViews`, since every listener is attached to a field that `initViews` fills.
     */
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        logoButton.setOnClickListener(clickListener);
        updateButton.setOnClickListener(clickListener);
        eventList.setOnItemClickListener(itemClickListener);
        prevEventButton.setOnClickListener(clickListener);
        nextEventButton.setOnClickListener(clickListener);
        trafficButton.setOnClickListener(clickListener);
        northView.setOnClickListener(areaClickListener);
        centerView.setOnClickListener(areaClickListener);
        southView.setOnClickListener(areaClickListener);
        eastView.setOnClickListener(areaClickListener);
    }

    /**
     * State 1 starts a new list load for the handed-over `AppState.currentEvent`, with results
     * going to `loadCallback`; state 2 redraws the event at `selectedIndex`; the area state
     * replays a click on the last chosen tab, or on north if none was chosen.
     */
    public void loadContent() {
        switch (state) {
            case 1:
                updateDateView.setVisibility(View.INVISIBLE);
                selectedIndex = 0; // re-initial the selected event index, for new query
                // The date caption is hidden above and only shown again when area data arrives in
                // `loadCallback`.
                loadTask = new LiveEventTask(progressBar, app, eventList, AppState.currentEvent, loadCallback).execute();
                break;
            case 2:
                showEvent(selectedIndex);
                break;
            case pbsState:
                areaClickListener.onClick(selectedAreaView == null ? northView : selectedAreaView);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplication();
        setContentView(R.layout.trafficevent);
        initViews();
        bindListeners();
        // Registered here and unregistered in `onDestroy`, so the receiver lives as long as the
        // activity.
        registerReceiver(adReceiver, new IntentFilter("com.lantelix.android.dotad.DotAdAdaptor.broadcast"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(adReceiver);
        // Detaching the ad listener after unregistering stops ad callbacks from reaching a
        // destroyed activity.
        adManager.detach();
        super.onDestroy();
    }

    /**
     * The back key is always consumed here and routed to `handleBack`; other keys go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        cancelLoad();
        // Saves the chosen area tab so `onResume` can restore it, including after the activity is
        // recreated while the app keeps running.
        AppState.infoView = selectedAreaView;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Restores the area tab saved in `onPause`, so a later `loadContent` in the area state
        // replays that tab instead of north.
        selectedAreaView = AppState.infoView;
        progressBar.setVisibility(View.GONE);
        msgBar.setVisibility(View.GONE);

        // Points the shared ad manager back at this activity's listener each time it comes to the
        // front.
        app.getDotAdManager().setListener(adManager);
        app.getUsageAgent().incrementCounter(10);

        // Reloads only when nothing has been loaded yet, an event is handed over, or the list is
        // empty and no area data is held, so coming back to the tab keeps the existing results.
        if (eventList.getAdapter() == null || AppState.currentEvent != null
                || ((eventList.getAdapter().getCount() == 0) && (eventsByArea == null))) {
            // For example, returning with a list of 5 events and no handed-over event skips the
            // reload and keeps the current page.
            switchState(1);
        }
        super.onResume();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adView, View item, int position, long index) {
            // do not response click performed during loading
            if ((progressBar.getVisibility() != View.VISIBLE) && (msgBar.getVisibility() != View.VISIBLE)) {
                selectedIndex = position;
                switchState(2);
            }
        }
    }; //private OnItemClickListener
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    // Uses `applyState` rather than `switchState`, so the list already loaded is
                    // shown again without a reload.
                    applyState(1);
                    break;
                case R.id.logo:
                    MainActivity.showDialog();
                    break;
                case R.id.update_title:
                    // Clearing the area data and switching to state 1 forces a fresh load.
                    eventsByArea = null;
                    switchState(1);
                    break;
                case R.id.backEvent:
                    // `showEvent` hides prev at position 0 and next at the last position, which
                    // keeps these steps inside the list.
                    selectedIndex--;
                    showEvent(selectedIndex);
                    break;
                case R.id.nextEvent:
                    selectedIndex++;
                    showEvent(selectedIndex);
                    break;
                case R.id.gotraffic:
                    EventItem item = (EventItem) eventList.getItemAtPosition(selectedIndex);
                    String category = item.getCategory();
                    float mileage = item.getDistance();
                    // Hands the current event's road and mileage to the real-time traffic tab
                    // through `AppState.currentSegment` before switching to it.
                    AppState.currentSegment = new TrafficSegment();
                    AppState.currentSegment.setRoadId(category);
                    AppState.currentSegment.setMileage(mileage);

                    MainActivity.selectTab("RealTimeTrafficActivity");
                    break;
            }
        }// public void onClick(View v)
    };
    private View.OnClickListener areaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears the previous tab's highlight, marks the clicked tab and picks that area's
            // list by its `mapKeys` index; if the key is absent the adapter is given a null list.
            selectedIndex = 0;
            if (selectedAreaView != null) {
                selectedAreaView.setSelected(false);
            }
            ArrayList<AllLiveEventDataHtml.EventLiveData> liveDatas = null;
            switch (v.getId()) {
                case R.id.northPBS:
                    northView.setSelected(true);
                    selectedAreaView = northView;
                    liveDatas = eventsByArea.get(AllLiveEventDataHtml.mapKeys[0]);
                    break;
                case R.id.centerPBS:
                    centerView.setSelected(true);
                    selectedAreaView = centerView;
                    liveDatas = eventsByArea.get(AllLiveEventDataHtml.mapKeys[1]);
                    break;
                case R.id.southPBS:
                    southView.setSelected(true);
                    selectedAreaView = southView;
                    liveDatas = eventsByArea.get(AllLiveEventDataHtml.mapKeys[2]);
                    break;
                case R.id.eastPBS:
                    eastView.setSelected(true);
                    selectedAreaView = eastView;
                    liveDatas = eventsByArea.get(AllLiveEventDataHtml.mapKeys[3]);
                    break;
            }
            // show the results
            LiveEventDataHtmlAdapter listAdapter = new LiveEventDataHtmlAdapter(app, 
            		R.layout.trafficevent_page1_pbs_listitem, liveDatas);
            areaEventList.setAdapter(listAdapter);
        }
    };
    private ResultListener loadCallback = new ResultListener() {
        @Override
        public void onError(Exception e) {
            // Shows the exception message under a network failure notice in the message bar.
            app.showMessage(msgBar, "網路連線失敗!\n" + e.getMessage());
        }

        @Override
        public void onSuccess(Object result) {
            if (result instanceof RecordTable) {
                // Clearing the handed-over event stops `onResume` from reloading because of it on
                // the next return to this tab.
                AppState.currentEvent = null;
                if (eventList.getAdapter().getCount() == 0) {
                    app.showMessage(msgBar, "目前沒有路況事件資訊!");
                }
                // Repeats the prev/next rule from `showEvent` for the newly loaded list: both
                // buttons show only when there are at least two events.
                if (eventList.getAdapter().getCount() > 1) { // multiple event, then show the control
                    prevEventButton.setVisibility(View.VISIBLE);
                    nextEventButton.setVisibility(View.VISIBLE);
                } else { // no event or one event
                    prevEventButton.setVisibility(View.INVISIBLE);
                    nextEventButton.setVisibility(View.INVISIBLE);
                }
                EventListAdapter adapter = (EventListAdapter) eventList.getAdapter();
// if use specified a selected event index, i.e., showing the specified event information
                if (adapter.getSelectedIndex() != -1) {
                    selectedIndex = adapter.getSelectedIndex(); // reset the selected event's index
                    switchState(2); // switch to show event information
                }
            } else if (result instanceof AllLiveEventDataHtml) {
                AllLiveEventDataHtml allValue = (AllLiveEventDataHtml) result;
                eventsByArea = allValue.getEventLiveDatas();
                // Switching to the area state runs `loadContent`, which replays the saved tab or
                // north against the new data.
                switchState(pbsState);
                updateDateView.setText(app.formatTime(allValue.getLastLiveFeedTimestamp()));
                updateDateView.setVisibility(View.VISIBLE);
            }
        }
    };
    
    /**
     * Reacts to the ad adaptor broadcast; when its `pkg` extra names the road camera package, it
     * opens that app through `MyApplication`.
     */
    private BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if ("com.lantelix.android.dotad.DotAdAdaptor.broadcast".equals(intent.getAction())) {
                String pkg = intent.getStringExtra("pkg");
                if ("com.lantelix.android.roadcam".equals(pkg)) {
                    app.callRoadCamApp(TrafficEventActivity.this, null, 0.0F);
                }
            }
        }
    };
}//public class TrafficEventActivity extends Activity
