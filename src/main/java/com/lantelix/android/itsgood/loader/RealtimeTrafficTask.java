/*
 * Loads live data for one road into a list of that road's route nodes. The constructor hides the
 * list and bumps a usage counter. In mode 1, onPreExecute builds a new RealtimeTrafficAdapter with
 * one CameraTag per segment; in mode 2 it takes the adapter already on the list. doInBackground
 * fetches the road's RouteSection. deliverResult pushes it into the adapter, picks a row to scroll
 * to in mode 1, and notifies the listener. Success, error and cancellation each end by showing the
 * list and hiding the progress view.
 */
package com.lantelix.android.itsgood.loader;

import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lantelix.android.itsgood.adapter.CameraTag;
import com.lantelix.android.itsgood.adapter.RealtimeTrafficAdapter;
import com.lantelix.android.itsgood.model.RoadDisplay;
import com.lantelix.its.gis.RouteNode;
import com.lantelix.its.gis.mapdata.RouteSection;
import com.lantelix.itsgood.MyApplication;
import com.lantelix.itsgood.R;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;

public class RealtimeTrafficTask extends AsyncTask<Void, Exception, RouteSection> {

	private RoadDisplay query;
	private MyApplication app;
	private RealtimeTrafficAdapter adapter;
	private ListView listView;
	private LinearLayout progressView;
	private View.OnClickListener clickListener;
	/**
	 * 1 builds a fresh adapter and restores a scroll position. 2 reuses the list's current
	 * adapter. Any other value assigns no adapter in onPreExecute.
	 */
	private int mode;
	private ResultListener listener;
	
	public RealtimeTrafficTask(LinearLayout progressView, RoadDisplay query, MyApplication app, ListView listView, View.OnClickListener clickListener, int mode, ResultListener listener) {
		this.query = query;
		this.app = app;
		this.listView = listView;
		this.progressView = progressView;
		this.clickListener = clickListener;
		this.mode = mode;
		this.listener = listener;
		this.listView.setVisibility(View.GONE);
		// Counted once per task construction, on the constructing thread, before execute is
		// called.
		this.app.getUsageAgent().incrementCounter(3);
	}
	
	protected RouteSection loadData(Void... param) {
		if (isCancelled()) return null;
		try {
			if (!app.isNetworkAvailable()) throw new Exception("Network unreachable");
			RouteSection rs = this.app.getLiveDataSource().fetchRoadData(query.getRoadId());
			return rs;
		} catch (Exception e) {
			e.printStackTrace();
			publishProgress(e);
			return null;
		}
	}
	
	protected void deliverResult(RouteSection result) {
		super.onPostExecute(result);
		this.progressView.setVisibility(View.GONE);
		this.listView.setVisibility(View.VISIBLE);
		if (!isCancelled() && result != null) {
			// The adapter is refreshed before a row is selected: its refresh would drop a pending
			// selection while the window is in touch mode.
			adapter.updateSection(result);
			int s = -1;
			if (this.mode == 1) {
				// Rows are chosen in this order: the query's progress, which the adapter maps to a
				// row; then the query's stored index; then the adapter's current selection. At
				// each stage -1 means unset.
				if (this.query.getProgress() != -1) s = this.adapter.positionForProgress(query.getProgress());
				else if (this.query.getIndex() != -1) s = this.query.getIndex();
				else if (this.adapter.getSelectedPosition() >= 0) s = this.adapter.getSelectedPosition();
				if (s != -1) {
					// Stepping back one row leaves the target second from the top: for example,
					// row 5 scrolls to 4. Row 0 stays at 0.
					if (s != 0) s--;
					listView.setSelection(s);
				}
			}
			if (listener != null) {
				listener.onSuccess(result);
			}
		}
	}
	
	protected void deliverError(Exception... e) {
		super.onProgressUpdate(e);
		this.listView.setVisibility(View.VISIBLE);
		this.progressView.setVisibility(View.GONE);
		if (!isCancelled()) {
			Exception exception = e[0];
			String msg = null;
			if (exception instanceof SocketTimeoutException || exception instanceof ConnectTimeoutException)
				msg = "連線逾時";
			else if (exception instanceof SocketTimeoutException)
				msg = "連線逾時";
			else if (exception instanceof ConnectTimeoutException)
				msg = "連線逾時";
			else {
				String sysMsg = exception.getMessage();
				if (sysMsg == null) msg = "連線失敗";
				else {
					if ("No route to host".equals(sysMsg)) msg = "沒有網路";
					else if ("Network unreachable".equals(sysMsg)) msg = "沒有網路";
					else if (sysMsg.indexOf("timed out") != -1) msg = "連線逾時";
					else msg = "連線失敗";
				}
			}
			if (listener != null) {
				listener.onError(new Exception(msg));
			}
		}
	}

	@Override
	protected RouteSection doInBackground(Void... param) {
		return this.loadData(param);
	}

	@Override
	protected void onPostExecute(RouteSection result) {
		this.deliverResult(result);
	}

	/**
	 * A cancelled load shows the list again and hides the progress view, as a finished one does.
	 */
	@Override
	protected void onCancelled() {
		this.progressView.setVisibility(View.GONE);
		this.listView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (!isCancelled()) {
			this.progressView.setVisibility(View.VISIBLE);
			if (this.mode == 1) {
				ArrayList<CameraTag> tags = new ArrayList<CameraTag>();
				// Tags are built in segment order on the UI thread, so the node rows appear before
				// the live data arrives.
				ArrayList<RouteNode> rns = app.getSegments(this.query.getRoadId(), false);
				String roadId = this.query.getRoadId();
				for (int i = 0; i < rns.size(); i++) {
					RouteNode rn = rns.get(i);
					CameraTag t = new CameraTag();
					t.setNode(rn);
					t.setRoadId(roadId);
					tags.add(t);
				}
				adapter = new RealtimeTrafficAdapter(app, R.layout.realtimetraffic_page1_listitem, tags, this.query, this.clickListener);
				listView.setAdapter(adapter);
				listView.setVisibility(View.VISIBLE);
			} else if (this.mode == 2) {
				this.adapter = (RealtimeTrafficAdapter) this.listView.getAdapter();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Exception... values) {
		this.deliverError(values);
	}

}
