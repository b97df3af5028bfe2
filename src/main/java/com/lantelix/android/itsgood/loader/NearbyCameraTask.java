/*
 * Gets the nearby cameras from the MyApplication passed to execute, off the UI thread. The
 * progress view is shown meanwhile, and the list goes to the listener on success. Errors arriving
 * through onProgressUpdate reach the listener unchanged, without the message mapping the other
 * tasks apply.
 */
package com.lantelix.android.itsgood.loader;

import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import com.lantelix.android.itsgood.adapter.CameraItem;
import com.lantelix.itsgood.MyApplication;

import java.util.ArrayList;

public class NearbyCameraTask extends AsyncTask<MyApplication, Exception, ArrayList<CameraItem>> {
	
	private View progressView;
	private ResultListener listener;

	public NearbyCameraTask(LinearLayout progressView, ResultListener listener) {
		this.progressView = progressView;
		this.listener = listener;
	}
	
	protected ArrayList<CameraItem> loadCameras(MyApplication... param) {
		// A cancelled task yields an empty list rather than null. execute must receive at least
		// one MyApplication, because param[0] is read without a check.
		if (isCancelled()) return new ArrayList<CameraItem>();
		return param[0].getNearbyCameras();
	}
	
	protected void deliverResult(ArrayList<CameraItem> result) {
		super.onPostExecute(result);
		this.progressView.setVisibility(View.GONE);
		if (!isCancelled() && listener != null) {
			listener.onSuccess(result);
		}
	}
	
	protected void deliverError(Exception... e) {
		super.onProgressUpdate(e);
		this.progressView.setVisibility(View.GONE);
		if (!isCancelled()) {
			Exception exception = e[0];
			if (listener != null) {
				listener.onError(exception);
			}
		}
	}

	@Override
	protected ArrayList<CameraItem> doInBackground(MyApplication... param) {
		return this.loadCameras(param);
	}

	@Override
	protected void onPostExecute(ArrayList<CameraItem> result) {
		this.deliverResult(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (!isCancelled()) this.progressView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onProgressUpdate(Exception... values) {
		this.deliverError(values);
	}

	
}
