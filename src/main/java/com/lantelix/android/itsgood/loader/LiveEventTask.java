/*
 * Loads the live traffic event table in the background and shows it in a list. onPreExecute shows
 * the progress view and binds a new EventListAdapter built with the filter. doInBackground fetches
 * the events, and onPostExecute hands a RecordTable result to that adapter and any non-null result
 * to the listener. Exceptions pass through publishProgress to deliverError on the UI thread, which
 * turns them into short user messages. Each step checks both isCancelled and the stopped flag.
 */
package com.lantelix.android.itsgood.loader;

import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lantelix.android.itsgood.adapter.EventListAdapter;
import com.lantelix.android.itsgood.livedata.AllLiveEventDataHtml;
import com.lantelix.android.itsgood.model.EventHolder;
import com.lantelix.its.gis.mapdata.RecordTable;
import com.lantelix.itsgood.MyApplication;
import com.lantelix.itsgood.R;

import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

public class LiveEventTask extends AsyncTask<Void, Exception, Object> {
	
	private View progressView;
	private MyApplication app;
	private EventListAdapter adapter;
	private ListView listView;
	private EventHolder filter;
	private ResultListener listener;
	/**
	 * Set only in onCancelled, so callbacks that arrive after cancellation are dropped.
	 */
	private boolean stopped = false;
	
	public LiveEventTask(LinearLayout progressView, MyApplication app, ListView listView, EventHolder filter, ResultListener listener) {
		this.progressView = progressView;
		this.app = app;
		this.listView = listView;
		this.filter = filter;
		this.listener = listener;
	}
	
	protected Object loadEvents(Void... params) {
		Object result = null;
		if (isCancelled() || stopped) return result;
		try {
			if (!app.isNetworkAvailable()) throw new Exception("Network unreachable");
			result = app.getLiveDataSource().fetchAllEvents();
			// An empty live table falls back to parsing. The cast requires fetchAllEvents to return a
			// RecordTable, otherwise a ClassCastException is published as an error.
			if (((RecordTable) result).getRecords().size() == 0) {
				// If this parse throws, result still holds the empty table, so the listener can
				// get onError from the catch and afterwards onSuccess from onPostExecute.
				result = AllLiveEventDataHtml.parse();
			}
		} catch (Exception ex) {
			this.publishProgress(ex);
		}
		return result;
	}
	
	protected void deliverError(Exception... e) {
		super.onProgressUpdate(e);
		this.progressView.setVisibility(View.GONE);
		if (!isCancelled() && !stopped) {
			Exception exception = e[0];
			String msg = null;
			// Timeouts are matched by exception type first, then by message text. A null or
			// unrecognised message gives the generic failure text. "No route to host" and "Network
			// unreachable" give the no-network text, which also covers the exception loadEvents
			// throws itself. A message containing "timed out" gives the timeout text.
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
	protected Object doInBackground(Void... params) {
		return this.loadEvents(params);
	}

	@Override
	protected void onCancelled() {
		stopped = true;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		this.progressView.setVisibility(View.GONE);
		if (!isCancelled() && result != null && !stopped) {
			if (result instanceof RecordTable) {
				// adapter is set only in onPreExecute, so this relies on that step having run
				// without cancellation.
				adapter.loadEvents((RecordTable) result);
			}
			if (listener != null) {
				listener.onSuccess(result);
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (!isCancelled() && !stopped) {
			this.progressView.setVisibility(View.VISIBLE);
			adapter = new EventListAdapter(this.app, R.layout.trafficevent_page1_listitem, filter);
			this.listView.setAdapter(adapter);
		}
	}

	@Override
	protected void onProgressUpdate(Exception... values) {
		this.deliverError(values);
	}

}
