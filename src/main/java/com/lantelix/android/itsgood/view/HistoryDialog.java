package com.lantelix.android.itsgood.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lantelix.android.itsgood.adapter.RouteListAdapter;
import com.lantelix.android.itsgood.model.AppState;
import com.lantelix.itsgood.MyApplication;
import com.lantelix.itsgood.R;

/**
 * Title-less dialog listing the route history (AppState.routeHistory, most recent first). A pick goes
 * to the caller's listener with the list as parent, then the dialog closes.
 */
public class HistoryDialog extends Dialog {

	private MyApplication app;
	private AdapterView.OnItemClickListener itemClickListener;

	public HistoryDialog(Context context, MyApplication app, AdapterView.OnItemClickListener itemClickListener) {
		super(context);
		this.app = app;
		this.itemClickListener = itemClickListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.history_dialog);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);

		ListView historyList = (ListView) findViewById(R.id.historyList);
		// the list itself, not a copy, so the positions index AppState.routeHistory
		historyList.setAdapter(new RouteListAdapter(app, R.layout.history_listitem, AppState.routeHistory));
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				itemClickListener.onItemClick(parent, view, position, id);
				dismiss();
			}
		});
	}
}
