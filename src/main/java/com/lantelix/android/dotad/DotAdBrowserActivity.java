/*
 * Shows an ad's landing page in a web view, with back, forward and close controls, a progress bar,
 * and a pane for pages that a script opens as new windows. onCreate picks one of two chrome
 * clients by platform level, and both implement BrowserWindowControl. The back key, onPause and
 * the close button use that interface to hide a fullscreen video or close the sub-window before
 * they navigate. MainViewClient routes link schemes to other apps or back into the view, and the
 * script bridge lets the page query the screen, set orientation and start view intents. onResume
 * stamps pageStartTime, which onPause and the first onPageFinished turn into seconds for the usage
 * counters named in the launching intent.
 */
package com.lantelix.android.dotad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lantelix.android.dotad.ui.MyWebView;
import com.lantelix.android.usage.UsageTracker;
import com.lantelix.itsgood.R;

import java.lang.reflect.Method;
import java.util.Arrays;

public class DotAdBrowserActivity extends Activity {
	private MyWebView webView;
	private ViewGroup mainContent;
	private ViewGroup fullscreenContainer;
	private ViewGroup subWindowContainer;
	private BrowserWindowControl windowControl;
	private View prevButton;
	private View nextButton;
	private View closeSubWindowButton;
	private View pageNav;
	private ProgressBar progressBar;
	private Method onPauseMethod;
	private Method onResumeMethod;
	/**
	 * Bit mask that the page sets through the bridge; bit 1 makes onConfigurationChanged report
	 * orientation changes to the page's webActivityCallback function.
	 */
	private int callbackEnabled;
	/**
	 * Set in each onResume; both duration measurements subtract it from the current time.
	 */
	private long pageStartTime;
	
	/**
	 * Both ids come from the launching intent and default to -1, which turns that measurement off;
	 * aveLoadingTimeCounterId is also reset to -1 after its single recording.
	 */
	int stayingTimeCounterId; // for staying-time measurement
	int aveLoadingTimeCounterId;  // for average-loading-time

	/**
	 * Layout for the fullscreen custom view, filling its container and centred in it.
	 */
	static final FrameLayout.LayoutParams CENTERED_PARAMS =
			new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
	static final FrameLayout.LayoutParams MATCH_PARAMS =
			new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

	/**
	 * Lets the activity ask whichever chrome client is installed about fullscreen and sub-window
	 * state without knowing its class.
	 */
	private interface BrowserWindowControl {
		boolean hasCustomView();
		void hideCustomView();
		boolean hasSubWindow();
		void closeSubWindow(WebView view);
	}

	/**
	 * Chrome client used below the ECLAIR_MR1 platform level: it supports one sub-window but no
	 * fullscreen custom view, so hasCustomView returns false and hideCustomView does nothing.
	 */
	private class LegacyChromeClient extends WebChromeClient implements BrowserWindowControl {
		private Context context;
		private boolean pageLoading;
		private boolean subWindowOpen;

		public LegacyChromeClient(Context ctx) {
			super();
			context = ctx;
		}

		@Override
		public void closeSubWindow(WebView view) {
			onCloseWindow(view);
		}

		@Override
		public boolean hasSubWindow() {
			return subWindowOpen;
		}

		@Override
		public boolean hasCustomView() {
			return false;
		}

		@Override
		public void hideCustomView() {
		}

		@Override
		public void onCloseWindow(WebView view) {
			// Restores the main navigation bar and empties the pane; here the sub-window view is
			// only removed from the layout, not destroyed.
			subWindowContainer.setVisibility(View.GONE);
			subWindowContainer.removeAllViews();
			pageNav.setVisibility(View.VISIBLE);
			closeSubWindowButton.setVisibility(View.GONE);
			subWindowOpen = false;
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			// Only one sub-window at a time: returning false refuses the request for another.
			if (subWindowOpen) {
				return false;
			}

			WebView subView = new WebView(context);
			WebSettings settings = subView.getSettings();
			settings.setJavaScriptEnabled(true);
			
			// The same client serves the sub-window, so a window.close() there runs onCloseWindow
			// and a further window.open is refused while this one is open.
			subView.setWebChromeClient(this);
			subView.setWebViewClient(new PopupViewClient());
			subView.setLayoutParams(MATCH_PARAMS);
			subView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			subWindowContainer.addView(subView);

			// Handing the new view back through the message's transport and sending the message is
			// what completes the request and lets the web view load the new window's page into
			// subView.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(subView);
			resultMsg.sendToTarget();

			subWindowContainer.setVisibility(View.VISIBLE);
			subView.requestFocus(View.FOCUS_DOWN);
			pageNav.setVisibility(View.INVISIBLE);
			closeSubWindowButton.setVisibility(View.VISIBLE);
			subWindowOpen = true;
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// pageLoading keeps the bar from being toggled on every update: the bar is shown at
			// the first value below 100 and hidden when 100 arrives. Cookies are synced at each
			// 100, even if no lower value came first.
			if (newProgress==100) {
				if(pageLoading) {
					progressBar.setVisibility(View.GONE);
					pageLoading = false;
				}
				CookieSyncManager.getInstance().sync();
			} else if (!pageLoading){
				pageLoading = true;
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Chrome client for ECLAIR_MR1 and later: on top of the sub-window handling, it adds
	 * fullscreen custom views such as video, a video loading view and geolocation prompts.
	 */
	private class FullscreenChromeClient extends WebChromeClient implements BrowserWindowControl {
		private Context context;
		private LayoutInflater inflater;
		private View customView;
		private CustomViewCallback customViewCallback;
		private View videoLoadingView;
		private boolean pageLoading;
		private WebView subWindowView;
		private AlertDialog geolocationPrompt;

		public FullscreenChromeClient(Context ctx) {
			super();
			context = ctx;
			inflater = LayoutInflater.from(ctx);
		}

		private void setFullscreenFlag(boolean enabled) {
			// Clears the flag when enabled is true and sets it when false, so
			// setFullscreenFlag(false) puts the window into fullscreen and setFullscreenFlag(true)
			// takes it out; the mask limits setFlags to that one bit.
			int bits = enabled ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
			DotAdBrowserActivity.this.getWindow().setFlags(bits,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		@Override
		public void closeSubWindow(WebView view) {
			onCloseWindow(view);
		}

		@Override
		public boolean hasSubWindow() {
			return subWindowView != null;
		}

		@Override
		public boolean hasCustomView() {
			return customView != null;
		}

		@Override
		public void hideCustomView() {
			onHideCustomView();
		}

		@Override
		public View getVideoLoadingProgressView() {
			// Inflated once and reused for later videos.
			if (videoLoadingView == null)
				videoLoadingView = inflater.inflate(R.layout.dotad_video_loading_progress, null);
			return videoLoadingView;
		}

		@Override
		public void onCloseWindow(WebView view) {
			subWindowContainer.setVisibility(View.GONE);
			subWindowContainer.removeAllViews();
			pageNav.setVisibility(View.VISIBLE);
			closeSubWindowButton.setVisibility(View.GONE);
			// the main page may close its window too, with no sub-window open
			if (subWindowView != null) {
				subWindowView.destroy();
				subWindowView = null;
			}
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			if (subWindowView != null) {
				return false;
			}

			WebView subView = new WebView(context);
			WebSettings settings = subView.getSettings();
			settings.setJavaScriptEnabled(true); 
			
			subView.setWebChromeClient(this);
			subView.setWebViewClient(new PopupViewClient());
			subView.setLayoutParams(MATCH_PARAMS);
			subView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			subWindowContainer.addView(subView);

			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(subView);
			resultMsg.sendToTarget();

			subWindowContainer.setVisibility(View.VISIBLE);
			subView.requestFocus(View.FOCUS_DOWN);
			pageNav.setVisibility(View.INVISIBLE);
			closeSubWindowButton.setVisibility(View.VISIBLE);
			// Storing the view marks the sub-window as open; hasSubWindow and the next
			// onCreateWindow test it, and onCloseWindow destroys it.
			subWindowView = subView;
			return true;
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
			// Called when the platform withdraws a pending request; clearing the field lets a
			// later request start fresh.
			if (geolocationPrompt != null) {
				geolocationPrompt.dismiss();
				geolocationPrompt = null;
			}
		}

		// the user allows or denies each request; the answer is not retained
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			// Both buttons share this listener and tell themselves apart by which, so only the
			// positive button grants access.
			DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					geolocationPrompt = null;
					callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
				}
			};
			// The dialog is not cancelable, so it ends only through a button or through
			// onGeolocationPermissionsHidePrompt.
			geolocationPrompt = new AlertDialog.Builder(context)
					.setMessage(context.getString(R.string.dotad_geolocation_prompt, origin))
					.setPositiveButton(R.string.dotad_geolocation_allow, answer)
					.setNegativeButton(R.string.dotad_geolocation_deny, answer)
					.setCancelable(false)
					.show();
		}

		@Override
		public void onHideCustomView() {
			// Reverses onShowCustomView: removes and hides the video view, tells the page it is
			// hidden, then leaves fullscreen and shows the main content again.
			if (customView != null) {
				customView.setVisibility(View.GONE);
				fullscreenContainer.removeView(customView);
				customView = null;
				fullscreenContainer.setVisibility(View.GONE);
				customViewCallback.onCustomViewHidden();

				setFullscreenFlag(true);
				mainContent.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress == 100) {
				if(pageLoading) {
					progressBar.setVisibility(View.GONE);
					pageLoading = false;
				}
				CookieSyncManager.getInstance().sync();
			} else if (!pageLoading){
				pageLoading = true;
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second request while a view is already shown is answered at once as hidden, so the
			// page does not wait on it.
			if (customView != null) {
				callback.onCustomViewHidden();
				return;
			}

			fullscreenContainer.addView(view, CENTERED_PARAMS);
			customView = view;
			customViewCallback = callback;

			// Hiding the main content and bringing the container to the front lets the video cover
			// the whole window.
			mainContent.setVisibility(View.GONE);
			setFullscreenFlag(false);
			fullscreenContainer.setVisibility(View.VISIBLE);
			fullscreenContainer.bringToFront();
		}
	}

	// exposed to page scripts as "webActivity"
	final class WebActivityBridge {
		/**
		 * Bit 1 of the mask requests orientation events; see onConfigurationChanged.
		 */
		@JavascriptInterface
		public void enableCallback(int bits) {
			callbackEnabled = bits;
		}

		@JavascriptInterface
		public void finish() {
			DotAdBrowserActivity.this.finish();
		}

		@JavascriptInterface
		public void msgReady() {
		}

		@JavascriptInterface
		@SuppressWarnings("unused")
		public void goBack() {
			// called on the bridge's thread; the web view wants its own
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.goBack();
				}
			});
		}

		/**
		 * Bridge version reported to page scripts.
		 */
		@JavascriptInterface
		public int getVersion() {
			return 2;
		}
		
		@JavascriptInterface
		public int getOsSdkVersion() {
			return android.os.Build.VERSION.SDK_INT;
		}

		/**
		 * Uses the window's visible display frame, so system bars are left out; it is measured at
		 * each call, so it follows rotation.
		 */
		@JavascriptInterface
		public int getScreenWidth() {
			Rect rect = new Rect();
			Window window = DotAdBrowserActivity.this.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			return rect.width();
		}

		@JavascriptInterface
		public int getScreenHeight() {
			Rect rect = new Rect();
			Window window = DotAdBrowserActivity.this.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			return rect.height();
		}

		@JavascriptInterface
		public void debugLog(String msg) {
			Log.i("DotAdBrowserActivity", msg);
		}
		
		@JavascriptInterface
		public void setRequestedOrientation(int orientation) {
			// may override the preference
			DotAdBrowserActivity.this.setRequestedOrientation(orientation);
		}
		
		// only views of the links the page itself may open (see shouldOverrideUrlLoading)
		@JavascriptInterface
		public void startActivity(String action, String url) {
			// Only ACTION_VIEW with one of the listed schemes is started; any other action or
			// scheme, or a URL without a scheme, returns silently. Example: ACTION_VIEW with
			// "tel:123" passes, while an https URL with another action does not.
			String scheme = Uri.parse(url).getScheme();
			if (!Intent.ACTION_VIEW.equals(action) || scheme == null || !Arrays.asList("http", "https",
					"market", "mailto", "tel", "vnd.youtube", "geo").contains(scheme)) {
				return;
			}
			Intent intent=new Intent(action);
			intent.setData(Uri.parse(url));
			// CATEGORY_BROWSABLE limits the match to activities that accept links from a browser.
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			DotAdBrowserActivity.this.startActivity(intent);  
		}
	}

	private class MainViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
			// resetSync postpones the pending cookie sync while a page loads; onProgressChanged
			// syncs it when progress reaches 100.
			CookieSyncManager.getInstance().resetSync();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (aveLoadingTimeCounterId >= 0) {
				// only record the time of the 1st page to finish
				int loadingTime = (int)((System.currentTimeMillis() - pageStartTime) / 1000);
				// Integer division truncates: a page started at 10,000 ms and finished at 13,700
				// ms records 3 seconds, and a negative difference, such as after a clock change,
				// is clamped to 0.
				if (loadingTime < 0) loadingTime = 0;
				
				UsageTracker.recordDuration(DotAdBrowserActivity.this, aveLoadingTimeCounterId, loadingTime);
			
				// Setting the id to -1 is what limits the recording to the first page that
				// finishes.
				aveLoadingTimeCounterId = -1;
			}
			
			// The navigation buttons follow the history after each load.
			if (view.canGoBack()) {
				prevButton.setEnabled(true);
			} else {
				prevButton.setEnabled(false);
			}
			if (view.canGoForward()) {
				nextButton.setEnabled(true);
			} else {
				nextButton.setEnabled(false);
			}
			super.onPageFinished(view, url);
		}
		

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true for every URL means the view does not navigate by itself: market
			// links go to openMarketLink, the mail, phone, video and map schemes go to other apps,
			// about: URLs are dropped, and the rest are loaded into this view.
			if(url.startsWith("market:")){
				openMarketLink(url);
			}
			else if (url.startsWith("mailto:") || url.startsWith("tel:")  ||url.startsWith("vnd.youtube:") ||url.startsWith("geo:")) {
				try {
					// If the intent fails to start, for example because no app handles the scheme,
					// the error is printed and the page stays as it is.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (url.startsWith("about:")) {  
				// about: urls are blocked
			} else {
				view.loadUrl(url);
			}
			return true;
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs only when the page has set bit 1 through enableCallback; the new
		// Configuration.orientation is passed to the page as the value field, on the web view's
		// thread.
		if ((callbackEnabled & 1) != 0) {
			final int orientation = newConfig.orientation;
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("javascript:webActivityCallback({event:1,value:" + orientation + "})");
				}
			});			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.dotad_browser_activity);

		fullscreenContainer = (ViewGroup) findViewById(R.id.fullscreen_custom_content);
		mainContent = (ViewGroup) findViewById(R.id.main_content);
		progressBar = (ProgressBar) findViewById(R.id.load_progress);
		subWindowContainer = (ViewGroup) findViewById(R.id.subwin_container);

		webView = (MyWebView) findViewById(R.id.web_view);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		
		settings.setSupportZoom(true); // let the page support zoom
		settings.setBuiltInZoomControls(true);
		
		// Multiple-window support routes window.open to onCreateWindow; with automatic opening
		// off, scripts open windows only in response to a user gesture.
		settings.setSupportMultipleWindows(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		settings.setSaveFormData(true);
		settings.setSavePassword(true);
		
		// The extra settings apply from ECLAIR_MR1 on, the same level at which
		// FullscreenChromeClient is chosen below.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			WebSettingsHelper.applySettings(this, settings);
		}

		// Scripts reach WebActivityBridge as window.webActivity.
		webView.addJavascriptInterface(new WebActivityBridge(), "webActivity");
		
		try { // WebView.onPause/onResume are looked up by reflection
			// If a lookup fails, its field stays null and onPause or onResume skips that call; a
			// failed onPause lookup also leaves onResumeMethod null.
			onPauseMethod = WebView.class.getMethod("onPause", new Class[] {});
			onResumeMethod = WebView.class.getMethod("onResume", new Class[] {});
		} catch (Exception e) {
			// ignore exceptions
		}

		// Must exist before the clients and the lifecycle methods call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		webView.setWebViewClient(new MainViewClient());
		// The chosen client is also kept as windowControl, which the close button, the back key
		// and onPause use.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			LegacyChromeClient webChromeClient = new LegacyChromeClient(this);
			webView.setWebChromeClient(webChromeClient);
			windowControl = webChromeClient;
		} else {
			FullscreenChromeClient webChromeClient = new FullscreenChromeClient(this);
			webView.setWebChromeClient(webChromeClient);
			windowControl = webChromeClient;
		}

		pageNav = findViewById(R.id.page_nav);
		prevButton = findViewById(R.id.prev_page);
		prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goBack();
			}
		});
		
		nextButton = findViewById(R.id.next_page);
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goForward();
			}
		});

		closeSubWindowButton = findViewById(R.id.close_subwin);
		closeSubWindowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guards against a tap when no sub-window is open.
				if (windowControl.hasSubWindow()) {
					windowControl.closeSubWindow(webView);
				}
			}
		});
		
		findViewById(R.id.finish).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.goto_browser).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (webView.getUrl() == null) { // no page loaded yet
					return;
				}
				Intent intent = new Intent( Intent.ACTION_VIEW );
				intent.setData(Uri.parse(webView.getUrl()));
				startActivity(intent);
				
			}
		});
		
		findViewById(R.id.itsgood).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				webView.loadUrl("http://www.facebook.com/examplepage");
				
			}
		});
		
		// DotAdClickListener fills these extras; a missing counter id becomes -1, which turns that
		// measurement off.
		Intent intent = getIntent();
		String firstUrl = intent.getStringExtra("firstUrl");
		stayingTimeCounterId = intent.getIntExtra("stayingTimeCounterId", -1);
		aveLoadingTimeCounterId = intent.getIntExtra("aveLoadingTimeCounterId", -1);
		
		webView.loadUrl(firstUrl);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy(); 
		webView.getSettings().setBuiltInZoomControls(true); 
		webView.setVisibility(View.GONE);
		
		// destroy the web view only after the zoom controls have timed out, on the UI thread
		long delayMillis = ViewConfiguration.getZoomControlsTimeout();
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					webView.destroy();
				} catch (Throwable e) {
					// ignore exceptions
				}
				webView = null;
			}
		};
		// The Handler is bound to this thread's looper, and webView is set to null only when the
		// delayed task runs, so code that runs between onDestroy and the task still sees the view.
		new Handler().postDelayed(task, delayMillis);
	}

	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key unwinds one layer per press: fullscreen video first, then the sub-window,
		// then page history, and only after that it closes the activity; the key is consumed in
		// every case.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (windowControl.hasCustomView()) {
				windowControl.hideCustomView();
			} else if (windowControl.hasSubWindow()) {
				windowControl.closeSubWindow(webView);
			} else if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	 @Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
		
		// Staying time is the seconds since the last onResume, added to the counter at each pause
		// so that visits accumulate; resumed at 5,000 ms and paused at 65,900 ms, for example,
		// adds 60.
		if (stayingTimeCounterId >= 0) {
			// count the time
			long t = System.currentTimeMillis() - pageStartTime;
			UsageTracker.addCounter(this, stayingTimeCounterId, (int)(t / 1000));
		}
		
		if (onPauseMethod != null) { // pause the web view
			try {
				onPauseMethod.invoke(webView, (Object[]) null);
			} catch (Exception e) {
				// ignore exceptions
			}
		}
		
		// Leaving fullscreen on pause removes the video view and takes the window out of
		// fullscreen.
		if (windowControl.hasCustomView()) { // fullscreen
			windowControl.hideCustomView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
		// Restarts the timing for both the staying time and the first page's loading time.
		pageStartTime = System.currentTimeMillis();
		
		if (onResumeMethod != null) { // resume the web view
			try {
				onResumeMethod.invoke(webView, (Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Link handling for sub-windows: like MainViewClient, except that market, video and map URLs
	 * are loaded into the view instead of being handed to other apps.
	 */
	private class PopupViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
			CookieSyncManager.getInstance().resetSync();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("mailto:") || url.startsWith("tel:")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (url.startsWith("about:")) {
			} else {
				view.loadUrl(url);
			}
			return true;
		}
	};
	
	
	public void openMarketLink(String url){
		int paramStartIndex=url.indexOf("=");//market://details?id=com.android.vending
		if(paramStartIndex!=-1)
		{
			String packageName=url.substring(paramStartIndex+1);
			
			// launch the app if it is installed, otherwise open the market link
			try
			{
				// For an app that is not installed, getLaunchIntentForPackage returns null, so
				// addCategory throws and the catch falls back to opening the market link.
				Intent intent=getPackageManager().getLaunchIntentForPackage(packageName);
				intent.addCategory(Intent.CATEGORY_LAUNCHER); 
				startActivity(intent);
			}
			catch(Exception ex)
			{
				Intent intent=new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				// FLAG_ACTIVITY_NEW_TASK starts the store in a task of its own.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try
				{
					startActivity(intent);
				}
				catch(ActivityNotFoundException e) // no app store on the device
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	
}
