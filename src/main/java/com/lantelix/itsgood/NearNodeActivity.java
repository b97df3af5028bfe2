/*
 * Lists cameras near the current position and hands the one the user picks to the live traffic
 * tab. onCreate binds views and listeners and registers the ad broadcast receiver, and onResume
 * hooks up the ad rotator and calls showPage(1). showPage resets the layout and starts a
 * NearbyCameraTask, whose result comes back through loadCallback. Only one load is held in
 * loadTask, and cancelLoad drops it before each new load and on pause. A pick writes a fresh
 * TrafficSegment into AppState.currentSegment and switches tabs, and onDestroy undoes the receiver
 * and the rotator.
 */
package com.lantelix.itsgood;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lantelix.android.dotad.DotAdClickListener;
import com.lantelix.android.dotad.ui.DotAdScrollView;
import com.lantelix.android.itsgood.adapter.CameraItem;
import com.lantelix.android.itsgood.adapter.InterchangeAdapter;
import com.lantelix.android.itsgood.loader.NearbyCameraTask;
import com.lantelix.android.itsgood.loader.ResultListener;
import com.lantelix.android.itsgood.model.AppState;
import com.lantelix.android.itsgood.model.TrafficSegment;

import java.util.ArrayList;

public class NearNodeActivity extends Activity implements ActivityHost {
	private int currentPage = 1;
	private LinearLayout pageLayout;
	private LinearLayout progressBar;
	private LinearLayout messageBar;
	private Button backButton;
	private Button updateTitleButton;
	private Button logoButton;
	private DotAdScrollView dotAdView;
	private DotAdClickListener adRotator;
	private TextView captionUpdateDate;
	private TextView titleText;
	private ListView interchangeList;
	private MyApplication app;
	/**
	 * The running nearby-camera load, or null once it has been cancelled.
	 */
	private AsyncTask<?,?,?> loadTask;
			
	/**
	 * Both bars are hidden first. Only page 1 has an action, which asks the application to confirm
	 * leaving, and any other page just stays where it is.
	 */
	private void goBack() {
		progressBar.setVisibility(View.GONE);
        messageBar.setVisibility(View.GONE);
        
		switch (currentPage) {
		case 1:
			app.confirmLeave(this);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Nulling the field after cancelling makes a second call do nothing, so onPause and startLoad
	 * can both call this safely.
	 */
	private void cancelLoad() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}
	
	@Override
	public void refresh() {
		// Runs the whole resume path, so a refresh hides the bars, rebinds the ad listener and
		// reloads page 1.
		onResume();
	}
	
	// 頁面顯示動作
	public void showPage(int pageNo) {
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
			updateTitleButton.setVisibility(Button.VISIBLE);
			messageBar.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			break;

			default:
			break;
		}
	}

	// 綁定畫面功件
	public void bindViews() {
		dotAdView = (DotAdScrollView)this.findViewById(R.id.dotad);
		// The rotator ties the ad view to the application's ad manager. onResume makes it the
		// manager's listener each time the screen comes back.
		adRotator = new DotAdClickListener(this,
				dotAdView, app.getDotAdManager(), 4000L, 0, 1, 2);
		adRotator.setCategoryCounters(ItsGoodPanel.sharedCounters);

		titleText = (TextView) this.findViewById(R.id.title);
		titleText.setText(R.string.tab4_name);
		backButton = (Button) this.findViewById(R.id.back);
		logoButton = (Button) this.findViewById(R.id.logo);
		pageLayout = (LinearLayout) this.findViewById(R.id.page1);
		progressBar = (LinearLayout) this.findViewById(R.id.progress_bar);
		messageBar = (LinearLayout) this.findViewById(R.id.msg_bar);
		updateTitleButton = (Button) this.findViewById(R.id.update_title);
		interchangeList = (ListView)this.findViewById(R.id.interchangeList);
		captionUpdateDate = (TextView)this.findViewById(R.id.captionUpdateDate);
		// The update-date caption is hidden here and nothing in this screen makes it visible
		// again.
		captionUpdateDate.setVisibility(View.INVISIBLE);
	}

	// 綁定功件事件
	public void bindListeners() {
		backButton.setOnClickListener(clickListener);
		logoButton.setOnClickListener(clickListener);
		updateTitleButton.setOnClickListener(clickListener);
		interchangeList.setOnItemClickListener(itemClickListener);
	}

	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// A usage count is recorded before the hand-off.
			app.getUsageAgent().incrementCounter(9);
			CameraItem camera  = ((CameraItem)interchangeList.getAdapter().getItem(position));
			String routeId = camera.getRouteId();
			int nodeIndex = camera.getIndex();
			// A new segment is built on every pick. The camera's node index is stored through
			// setIndex, and RealTimeTrafficActivity reads it back with getIndex as the
			// route's index. The route id becomes the road id used to find the route.
			AppState.currentSegment = new TrafficSegment();
			AppState.currentSegment.setRoadId(routeId);
			AppState.currentSegment.setIndex(nodeIndex);
			
			
			// On its next resume the traffic tab finds currentSegment set and selects the route
			// from it.
			MainActivity.selectTab("RealTimeTrafficActivity");
		}
	}; 
	
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// 根据按下的功件 ID 判断動作
			switch (view.getId()) {
			case R.id.back:  // 回上一頁
				goBack();
				break;
			case R.id.update_title: // 重新載入清單
				showPage(1);
				break;
			case R.id.logo:
				MainActivity.showDialog();
				break;
			}
		}
	};
	
	private ResultListener loadCallback = new ResultListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(Object result) {
			// A null result means the position could not be found. An empty list still replaces
			// the adapter, so old rows are cleared before the "none nearby" message shows.
			if (result == null) {
				app.showMessage(messageBar, "找不到目前位置經緯度!\n請開啟網路或GPS定位功能!");
			} else {
				ArrayList<CameraItem> camerasItem = (ArrayList<CameraItem>)result;
				interchangeList.setAdapter(new InterchangeAdapter(app, R.layout.nearinterchange_page1_listitem, camerasItem));
				if (camerasItem.size() == 0) {
					app.showMessage(messageBar, "附近1000公里內無交流道");
				}
			}
		}

		@Override
		public void onError(Exception e) {
			app.showBriefMessage(messageBar, e.getMessage());
		}
	};
	
	private BroadcastReceiver adReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the ad broadcast for the road-camera package is acted on, and it opens that app
			// with no route and a mileage of 0.
			if ("com.lantelix.android.dotad.DotAdAdaptor.broadcast".equals(action)) {
				String pkg = intent.getStringExtra("pkg");
				if ("com.lantelix.android.roadcam".equals(pkg)) {
					app.callRoadCamApp(NearNodeActivity.this, null, 0.0F);
				}
			}
		}
	};

    // 開啟頁面時載入資料
	public void startLoad() {
		switch (currentPage) {
		case 1:
			// The previous task is cancelled first, so loadTask only ever holds the newest one.
			cancelLoad();
		    loadTask = new NearbyCameraTask(progressBar, loadCallback).execute(app);
			break;
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication)getApplication();
        setContentView(R.layout.nearinterchange);
        bindViews();
        bindListeners();
        // Registered here and unregistered in onDestroy, so the pair follows the activity's whole
        // life.
        registerReceiver(adReceiver, new IntentFilter("com.lantelix.android.dotad.DotAdAdaptor.broadcast"));
    }
	
	@Override
    protected void onDestroy() {
        unregisterReceiver(adReceiver);
        adRotator.detach();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed and routed through goBack, so the activity never finishes here
		// directly.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		// A load cut off here is not resumed. onResume starts a fresh one through showPage(1).
		cancelLoad();
		super.onPause();
	}
	
	@Override
    protected void onResume() {
		progressBar.setVisibility(View.GONE);
		messageBar.setVisibility(View.GONE);
		// The ad manager's listener is pointed back at this screen's rotator on every resume.
		app.getDotAdManager().setListener(adRotator);
		showPage(1);
		super.onResume();
    }
}
