/*
 * Opens tab 6 through AppHost and calls the page's WebViewClient by hand. A finished load swaps
 * the progress bar for the list, a tapped link goes to DotAdBrowserActivity, and an error shows
 * the message bar. Time moves only through AppHost.idle, which is how the thirty-minute reload
 * rule is reached.
 */
package com.lantelix.itsgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.lantelix.android.dotad.DotAdBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import stubserver.AppHost;

/**
 * Tab 6, the ad list page, from the app's start. Robolectric's WebView loads nothing: the test
 * gives the page's callbacks as the WebView would. The app's clock is the host's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lantelix.")
public class DotAdActivityTest {
	private final AppHost host = new AppHost();
	private Activity tab;
	private WebView list;
	private ShadowWebView page;

	/** Starts the app and opens tab 6, whose page starts loading. */
	private void openTab6() {
		// Called before startup so that the tab's load times come from the clock that idle()
		// advances.
		AppHost.clockFromNow();
		host.startToTabs();
		tab = host.openTab(6);
		list = tab.findViewById(R.id.adList);
		page = shadowOf(list);
	}

	@Test
	public void listPageOpensItsLinksInTheBrowserAndLoadsAgainOnlyAfterThirtyMinutes() {
		openTab6();
		assertEquals(host.app.roadCamPathUrl, page.getLastLoadedUrl());
		// The progress bar stays up until onPageFinished arrives.
		assertTrue(tab.findViewById(R.id.progress_bar).isShown());
		page.getWebViewClient().onPageFinished(list, host.app.roadCamPathUrl);
		assertTrue(list.isShown());
		assertFalse(tab.findViewById(R.id.progress_bar).isShown());
		// A link on the same server as rcMetadataUrl, with the file name swapped.
		String link = host.app.rcMetadataUrl.replace("rcMetadata_v3.json", "msg/2.html");
		// Returning true keeps the link out of the list page; DotAdBrowserActivity starts instead,
		// with the link as firstUrl.
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(list, link));
		Intent browser = shadowOf(host.app).getNextStartedActivity();
		assertEquals(DotAdBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(link, browser.getStringExtra("firstUrl"));
		// back on the tab after 29 minutes the page stays; after 31 it loads again
		host.openTab(5);
		AppHost.idle(29 * 60000);
		host.openTab(6);
		// 29 minutes after the load there is no reload, so no progress bar.
		assertFalse(tab.findViewById(R.id.progress_bar).isShown());
		host.openTab(5);
		AppHost.idle(2 * 60000);
		host.openTab(6);
		// 31 minutes in total: the page loads again.
		assertTrue(tab.findViewById(R.id.progress_bar).isShown());
	}

	@Test
	public void failedLoadSaysTheNetworkFailedAndTheNextVisitLoadsAgain() {
		openTab6();
		// Error -2 arrives before the finish, in the order a WebView reports a refused connection.
		page.getWebViewClient().onReceivedError(list, -2, "net::ERR_CONNECTION_REFUSED", host.app.roadCamPathUrl);
		page.getWebViewClient().onPageFinished(list, host.app.roadCamPathUrl);
		assertTrue(tab.findViewById(R.id.msg_bar).isShown());
		assertEquals("網路連線失敗!", ((TextView) tab.findViewById(R.id.msg_bar).findViewById(R.id.msg)).getText().toString());
		assertFalse(list.isShown());
		host.openTab(5);
		host.openTab(6);
		// After a failed load, the next visit loads at once instead of waiting thirty minutes.
		assertTrue(tab.findViewById(R.id.progress_bar).isShown());
	}
}
