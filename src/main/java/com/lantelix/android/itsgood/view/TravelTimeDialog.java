package com.lantelix.android.itsgood.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lantelix.android.itsgood.adapter.CarListAdapter;
import com.lantelix.android.itsgood.adapter.FreeWayIconAdapter;
import com.lantelix.android.itsgood.model.RoadDisplay;
import com.lantelix.android.itsgood.model.SerializableRouteNode;
import com.lantelix.android.itsgood.util.UiConstants;
import com.lantelix.its.gis.RouteNode;
import com.lantelix.itsgood.MyApplication;
import com.lantelix.itsgood.R;

/**
 * Picks a start or end point: a freeway segment from iconScroll, then a node from the list. The
 * state is written only when Done is pressed with a node chosen.
 */
public class TravelTimeDialog extends Dialog {

	private MyApplication app;
	
	private View.OnClickListener confirmListener;
	/**
	 * 確認的view
	 */
	private Button doneButton;
	/**
	 * 要select的文字輔助說明
	 */
	private TextView selectText;
	/**
	 * 國道區段
	 */
	private LibHorizontalScrollView iconScroll;
	/**
	 * 交流道/系統交流道
	 */
	private ListView nodeList;
	
	private SerializableRouteNode state;
	/**
	 * state.getLocation()  出來的節點
	 * 會根據節點的不同不停的變動
	 * 1.如果selectNode == null 就取消
	 * 2.如果不是nul點了下確定後把更新state
	 */
	private RouteNode selectedNode;
	/**
	 * state.getName()
	 * 會根據節點的不同不停的變動 
	 * 1.如果selectNode == null 就取消
	 * 2.如果不是null點了下確定後把更新state
	 * 代表位置點名稱
	 * 
	 */
	private String selectedName;
	/**
	 * state.getForwardIndex()
	 * 會根據節點的不同不停的變動
	 * 1.如果selectNode == null 就取消
	 * 2.如果不是nul點了下確定後把更新state
	 */
	private int selectedIndex;
	/**
	 * state.getReverseIndex()
	 * 會根據節點的不同不停的變動 
	 * 1.如果selectNode == null 就取消
	 * 2.如果不是null點了下確定後把更新state
	 */
	private int selectedSubIndex;
	/**
	 *  目前選的國道區段
	 */
	private RoadDisplay selectedRoad;
	
	private CarListAdapter nodeAdapter;
	/**
	 * iconScroll onItemClick listener
	 * 1.取出點選的國道區段
	 * 2.用它建立nodeAdapter並設為nodeList的adapter
	 * 3.捲到state原本選的位置, 否則捲到nodeAdapter選的位置
	 */
	private AdapterView.OnItemClickListener iconClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// The icon position becomes the forward index, and the segment's road id replaces the
			// name. A node picked on another segment is dropped, so that Done never saves a node
			// with a segment it is not on.
			if (pos != selectedIndex) selectedNode = null;
			selectedIndex = pos;
			selectedRoad = (RoadDisplay) iconScroll.getAdapter().getItem(pos);
			selectedName = selectedRoad.getRoadId();	
			// A fresh adapter per segment, so any highlight from the previous segment is dropped.
			nodeAdapter = new CarListAdapter(app, R.layout.traveltime_page1_1listitem, selectedRoad);
			nodeList.setAdapter(nodeAdapter);

			int reverseIndex = state.getReverseIndex();
			// The saved node position is restored only when showing the segment the state was
			// saved on.
			if(reverseIndex != -1 && pos == state.getForwardIndex()) {
				nodeList.setSelection(reverseIndex);
			} else if(nodeAdapter.getSelectedIndex() >= 0){
				nodeList.setSelection(nodeAdapter.getSelectedIndex());
			}
		}
	};
	/**
	 * node (交流道/收費站)
	 * onItemClick
	 * 1.nodeAdapter.setHighlighted(pos); (highlight user選的位置並記下節點)
	 * 
	 */
	private AdapterView.OnItemClickListener nodeClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// The list position is later stored as the reverse index.
			selectedSubIndex = pos;
			nodeAdapter.setHighlighted(pos);
			selectedNode =  (RouteNode)nodeList.getAdapter().getItem(pos);
		}
	};
	
	public TravelTimeDialog(Context context, MyApplication app, View.OnClickListener confirmListener) {
		super(context);
		this.app = app;
		this.confirmListener = confirmListener;
	}
	/**
	 * 去綁定view
	 */
	public void bindViews() {
		// Requires setContentView to have run first, or every lookup returns null.
		iconScroll = (LibHorizontalScrollView) findViewById(R.id.freeWayIconScroll);
		doneButton = (Button)findViewById(R.id.done);
		selectText = (TextView)findViewById(R.id.selectText);
		System.out.println("selectText"+ selectText);
		nodeList = (ListView)findViewById(R.id.nodeList);
	}
	/**
	 * 根據這個state 
	 * 1.設定目前選的節點, 名稱與index
	 * 2.依起點/終點設定提示文字
	 * 3.點選state的國道區段
	 * @param state
	 */
	public void bindState(SerializableRouteNode state) {
		// Call after onCreate, because selectText and iconScroll must already be bound.
		this.state = state;
		
		
		selectedNode = state.getLocation();
		selectedName = state.getName();
		selectedIndex = state.getForwardIndex();
		selectedSubIndex = state.getReverseIndex();
		
		// Id 0 shows the start-point prompt; any other id shows the end-point prompt.
		if(state.getId() == 0) {
			selectText.setText("請選擇起點查詢");
		} else {
			selectText.setText("請選擇終點查詢");
		}
		// A forward index of -1 falls back to the first segment.
		int pos = 0;
		if(state.getForwardIndex() != -1) {
			pos = state.getForwardIndex();
		}
		// When the strip is not laid out yet, the click is replayed after setup. It runs
		// iconClickListener, which overwrites selectedIndex and selectedName from the segment.
		iconScroll.clickItem(pos);
	}
	
	public void setListeners() {
		/**
		 * 1.國道標地那個scrollView(iconScroll)的on item click
		 * 2.node listView on item click
		 * 3.conform button on click
		 */
		iconScroll.setOnItemClickListener(iconClickListener);
		nodeList.setOnItemClickListener(nodeClickListener);
		doneButton.setOnClickListener(new View.OnClickListener() {
			/**
			 * 1.首先判斷是否為null
			 * 2.如果不是null 則 這個state setName 
			 * 3.如果不是null 則 這個state setLocation
			 * 4.如果不是null 則 這個state setForwardIndex
			 * 5.如果不是null 則 這個state setReverseIndex
			 * 6.用view(doneButton)帶著state 呼叫confirmListener
			 * 7.dismiss
			 */
			public void onClick(View v) {
				// Without a node, the dialog closes without changing state or calling
				// confirmListener.
				if (selectedNode == null) {
					dismiss();
					return;
				}
				/**
				 * 
				 * set name,set location,set index,set reverseIndex  
				 */
				state.setName(selectedName);
				state.setLocation(selectedNode);
				state.setForwardIndex(selectedIndex);
				state.setReverseIndex(selectedSubIndex);
				
				// The state travels to confirmListener as the button's tag under R.id.done.
				v.setTag(R.id.done, state);
				confirmListener.onClick(v);
				dismiss();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.traveltime_page1_1);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);
		
		bindViews();
		setListeners();
		
		// Set after setListeners, so the first item click reaches iconClickListener.
		iconScroll.setAdapter(new FreeWayIconAdapter(app, (R.layout.freewayicon_listitem),
				app.getSelectableRoutes(UiConstants.limitedRoutes), iconScroll)); 
	}

}
