/*
 * Fetches the next traffic tile for the app's matched position and road match. It retries in the
 * background until a tile arrives or the task is cancelled. Each failed attempt publishes its
 * exception, which deliverError turns into a user message for the listener, and a non-null tile
 * goes to onSuccess. No progress view is involved.
 */
package com.lantelix.android.itsgood.loader;

import android.os.AsyncTask;

import com.lantelix.android.itsgood.util.NetworkApi;
import com.lantelix.its.gis.mapdata.MapTile;
import com.lantelix.itsgood.MyApplication;

import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.params.HttpParams;

public class TrafficInfoTask extends AsyncTask<Void, Exception, MapTile> {
	
	private MyApplication app;
	private ResultListener listener;

	public TrafficInfoTask(MyApplication app, ResultListener listener) {
		this.app = app;
		this.listener = listener;
	}
	
	protected MapTile loadInfo(Void... params) {
		MapTile nextTrafficTile = null;
		if (isCancelled()) return nextTrafficTile;
		if (this.app.isNetworkAvailable()) {
			// The same HttpParams is built once before the loop and reused on every attempt.
			HttpParams httpParams = NetworkApi.createParams(5000);
			// 完成前重試
			OUTTER: while (true) {
				if (isCancelled()) {
					nextTrafficTile = null;
					break OUTTER;
				}
				try {
					nextTrafficTile = 
						app.getLiveDataSource().fetchRoute(app.getMatchedPosition().getName(),
																	app.getRoadMatch(), httpParams);
					// A null tile with no exception leads straight to another attempt, with no
					// delay between them.
					if (nextTrafficTile != null) break OUTTER;
				} catch (Exception ex) {
					// The loop keeps going after publishing, so a lasting failure sends the
					// listener one onError per attempt until the task is cancelled.
					this.publishProgress(ex);
				}
			}
		} else this.publishProgress(new Exception("Network unreachable"));
		return nextTrafficTile;
	}
	
	protected void deliverResult(MapTile result) {
		super.onPostExecute(result);
		if (!isCancelled() && result != null) {
			if (listener != null) {
				listener.onSuccess(result);
			}
		}
	}
	
	protected void deliverError(Exception... e) {
		super.onProgressUpdate(e);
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
	protected MapTile doInBackground(Void... params) {
		return this.loadInfo(params);
	}

	@Override
	protected void onPostExecute(MapTile result) {
		this.deliverResult(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Exception... values) {
		this.deliverError(values);
	}
	


}
