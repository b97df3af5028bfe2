/*
 * Shows one page whose WebView loads the application's road camera list URL, with a progress bar
 * while loading and a message bar on failure. onResume drives loading, reloading when the last
 * successful load is too old. The WebViewClient records each outcome in lastLoadTime. Tapped links
 * open in DotAdBrowserActivity, and the back key asks the application to confirm leaving.
 */
package com.lantelix.itsgood;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantelix.android.dotad.DotAdBrowserActivity;

public class DotAdActivity extends Activity implements ActivityHost {

	/**
	 * Only page 1 is handled by the switches below; any other value changes nothing visible.
	 */
	private int currentPage = 1;
	private boolean paused;
	private LinearLayout pageLayout;
	private LinearLayout progressBar;
	private LinearLayout msgBar;
	private TextView titleView;
	private Button backButton;
	private Button logoButton;
	private TextView updateDateView;
	private WebView adWebView;
	/**
	 * Starts at 0 so the first onResume loads the page. Later it holds the time of the last
	 * successful load, or -1 while a failed load finishes.
	 */
	private long lastLoadTime;
	private MyApplication app;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.back:
				setPage(1);
				break;
			case R.id.logo:
				MainActivity.showDialog();
				break;
			}
		}
	};

	private void openBrowser(String url) {
		Intent intent = new Intent(this, DotAdBrowserActivity.class);
		intent.putExtra("firstUrl", url);
		startActivity(intent);
	}

	private void handleBack() {
		progressBar.setVisibility(View.GONE);
		msgBar.setVisibility(View.GONE);
		switch (currentPage) {
		case 1:
			app.confirmLeave(this);
			break;
		}
	}

	@Override
	public void refresh() {
		// Reuses onResume, so a refresh reloads only under the same 30-minute rule and also
		// increments the usage counter.
		onResume();
	}

	public void showPage(int page) {
		setPage(page);
		loadAdPage();
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	public void setPage(int page) {
		currentPage = page;
		switch (currentPage) {
		case 1:
			pageLayout.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.GONE);
			break;
		}
	}

	public void bindViews() {
		pageLayout = (LinearLayout) findViewById(R.id.page1);
		progressBar = (LinearLayout) findViewById(R.id.progress_bar);
		msgBar = (LinearLayout) findViewById(R.id.msg_bar);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.tab6_name);
		backButton = (Button) findViewById(R.id.back);
		logoButton = (Button) findViewById(R.id.logo);

		adWebView = (WebView) findViewById(R.id.adList);
		// The WebView stays hidden until a load succeeds, so a failed page is never shown.
		adWebView.setVisibility(View.GONE);
		adWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		adWebView.setHorizontalScrollBarEnabled(false);
		adWebView.setHorizontalScrollbarOverlay(true);

		WebSettings webSettings = adWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		adWebView.setWebViewClient(new WebViewClient() {
					//函式名稱:onPageFinished
					//功能描述:當網頁資料載入完成的時候被呼叫
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						// A load that finishes after onPause leaves the views untouched.
						if (!paused) {
							progressBar.setVisibility(View.GONE);
							if (lastLoadTime == -1) {
								adWebView.setVisibility(View.GONE);
								// Resetting to 0 makes the next onResume retry, since the elapsed
								// time then exceeds the limit.
								lastLoadTime = 0;
								app.showMessage(msgBar, "網路連線失敗!");
							} else {
								lastLoadTime = System.currentTimeMillis();
								adWebView.setVisibility(View.VISIBLE);
							}
						}
					}
					//函式名稱:onReceivedError
					//功能描述:用來處理網路在載入的時候產生錯誤
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						lastLoadTime = -1;
						super.onReceivedError(view, errorCode, description,
								failingUrl);
					}
					//函式名稱:shouldOverrideUrlLoading
					//功能描述:透過html的超結鏈接,點擊下一個連結的時候被呼叫
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// Every link goes to the browser activity under the firstUrl extra, and
						// returning true keeps this view on the list.
						openBrowser(url);
						return true;
					}
				});

		updateDateView = (TextView) findViewById(R.id.captionUpdateDate);
		updateDateView.setVisibility(View.INVISIBLE);
	}

	public void bindListeners() {
		backButton.setOnClickListener(clickListener);
		logoButton.setOnClickListener(clickListener);
	}

	public void loadAdPage() {
		switch (currentPage) {
		case 1:
			adWebView.loadUrl(app.roadCamPathUrl);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before bindViews, whose findViewById calls would otherwise return
		// null.
		setContentView(R.layout.hwacomad);
		app = (MyApplication) getApplication();
		bindViews();
		bindListeners();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//函式名稱:onKeyDown
		//功能描述:使用前提是activity要onCreate創立視窗畫面後,創建一個回傳鍵為事件來監聽點擊的動作
		//參數說明:按鍵代號,按鍵事件
		//回傳值:布林值
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onPause() {
		// This is set first so that a finish callback arriving after the pause is ignored.
		paused = true;
		adWebView.stopLoading();
		super.onPause();
	}

	@Override
	protected void onResume() {
		paused = false;
		progressBar.setVisibility(View.GONE);
		msgBar.setVisibility(View.GONE);
		app.getUsageAgent().incrementCounter(11);
		// reload when the last successful load is older than 30 minutes
		if (System.currentTimeMillis() - lastLoadTime > 1800000L) {
			// A load at 10:00 followed by a resume at 10:20 keeps the page, while a resume at
			// 10:31 reloads it.
			progressBar.setVisibility(View.VISIBLE);
			showPage(1);
		}
		super.onResume();
	}

}
