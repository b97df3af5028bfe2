/*
 * Runs the live-speed screen for a vehicle on a matched expressway. GPS fixes enter through
 * onLocationChanged, which filters them, converts the speed and passes them to the application for
 * road matching. The result then drives updateGpsState, which chooses between the waiting,
 * GPS-off, not-on-road and located views. On a located fix it rebuilds the road section list when
 * the road changes, fills in speed, mileage and limit, checks for traffic-control voice alerts and
 * starts a TrafficInfoTask, whose result arrives in routeCallback. forceCleanUp is the shared
 * teardown used by onPause and the error states, and cmsOn is kept across instances through
 * AppState.
 */
package com.lantelix.itsgood;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantelix.android.audio.SequencePlayer;
import com.lantelix.android.audio.SequencePlayer.PlaybackListener;
import com.lantelix.android.audio.SequencePlayer.PlaybackResult;
import com.lantelix.android.dotad.DotAdClickListener;
import com.lantelix.android.dotad.ui.DotAdScrollView;
import com.lantelix.android.itsgood.adapter.RoadSection;
import com.lantelix.android.itsgood.adapter.RoadSectionAdapter;
import com.lantelix.android.itsgood.loader.ResultListener;
import com.lantelix.android.itsgood.loader.TrafficInfoTask;
import com.lantelix.android.itsgood.model.AppState;
import com.lantelix.android.itsgood.model.EventHolder;
import com.lantelix.android.itsgood.model.RoadDisplay;
import com.lantelix.android.itsgood.util.PermissionHelper;
import com.lantelix.android.itsgood.util.UiConstants;
import com.lantelix.its.gis.RouteNode;
import com.lantelix.its.gis.mapdata.PlaceName;
import com.lantelix.its.gis.mapdata.MapTile;
import com.lantelix.its.gis.mapdata.LinkPoint;
import com.lantelix.its.gis.mapdata.MapLabel;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Serves as the ActivityHost and as the GPS LocationListener that onResume registers through
 * app.setExternalListener and onPause removes.
 */
public class SearchMEActivity extends Activity implements ActivityHost, LocationListener {

    /**
     * 功能模式
     */
    private static final int MODE_FORCE = 1;

    /**
     * GPS狀態回報事件常數
     */
    private final int EVENT_GPS_ENABLED = 10;
    /**
     * These event codes are handled only by the switch in updateGpsState, and each one leaves a
     * different mix of progress bar, message bar and route view visible.
     */
    private final int EVENT_GPS_DISABLED = 11;
    private final int EVENT_LOCATED = 20;
    private final int EVENT_NOT_ON_ROAD = 21;

    // 交控訊息語音的播放次數
    private final int VOICE_REPEAT = 2;

    /**
     * 應用層物件, voicePlayer.
     */
    private MyApplication app;
    /**
     * Created in onCreate and released in onDestroy. Its playback listener counts finished plays
     * so that one message is read VOICE_REPEAT times.
     */
    private SequencePlayer voicePlayer;

    /**
     * 介面物件
     */
    private LinearLayout progressBar;
    private LinearLayout msgBar;
    private RelativeLayout routeUI;
    private RelativeLayout page1;
    private DotAdScrollView adScrollView;
    private DotAdClickListener adAdapter;
    private ListView roadList;
    private Button backBtn;
    private Button logoBtn;
    private TextView title;
    private Button cmsBtn;
    private Button explBtn;
    private ImageView car;
    private TextView roadIcon;
    private TextView roadMileage;
    private TextView limitSpeed;
    private TextView liveSpeed;
    private TextView captionUpdateDate;
    private TextView msgView;

    /**
     * 使用者變數
     */

    // 當目前位置為高速公路區間時, 使用者選擇是否顯示交控系統訊息用的開闢
    private boolean cmsOn;

    // 目前所在的功能模式
    private int mode = MODE_FORCE;

    // 路段列表的資料來源
    private RoadSectionAdapter roadAdapter;

    // 最近一次取得的路況資料及其交控訊息
    private MapTile roadStatus;
    /**
     * This list is owned by the screen and filled in routeCallback. checkCmsAlert reads only its
     * last element when heading north or west, and its first element otherwise.
     */
    private ArrayList<PlaceName> cmsMessages;

    // 更新路況資料的背景工作
    private AsyncTask<?, ?, ?> routeTask;

    // 最近一次採用的定位結果
    private Location last;

    // 目前車速 (km/h)
    private int speed;

    // 交控訊息語音剩餘的播放次數, 及播放的內容
    private int voiceCount;
    /**
     * Holds the text that playRunnable speaks. It is set before the first post, so any repeat
     * plays read the same text.
     */
    private String voiceScript;

    // 目前所在的道路名稱
    private String roadName;

    // 開始取得路段資訊的時間
    private long startTime = 0L;

    // 已廣播過的交控訊息里程
    private float lastCmsMileage = -1.0F;

    // 交控訊息的廣播里程範圍
    private float alertRange = 1.5F;

    /**
     * Sets the period in milliseconds between toggles of the car image by blinker.
     */
    private int blinkDelay = 1000;

    /**
     * The no-argument Handler is tied to the looper of the thread that builds the activity, so
     * every runnable posted to it runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Flips the pressed state of the car image and posts itself again, so it keeps blinking until
     * forceCleanUp removes it.
     */
    private Runnable blinker = new Runnable() {
        @Override
        public void run() {
            car.setPressed(!car.isPressed());
            handler.postDelayed(blinker, blinkDelay);
        }
    };
    /**
     * Posted once by checkCmsAlert and again by the playback listener while voiceCount stays above
     * zero.
     */
    private Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            voicePlayer.play(voiceScript);
        }
    };
    /**
     * Taps are ignored while the progress or message bar is showing, so the voice setting cannot
     * change during a wait or an error.
     */
    private View.OnClickListener cmsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (progressBar.getVisibility() == View.VISIBLE
                    || msgBar.getVisibility() == View.VISIBLE) {
                return;
            }

            // explBtn also uses this listener, but only R.id.cms has a case here, so a tap on it
            // does nothing.
            switch (view.getId()) {
                case R.id.cms:
                    cmsOn = !cmsOn; // 啟動或取消交控系統廣播
                    cmsBtn.setSelected(cmsOn);
                    if (!cmsOn) {
                        handler.removeCallbacks(playRunnable); // 取消等待中的重複播放
                        if (voicePlayer.isPlaying()) {
                            voicePlayer.stop();
                        }
                    } else {
                        // Resetting the announced mileage lets the message at the current position
                        // be read again right after the user turns broadcasting on.
                        lastCmsMileage = -1.0F;
                    }
                    break;
            }
        }
    };

    private View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    closeScreen();
                    break;

                case R.id.logo:
                    MainActivity.showDialog();
                    break;
            }
        }
    };

    /**
     * Receives the result of TrafficInfoTask on success or failure and updates the list, the
     * message copy and the update-time caption.
     */
    private ResultListener routeCallback = new ResultListener() {
        @Override
        public void onSuccess(Object result) {
            msgBar.setVisibility(View.GONE);
            MapTile status = (MapTile) result;
            // A result that is the same object as the stored one causes no UI work. Only a new
            // MapTile is applied.
            if (roadStatus != status) {
                roadStatus = status;
                if (roadAdapter != null) {
                    roadAdapter.applyRoadData(roadStatus);
                }
                // A null message list makes checkCmsAlert return early. Otherwise the messages
                // are copied into a list owned by this screen.
                if (roadStatus.getPlaces() == null) {
                    cmsMessages = null;
                } else {
                    cmsMessages = new ArrayList<PlaceName>();
                    for (PlaceName message : roadStatus.getPlaces()) {
                        cmsMessages.add(message);
                    }
                }
                captionUpdateDate.setVisibility(View.VISIBLE);
                captionUpdateDate.setText(app.formatTime(roadStatus.getTimestamp()));
            }
        }

        @Override
        public void onError(Exception e) {
            // On failure the previous roadStatus and messages stay in use, and only the error text
            // is shown briefly.
            app.showBriefMessage(msgBar, e.getMessage());
        }
    };


    /**
     * Rows carry their MapLabel as the view tag, and rows with no tag are ignored. The event is
     * passed to the event tab through the static AppState.currentEvent.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() == null) {
                return;
            }

            MapLabel event = (MapLabel) v.getTag();
            AppState.currentEvent = new EventHolder(event);
            MainActivity.selectTab("TrafficEventActivity");
        }
    };

    /**
     * Acts only on the ad broadcast whose "pkg" extra names the road-camera package, and then
     * launches that app.
     */
    private BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lantelix.android.dotad.DotAdAdaptor.broadcast".equals(intent.getAction())
                    && "com.lantelix.android.roadcam"
                    .equals(intent.getStringExtra("pkg"))) {
                app.callRoadCamApp(SearchMEActivity.this, null, 0f);
            }
        }
    };

    /**
     * 當GPS狀態有變化時, 更新介面狀態
     *
     * @param event
     *            狀態常數
     */
    private synchronized void updateGpsState(int event) {
        // Only the EVENT_LOCATED branch with sections leaves this true.
        boolean showCaption = true;

        switch (event) {
            case EVENT_GPS_ENABLED:
                msgBar.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                showCaption = false;
                break;

            case EVENT_GPS_DISABLED:
                // Turning GPS off ends the session in the same way as leaving the screen: the
                // duration is recorded, the task is cancelled and the route view is hidden.
                forceCleanUp();
                progressBar.setVisibility(View.GONE);
                app.showMessage(msgBar, "GPS功能未被啟用!");
                showCaption = false;
                break;

            case EVENT_LOCATED:
                // startTime marks the first located fix after a cleanup. forceCleanUp turns it
                // into a recorded duration and sets it back to 0.
                if (startTime == 0L) {
                    startTime = System.currentTimeMillis();
                }
                // The list is rebuilt when forceCleanUp has dropped the adapter or the road name
                // has changed, and the messages of the road before go with it. switchMode creates
                // roadAdapter, and the lines below rely on it being non-null.
                if (roadAdapter == null
                        || !app.getMatchedPosition().getName().equals(roadName)) {
                    switchMode(MODE_FORCE);
                    msgBar.setVisibility(View.GONE);
                    cmsMessages = null;
                }
                roadName = app.getMatchedPosition().getName();
                // Distances are recalculated on every fix, even when the list was not rebuilt.
                roadAdapter.refreshDistances();
                // An empty section list counts as being off the road.
                if (roadAdapter.getCount() > 0) {
                    liveSpeed.setText("" + speed);
                    roadMileage.setText(UiConstants.speedFormat.format(app.getMatchedPosition().getMileage()));
                    roadIcon.setText(RoadDisplay.labelForRoad(app.getMatchedPosition().getBaseId()));
                    roadIcon.setBackgroundResource(RoadDisplay.iconForRoad(app.getMatchedPosition().getBaseId()));
                    roadIcon.setTextColor(RoadDisplay.colorForRoad(app.getMatchedPosition().getBaseId()));
                    // refreshRoadList stops adding segments at the matched one, so when that
                    // segment is found, the last row is the current section and its previous point
                    // supplies the limit.
                    LinkPoint limit = roadAdapter.getSection(roadAdapter.getCount() - 1).getPrevPoint();
                    if (limit != null) {
                        limitSpeed.setText("" + limit.getSpeedLimit());
                    }
                    checkCmsAlert(); // 檢查交控訊息廣播
                    // Only one traffic request runs at a time. A new one starts on a located fix
                    // only after the previous one has finished, and forceCleanUp cancels it and
                    // sets it to null.
                    if (routeTask == null // 更新路況資料
                            || routeTask.getStatus() == AsyncTask.Status.FINISHED) {
                        routeTask = new TrafficInfoTask(app, routeCallback).execute();
                    }
                    progressBar.setVisibility(View.GONE);
                    routeUI.setVisibility(View.VISIBLE);
                    break;
                }
                // The nested call does the not-on-road cleanup. Java monitors are reentrant, so
                // calling this synchronized method from inside itself does not block.
                updateGpsState(EVENT_NOT_ON_ROAD);
                showCaption = false;
                break;

            case EVENT_NOT_ON_ROAD:
                forceCleanUp();
                clearSpeedDisplay();
                app.showMessage(msgBar, "目前不在任何高快速路上\n\t\t--GPS定位中...--");
                progressBar.setVisibility(View.VISIBLE);
                showCaption = false;
                break;

            default:
                showCaption = false;
                break;
        }

        // Only the located branch with sections shows the caption. Every other event hides it but
        // keeps its layout space.
        captionUpdateDate.setVisibility(showCaption ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 檢查交控訊息廣播設定
     */
    private void checkCmsAlert() {
        // Returns when broadcasting is off, when no message list has been loaded, or when the road
        // has changed and the list was cleared.
        if (!cmsOn || cmsMessages == null) {
            return;
        }

        // The direction flag chooses which end of the message list counts as the next message
        // ahead.
        int index = app.getMatchedPosition().isNorthOrWest() ? cmsMessages.size() - 1 : 0;
        PlaceName message = cmsMessages.get(index);
        // Worked example with an alertRange of 1.5: at mileage 12.0, a message at 13.2 (difference
        // 1.2) is announced, while one at 13.6 (difference 1.6) is not. Comparing with
        // lastCmsMileage stops the same message from being read again on later fixes.
        if (Math.abs(app.getMatchedPosition().getMileage() - message.getWeight()) < alertRange
                && message.getWeight() != lastCmsMileage) {
            String text = message.getName();
            // The literal text "null" and blank text are not spoken, but the mileage below is
            // still marked as done, so they are not checked again.
            if (!"null".equals(text) && !"".equals(text.trim())) {
                app.getUsageAgent().incrementCounter(6);
                // Worked example with a value of 2: after the first play ends the count drops to 1
                // and a replay is posted 1000 ms later. After the second play it reaches 0, and
                // playing stops.
                voiceCount = VOICE_REPEAT;
                voiceScript = text;
                handler.post(playRunnable);
            }
            lastCmsMileage = message.getWeight();
        }
    }

    /**
     * 清空車速資訊
     */
    private void clearSpeedDisplay() {
        liveSpeed.setText("");
        limitSpeed.setText("");
        roadMileage.setText("");
        roadIcon.setText("");
        // A resource id of 0 removes the road icon background.
        roadIcon.setBackgroundResource(0);
    }


    /**
     * 結束即時車速
     */
    private void forceCleanUp() {
        // A null roadName makes the name comparison in updateGpsState fail, so the next located
        // fix rebuilds the list.
        roadName = null;
        routeUI.setVisibility(View.GONE);

        // The duration is logged in whole seconds, and only if a session began. Setting startTime
        // back to zero keeps repeated cleanups from logging twice.
        if (startTime > 0L) {
            app.getUsageAgent().recordDuration(5,
                    (int) ((System.currentTimeMillis() - startTime) / 1000L));
        }
        startTime = 0L;

        if (voicePlayer.isPlaying()) {
            voicePlayer.stop();
        }
        // A null adapter tells updateGpsState to call switchMode before it uses the list again.
        roadAdapter = null;
        roadStatus = null;
        handler.removeCallbacks(blinker);
        handler.removeCallbacks(playRunnable);
        if (routeTask != null) {
            // Cancels the task with interruption allowed, and drops the reference so a new task
            // can start.
            routeTask.cancel(true);
            routeTask = null;
        }
    }



    /**
     * 準備離開畫面
     */
    private void closeScreen() {
        progressBar.setVisibility(View.GONE);
        msgBar.setVisibility(View.GONE);

        // Leaving the screen is confirmed by the application only in MODE_FORCE, which is the only
        // mode handled.
        switch (mode) {
            case SearchMEActivity.MODE_FORCE:
                app.confirmLeave(this);
                break;
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Calls onResume directly, outside the lifecycle, so the listener registration, display reset
     * and GPS state check run again.
     */
    @Override
    public void refresh() {
        Log.e("test", "callback!!!");
        onResume();
    }

    /**
     * 即時車速功能模式進行切換
     *
     * @param m 模式常數
     */
    public void switchMode(int m) {
        // The mode is set before the list is rebuilt, because refreshRoadList chooses its work by
        // mode.
        setMode(m);
        refreshRoadList();
    }

    /**
     * 設定介面顯示狀態
     *
     * @param m 功能模式代號
     */
    public void setMode(int m) {
        mode = m;
        switch (mode) {
            case SearchMEActivity.MODE_FORCE:
                page1.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * 初始化介面物件
     */
    public void initViews() {
        // Ad views are bound here. onResume registers adAdapter with the ad manager, and onDestroy
        // detaches it.
        adScrollView = (DotAdScrollView) findViewById(R.id.dotad);
        adAdapter = new DotAdClickListener(this, adScrollView,
                app.getDotAdManager(), 4000L, 0, 1, 2);
        adAdapter.setCategoryCounters(ItsGoodPanel.sharedCounters);

        page1 = (RelativeLayout) findViewById(R.id.page1);

        progressBar = (LinearLayout) findViewById(R.id.progress_bar);
        msgView = (TextView) progressBar.findViewById(R.id.msg);
        msgView.setText("GPS定位中...");

        msgBar = (LinearLayout) findViewById(R.id.msg_bar);

        backBtn = (Button) findViewById(R.id.back);
        backBtn.setVisibility(View.GONE);

        logoBtn = (Button) findViewById(R.id.logo);
        title = (TextView) findViewById(R.id.title);
        title.setText(R.string.tab2_name);
        roadIcon = (TextView) findViewById(R.id.freeWayIcon);
        roadMileage = (TextView) findViewById(R.id.roadMiles);
        liveSpeed = (TextView) findViewById(R.id.liveSpeed);
        limitSpeed = (TextView) findViewById(R.id.limitSpeed);
        roadList = (ListView) findViewById(R.id.roadlist);
        car = (ImageView) findViewById(R.id.car);
        cmsBtn = (Button) findViewById(R.id.cms);
        // cmsOn is already restored from AppState in onCreate before this runs, so the button
        // starts out in the saved state.
        cmsBtn.setSelected(cmsOn);
        explBtn = (Button) findViewById(R.id.explain);
        explBtn.setVisibility(View.GONE);

        routeUI = (RelativeLayout) findViewById(R.id.icUI);
        routeUI.setVisibility(View.GONE);

        captionUpdateDate = (TextView) findViewById(R.id.captionUpdateDate);
    }

    /**
     * 綁定各個介面物件的功能性事件
     */
    public void bindListeners() {
        backBtn.setOnClickListener(navClickListener);
        logoBtn.setOnClickListener(navClickListener);
        cmsBtn.setOnClickListener(cmsClickListener);
        explBtn.setOnClickListener(cmsClickListener);

        // A result of type 1 counts as a finished play, and other result types leave the repeat
        // count unchanged.
        voicePlayer.setListener(new PlaybackListener() {
            @Override
            public void onResult(PlaybackResult result) {
                if (1 == result.getType()) {
                    voiceCount--; // 完成一次播放, 撥放次數減一
                    if (voiceCount > 0) {
                        handler.postDelayed(playRunnable, 1000L); // 檢查是否需重複撥放
                    }
                }
            }
        });

        // 路段列表不接受觸控操作
        roadList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true reports every touch as handled, so the list's own touch handling
                // does not run. Its position is set in code by setSelection.
                return true;
            }
        });
    }

    /**
     * 重新整理路況資訊UI
     */
    public void refreshRoadList() {
        // Builds the section rows in travel order up to the matched segment and replaces the
        // adapter with a new one.
        switch (mode) {
            case SearchMEActivity.MODE_FORCE:
                ArrayList<RoadSection> section = new ArrayList<RoadSection>();
                String roadCode = app.getMatchedPosition().getBaseId();
                // Example: if the segments are A, B, C, D and the match is C, the rows are A, B,
                // C. If no id matches, every segment becomes a row.
                for (RouteNode seg : app.getSegments(roadCode,
                        app.getMatchedPosition().isNorthOrWest())) {
                    RoadSection sec = new RoadSection();
                    sec.setStation(seg);
                    sec.setLabel(roadCode);
                    section.add(sec);
                    if (seg.getId() == app.getMatchedPosition().getInfo().getId()) {
                        break;
                    }
                }

                roadAdapter = new RoadSectionAdapter(app,
                        R.layout.searchme_page1_listitem, itemClickListener, section);
                roadList.setAdapter(roadAdapter);
                // Selecting the position at the list size scrolls to the end, where the current
                // section is.
                roadList.setSelection(section.size());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplication();

        voicePlayer = new SequencePlayer(this);
        // This must happen before initViews, which uses cmsOn to set the button's selected state.
        cmsOn = AppState.cmsOn;

        setContentView(R.layout.searchme);

        initViews();
        bindListeners();

        // Registered here and unregistered in onDestroy, so the receiver lasts as long as the
        // activity.
        registerReceiver(adReceiver, new IntentFilter(
                "com.lantelix.android.dotad.DotAdAdaptor.broadcast"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(adReceiver);
        adAdapter.detach();
        // Saves the voice setting so that the next instance restores it in onCreate.
        AppState.cmsOn = cmsOn;
        voicePlayer.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean done;
        switch (keyCode) {
            // The back key goes through closeScreen and is marked handled, so the confirmation
            // flow replaces the default finish.
            case KeyEvent.KEYCODE_BACK:
                closeScreen();
                done = true;
                break;
            default:
                done = super.onKeyDown(keyCode, event);
        }
        return done;
    }

    @Override
    public void onLocationChanged(Location location) {
        // 只使用GPS定位的訊號
        if (!location.getProvider().equals(LocationManager.GPS_PROVIDER)
                || !app.isBetterLocation(location, last)) {
            return;
        }
        // Fixes that are not from GPS, or that app.isBetterLocation rejects against the last
        // accepted fix, never reach this point.
        last = location;

        // Converts m/s to km/h: 25 m/s gives 90. A reading above 150 is discarded and the previous
        // speed is kept, so 45 m/s (162) changes nothing.
        int currSpeed = (int) (location.getSpeed() * 3.6);
        speed = currSpeed > 150 ? speed : currSpeed;

        // The application matches the fix to a road. A null match means the vehicle is not on a
        // supported road.
        app.onLocationUpdate(location);
        if (app.getMatchedPosition() == null) {
            updateGpsState(EVENT_NOT_ON_ROAD);
        } else {
            updateGpsState(EVENT_LOCATED);
        }
    }

    @Override
    protected void onPause() {
        forceCleanUp(); // 結束所有資料讀取和介面顯示設定的背景工作
        app.setExternalListener(null); // 取消GPS定位接聽器
        super.onPause();
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Changes to other providers are ignored, because only GPS fixes are used.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            updateGpsState(EVENT_GPS_DISABLED);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            updateGpsState(EVENT_GPS_ENABLED);
        }
    }

    @Override
    protected void onResume() {
        // Starts from a neutral view. The GPS state check below then shows the progress bar or the
        // GPS-off message.
        progressBar.setVisibility(View.GONE);
        msgBar.setVisibility(View.GONE);
        app.getUsageAgent().incrementCounter(4);
        app.getDotAdManager().setListener(adAdapter);
        app.startDayNightBackground(page1);
        app.setExternalListener(this); // 啟動GPS接聽器

        // Every message may be announced again after returning to the screen.
        lastCmsMileage = -1.0F;

        clearSpeedDisplay(); // 清空速度顯示

        if (app.isGpsEnabled()) { // 依GPS是否啟用更新狀態
            updateGpsState(EVENT_GPS_ENABLED);
        } else {
            updateGpsState(EVENT_GPS_DISABLED);
        }

        // Shows page1 again for the current mode.
        setMode(mode);
        super.onResume();
        // Fine location permission is requested on every resume.
        PermissionHelper.requestPermissions(this,
                Arrays.asList("android.permission.ACCESS_FINE_LOCATION"));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
