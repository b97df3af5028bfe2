/*
 * Shows live traffic rows for the route picked in a horizontal strip, with buttons to reload, jump
 * to the nearest row, and open cameras or events. onCreate fills the strip from
 * app.getAllRoutes(). onResume restores the picked index, turns a handed-over segment into an
 * index, and then either calls the strip's clickItem or restarts a load cancelled at pause.
 * startLoad resolves selectedRoad and runs a RealtimeTrafficTask, which fills roadList and reports
 * the data timestamp to loadCallback. While the progress or message bar is visible, touches are
 * swallowed in dispatchTouchEvent and the click handlers return early.
 */
package com.lantelix.itsgood;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantelix.android.itsgood.adapter.CameraTag;
import com.lantelix.android.itsgood.adapter.FreeWayIconAdapter;
import com.lantelix.android.itsgood.adapter.RealtimeTrafficAdapter;
import com.lantelix.android.itsgood.loader.RealtimeTrafficTask;
import com.lantelix.android.itsgood.loader.ResultListener;
import com.lantelix.android.itsgood.model.AppState;
import com.lantelix.android.itsgood.model.RoadDisplay;
import com.lantelix.android.itsgood.model.EventHolder;
import com.lantelix.android.itsgood.view.LibHorizontalScrollView;
import com.lantelix.its.gis.mapdata.MapLabel;
import com.lantelix.its.gis.mapdata.RouteSection;

import java.util.ArrayList;

/**
 * Shows live traffic for one route picked from a horizontal strip. The pick survives tab switches
 * through AppState.selectedRoadIndex, and another tab can preset it through AppState.currentSegment.
 */
public class RealTimeTrafficActivity extends Activity implements ActivityHost {
	private int currentPage = 1;
	private RelativeLayout pageLayout;
	private LinearLayout progressBar;
	private LinearLayout messageBar;
	private Context context;
	private TextView captionUpdateDate;
	private LinearLayout bodyLayout;
	private Button backButton;
	private TextView titleText;
	private Button logoButton;
	private ImageView explainIcon;
	private ImageView updateButton;
	private ImageView locateButton;
	private TextView freeWayIcon;
	private ListView roadList;
	private LibHorizontalScrollView freeWayScroll;
	private int selectedIndex;
	private TextView forwardText;
	private TextView reverseText;
	
	private MyApplication app;
	private RoadDisplay selectedRoad;
	private ArrayList<RoadDisplay> roads;
	private AsyncTask<?,?,?> loadTask;
	private Handler handler = new Handler();
	
	/**
	 * Scans the route list in order and returns the first position whose road id matches, or -1
	 * when none does.
	 */
	private int indexOfRoad(String roadId) {
		for (int i=0; i<roads.size(); i++) {
			if (roads.get(i).getRoadId().equals(roadId))
				return i;
		}
		return -1;
	}
	
	/**
	 * A finished load is kept, so that onResume can tell it from one cancelled at pause.
	 */
	private void cancelLoad() {
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}
	
	private OnClickListener cameraClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			
			switch (view.getId()) {
			case R.id.camLeft:
				// The tag carries the road and the node whose mileage goes to the camera app. Left
				// and right differ only in which direction's code is read.
				CameraTag camTagLeft = (CameraTag)view.getTag();
				String routeIdLeft = app.getRoadDatabase().getRoad(camTagLeft.getRoadId()).getForwardSegment().getCategory();
				float mileageLeft = camTagLeft.getNode().getSortKey();
        		app.callRoadCamApp(RealTimeTrafficActivity.this, routeIdLeft, mileageLeft);
				break;
			case R.id.camRight:
				CameraTag camTagRight = (CameraTag)view.getTag();
				String routeIdRight = app.getRoadDatabase().getRoad(camTagRight.getRoadId()).getBackwardSegment().getCategory();
				float mileageRight = camTagRight.getNode().getSortKey();
        		app.callRoadCamApp(RealTimeTrafficActivity.this, routeIdRight, mileageRight);
				break;
				
			case R.id.eventLeft:
			case R.id.eventRight:
				// Event views without a MapLabel tag do nothing when tapped.
				MapLabel mapEventLabel = (MapLabel) view.getTag();
				if(mapEventLabel != null){
					AppState.currentEvent = new EventHolder(mapEventLabel);
					MainActivity.selectTab("TrafficEventActivity");
				}
				break;
			}
		}
	};
	
	private OnClickListener updateClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Ignored while a load or a message is on screen, the same guard dispatchTouchEvent
			// applies.
			if (progressBar.getVisibility() == View.VISIBLE || messageBar.getVisibility() == View.VISIBLE)
				return;
			switch (view.getId()) {
			case R.id.update:
				// Reloads the current road with mode 2, where startLoad passes 1. The task is
				// stored so cancelLoad can stop it at pause.
				loadTask = new RealtimeTrafficTask(progressBar, selectedRoad, app,
						roadList, cameraClickListener, 2,
						loadCallback).execute();
				break;
			case R.id.locate:
				// getNearestIndex returns -2 when the user is off this road, -1 when there is no
				// position, and otherwise a row index.
				final int index = app.getNearestIndex(selectedRoad.getRoadId(), false);
				
				// index -2 不在此道路附近
				if(index == -2){
					app.showBriefMessage(messageBar, "您不在此道路附近!");
				}
				// index -1 找不到目前位置經緯度
				if(index == -1){
					app.showBriefMessage(messageBar, "找不到目前位置經緯度!\n請開啟網路或GPS定位功能!");
				}
				if(index >= 0) {
					progressBar.setVisibility(View.VISIBLE);
					final RealtimeTrafficAdapter adapter = (RealtimeTrafficAdapter)roadList.getAdapter();
					// The progress bar stays visible until the posted step finishes, so touches
					// are blocked while rows collapse and then expand.
					adapter.collapseAll();
					// 延後到下一輪訊息處理再展開並捲動清單
					handler.post(new Runnable() {
						@Override
						public void run() {
							adapter.expand(index);
							adapter.updateHeight();
							// The selection goes one row above the nearest, so the row before it
							// stays in view. For example, index 5 selects row 4, and index 0 stays
							// at 0.
							int pos = index;
							if(pos != 0)
								pos--;
							roadList.setSelection(pos);
							progressBar.setVisibility(View.GONE);
						}
					});
				}
				break;
			}
		}
	};
	
	private OnClickListener logoClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// 根据按下的功件 ID 判断動作
			switch (view.getId()) {
			case R.id.logo:
				MainActivity.showDialog();
				break;
			}
		}
	};
	
	private OnItemClickListener roadClickListener = new OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (progressBar.getVisibility() == View.VISIBLE || messageBar.getVisibility() == View.VISIBLE)
				return;
			// Stops the old load before startLoad replaces loadTask.
			cancelLoad();
			selectedIndex = position;
			// Stored in AppState so onResume can restore the pick after a tab switch.
			AppState.selectedRoadIndex = selectedIndex;
			showPage(1);
		}
	};
	
	private ResultListener loadCallback = new ResultListener() {
		@Override
		public void onSuccess(Object result) {
			// The result is the loaded route section, and its timestamp fills the caption that
			// startLoad hid.
			RouteSection rs = (RouteSection)result; 
			captionUpdateDate.setText(app.formatTime(rs.getTimestamp()));
			captionUpdateDate.setVisibility(View.VISIBLE);
		}

		@Override
		public void onError(Exception e) {
			app.showBriefMessage(messageBar, e.getMessage());
		}
	};
	

	@Override
	public void refresh() {
		onResume();
	}
	
	// 頁面顯示動作
	public void showPage(int pageNo) {
		// Clears any earlier message, which would otherwise block touches during the new load.
		messageBar.setVisibility(View.GONE);
		setPage(pageNo);
		startLoad();
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	// 根据当前所处页面 pageNo 切换布局
	public void setPage(int pageNo) {
		currentPage = pageNo;

		switch (currentPage) {
			case 1:
				// 顯示第1頁
				pageLayout.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.GONE);
				break;
			// Page -1 only reveals the back button and leaves the rest of the layout unchanged.
			case -1:
				backButton.setVisibility(View.VISIBLE);
				break;

			default:
				break;
		}
	}

	// 綁定畫面功件
	public void bindViews() {
		bodyLayout = (LinearLayout) this.findViewById(R.id.body);
		pageLayout = (RelativeLayout) this.findViewById(R.id.page1);
		progressBar = (LinearLayout) this.findViewById(R.id.progress_bar);
		messageBar = (LinearLayout) this.findViewById(R.id.msg_bar);
		backButton = (Button) this.findViewById(R.id.back);
		logoButton = (Button) this.findViewById(R.id.logo);
		titleText = (TextView) this.findViewById(R.id.title);
		titleText.setText(R.string.tab1_name);
		explainIcon = (ImageView) this.findViewById(R.id.explain);
		explainIcon.setVisibility(View.GONE);
		updateButton = (ImageView) this.findViewById(R.id.update);
		locateButton = (ImageView) this.findViewById(R.id.locate);
		freeWayIcon = (TextView) this.findViewById(R.id.freeWayIcon);
		roadList = (ListView) this.findViewById(R.id.roadList);
		freeWayScroll = (LibHorizontalScrollView) this.findViewById(R.id.freeWayIconScroll);
		forwardText = (TextView) this.findViewById(R.id.forwardText);
		reverseText = (TextView) this.findViewById(R.id.reverseText);
		
		captionUpdateDate = (TextView)this.findViewById(R.id.captionUpdateDate);
	}

	// 綁定功件事件
	public void bindListeners() {
		// The back button shares logoClickListener, which acts only on the logo id.
		backButton.setOnClickListener(logoClickListener);
		logoButton.setOnClickListener(logoClickListener);
		explainIcon.setOnClickListener(updateClickListener);
		updateButton.setOnClickListener(updateClickListener);
		locateButton.setOnClickListener(updateClickListener);
		freeWayScroll.setOnItemClickListener(roadClickListener);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true consumes every touch before any child view sees it.
		if (progressBar.getVisibility() == View.VISIBLE || messageBar.getVisibility() == View.VISIBLE)
			return true;
	    return super.dispatchTouchEvent(ev);
	}

	// 開啟頁面時載入資料
	public void startLoad() {
		switch (currentPage) {
		case 1:
			captionUpdateDate.setVisibility(View.INVISIBLE);
			// A handed-over segment is applied once. Its mileage and index go onto the route,
			// then it is cleared so later loads take the strip's item.
			if (AppState.currentSegment != null) {
				// The index here was set by onResume from the segment's road id through
				// indexOfRoad.
				selectedRoad = roads.get(selectedIndex);
				selectedRoad.setProgress(AppState.currentSegment.getMileage());
				selectedRoad.setIndex(AppState.currentSegment.getIndex());
				AppState.currentSegment = null;
			}
			else {
				// Without a hand-off the strip's item is used, and reset clears any progress or
				// index left from an earlier hand-off.
				selectedRoad = (RoadDisplay)freeWayScroll.getAdapter().getItem(selectedIndex);
				selectedRoad.reset();
			}
			freeWayIcon.setBackgroundResource(selectedRoad.getIconRes());
			freeWayIcon.setText(selectedRoad.getLabel());
			freeWayIcon.setTextColor(RoadDisplay.colorForRoad(selectedRoad.getRoadId()));
			// Entry 0 labels the forward direction and entry 1 the reverse.
			forwardText.setText(selectedRoad.getDirections()[0]);
			reverseText.setText(selectedRoad.getDirections()[1]);
			loadTask = new RealtimeTrafficTask(progressBar, selectedRoad, app,
					roadList, cameraClickListener, 1,
					loadCallback).execute();
			break;
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        app = (MyApplication)getApplication();
        setContentView(R.layout.realtimetraffic);
        bindViews();
        bindListeners();
        roads = app.getAllRoutes();
		// indexOfRoad scans this same list, which is also given to the strip adapter.
		freeWayScroll.setAdapter(new FreeWayIconAdapter(app, R.layout.freewayicon_listitem, roads, freeWayScroll));
    }
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back clears both bars. On page 1 it asks to confirm leaving, and the key is always
			// consumed.
			progressBar.setVisibility(View.GONE);
	        messageBar.setVisibility(View.GONE);
	        
	        switch (currentPage) {
			case 1:
				app.confirmLeave(this);
				break;
	
			default:
				break;
			}
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
        // The stored intent is replaced only when the new one carries extras.
        if (intent.getExtras() != null) {
        	setIntent(intent);
        }
        super.onNewIntent(intent);
    }
    
    @Override
    protected void onPause() {
    	// A load still running stops here; onResume starts it again.
    	cancelLoad();
    	super.onPause();
    }
	
	@Override
    protected void onResume() {
		// Restores the pick kept in AppState across tab switches.
		selectedIndex = AppState.selectedRoadIndex;
		progressBar.setVisibility(View.GONE);
		messageBar.setVisibility(View.GONE);
		app.startDayNightBackground(bodyLayout);
		
		// A hand-off from another tab overrides the stored pick. Clearing selectedRoad forces the
		// item to be selected again below instead of resuming the old load.
		if (AppState.currentSegment != null) {
			selectedIndex = indexOfRoad(AppState.currentSegment.getRoadId());
			selectedRoad = null;
		}
		
		// selectedRoad is null on the first resume or after a hand-off, and in that case the strip
		// is asked to click the item rather than calling startLoad here.
		if (selectedRoad == null)
			freeWayScroll.clickItem(selectedIndex);
		// The load cancelled at pause, again for the same route and row.
		else if (loadTask == null)
			loadTask = new RealtimeTrafficTask(progressBar, selectedRoad, app,
					roadList, cameraClickListener, 1,
					loadCallback).execute();
		super.onResume();
	}
}
