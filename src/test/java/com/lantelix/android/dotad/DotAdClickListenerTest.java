package com.lantelix.android.dotad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lantelix.itsgood.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubserver.AppHost;
import stubserver.StubServer;

/** Taps on the strip's ads, from the app's start: the in-app browser and its page's calls, a link no app opens, and the RoadCam app's ad. The app's clock is the host's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lantelix.")
public class DotAdClickListenerTest {
	private final AppHost host = new AppHost();

	/** The server's own ad links again after a test that changed one. */
	@After
	public void plainLinks() {
		StubServer.firstAdLink = null;
	}

	/** Starts the app, opens tab 4 and taps the strip's ad at index; returns the activity it starts, if any. */
	private Intent tap(int index) {
		AppHost.clockFromNow();
		host.startToTabs();
		View strip = host.openTab(4).findViewById(R.id.dotad);
		AppHost.idle(5000);
		// the starts before the tap (the permission request) are not its
		while (shadowOf(host.app).getNextStartedActivity() != null);
		// as on a phone, the tap's start throws when no app takes its intent
		shadowOf(host.app).checkActivities(true);
		((ViewGroup) ((ViewGroup) strip).getChildAt(0)).getChildAt(index).performClick();
		shadowOf(host.app).checkActivities(false);
		AppHost.idle(100);
		return shadowOf(host.app).getNextStartedActivity();
	}

	@Test
	public void tapOpensTheBrowserOnTheAdWhoseButtonsBridgeAndTimesWork() throws Exception {
		Intent intent = tap(0);
		String url = host.app.rcMetadataUrl.replace("rcMetadata_v3.json", "msg/1.html");
		assertEquals(DotAdBrowserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra("firstUrl"));
		ActivityController<DotAdBrowserActivity> controller = Robolectric.buildActivity(DotAdBrowserActivity.class, intent).setup();
		DotAdBrowserActivity browser = controller.get();
		WebView web = browser.findViewById(R.id.web_view);
		ShadowWebView page = shadowOf(web);
		assertEquals(url, page.getLastLoadedUrl());
		// the page takes 3 s; then back is open and forward is not
		AppHost.idle(3000);
		page.setCanGoBack(true);
		page.getWebViewClient().onPageFinished(web, url);
		View back = browser.findViewById(R.id.prev_page);
		assertTrue(back.isEnabled());
		assertFalse(browser.findViewById(R.id.next_page).isEnabled());
		back.performClick();
		assertEquals(1, page.getGoBackInvocations());
		browser.findViewById(R.id.goto_browser).performClick();
		Intent outside = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(url, outside.getDataString());
		// the page's script closes the browser through the bridge, which pages reach only where annotated
		Object bridge = page.getJavascriptInterface("webActivity");
		Method finish = bridge.getClass().getMethod("finish");
		assertNotNull(finish.getAnnotation(JavascriptInterface.class));
		AppHost.idle(5000);
		finish.invoke(bridge);
		assertTrue(browser.isFinishing());
		controller.pause();
		// the usage report carries the tap (counter 0), the 8 s stay (1) and the 3 s load (2)
		int before = StubServer.reports.size();
		host.app.getUsageAgent().reportUsageData();
		for (int i = 0; i < 100 && StubServer.reports.size() == before; i++)
			Thread.sleep(50);
		String report = StubServer.reports.get(before).toString();
		assertTrue(report, report.contains("c0:1, c1:8, c2:3,"));
	}

	@Test
	public void pageOpensOnlyViewsOutsideAsksBeforeTheLocationAndMayCloseItsOwnWindow() {
		Intent intent = tap(0);
		DotAdBrowserActivity browser = Robolectric.buildActivity(DotAdBrowserActivity.class, intent).setup().get();
		WebView web = browser.findViewById(R.id.web_view);
		ShadowWebView page = shadowOf(web);
		// the page's script opens a link outside; a call it does not place
		DotAdBrowserActivity.WebActivityBridge bridge = (DotAdBrowserActivity.WebActivityBridge) page.getJavascriptInterface("webActivity");
		String url = intent.getStringExtra("firstUrl");
		bridge.startActivity(Intent.ACTION_VIEW, url);
		assertEquals(url, shadowOf(browser).getNextStartedActivity().getDataString());
		bridge.startActivity(Intent.ACTION_CALL, "tel:0800000000");
		assertNull(shadowOf(browser).getNextStartedActivity());
		// the page's request for the location waits for the user's answer
		List<String> answers = new ArrayList<String>();
		page.getWebChromeClient().onGeolocationPermissionsShowPrompt(StubServer.baseUrl() + "/",
				(origin, allow, retain) -> answers.add(allow + " " + retain));
		assertTrue(answers.isEmpty());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle(100);
		assertEquals("[false false]", answers.toString());
		// the page closes its own window: the browser stays as it is
		page.getWebChromeClient().onCloseWindow(web);
		assertTrue(browser.findViewById(R.id.page_nav).isShown());
	}

	@Test
	public void adLinkThatNoAppOpensLeavesTheTabAsItIs() {
		StubServer.firstAdLink = "geo:25.0478,121.5170";
		assertNull(tap(0));
	}

	@Test
	public void roadCamAdSendsTheBroadcastThatOffersToInstallTheRoadCamApp() {
		assertNull(tap(2));
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(host.app.getString(R.string.install_roadcam), dialog.getTitle());
		assertEquals(host.app.getString(R.string.install_roadcam_msg), dialog.getMessage());
	}
}
