package com.lantelix.android.dotad;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.lantelix.android.dotad.ui.DotAdScrollView;
import com.lantelix.itsgood.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubserver.AppHost;
import stubserver.StubServer;

/** The ad strip of tabs 2 to 5 from the app's start: the config's ads, their turns, the config's refresh and the thumbnails' cache. The app's clock is the host's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lantelix.")
public class DotAdClientTest {
	private final AppHost host = new AppHost();

	/** The server's own ad thumbnails again after a test that changed them. */
	@After
	public void plainThumbnails() {
		StubServer.absoluteThumbnails = false;
		StubServer.untaggedThumbnails = false;
	}

	/** Starts the app and opens tab 4, whose strip takes the client's listener a few seconds after it opens. */
	private DotAdScrollView strip() {
		AppHost.clockFromNow();
		host.startToTabs();
		DotAdScrollView strip = (DotAdScrollView) host.openTab(4).findViewById(R.id.dotad);
		AppHost.idle(5000);
		return strip;
	}

	@Test
	public void stripShowsTheAdsAndTurnsEveryChangeSecondsWhileTheAppRuns() {
		DotAdScrollView strip = strip();
		ViewGroup row = (ViewGroup) strip.getChildAt(0);
		assertEquals(3, row.getChildCount());
		for (int i = 0; i < 3; i++)
			assertNotNull(((ImageView) row.getChildAt(i)).getDrawable());
		// "change" is 8 s: once the first turn has come, every 8 s the next ad comes to the left edge,
		// and after the last the first
		for (int i = 0; i < 25 && strip.getScrollX() == 0; i++)
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(row.getChildAt(1).getLeft(), strip.getScrollX());
		AppHost.idle(8000);
		assertEquals(row.getWidth() - strip.getWidth(), strip.getScrollX());
		AppHost.idle(8000);
		assertEquals(0, strip.getScrollX());
		// the paused app stops the client, the resumed one starts it again
		host.controller.pause();
		AppHost.idle(30000);
		assertEquals(0, strip.getScrollX());
		host.controller.resume();
		AppHost.idle(17000);
		assertNotEquals(0, strip.getScrollX());
	}

	@Test
	public void configIsFetchedAgainAfterRefreshSecondsAndA304KeepsTheCachedCopy() throws Exception {
		strip();
		DotAdClient client = host.app.getDotAdManager();
		String thumbnail = client.getThumbnailPath(1);
		// marks the client's copy of the config: a 304 then shows the mark
		Path cached = host.app.getDir("dotAd", 0).toPath().resolve("metadata");
		Files.write(cached, new String(Files.readAllBytes(cached), UTF_8).replace("廣告二", "快取").getBytes(UTF_8));
		AppHost.idle(590000);
		assertEquals("廣告二", client.getTitle(1));
		AppHost.idle(15000);
		assertEquals("快取", client.getTitle(1));
		// the thumbnail's 304 keeps its file
		assertEquals(thumbnail, client.getThumbnailPath(1));
	}

	@Test
	public void absoluteThumbnailUrlsKeepTheirCachedFilesAcrossTheRefresh() throws Exception {
		StubServer.absoluteThumbnails = true;
		strip();
		DotAdClient client = host.app.getDotAdManager();
		String thumbnail = client.getThumbnailPath(0);
		AdMessage shown = client.getMessage(0);
		AppHost.idle(605000);
		for (int i = 0; i < 100 && client.getMessage(0) == shown; i++)
			Thread.sleep(50);
		assertNotSame(shown, client.getMessage(0));
		// the saved entry sends its ETag, and the 304 keeps the file
		assertEquals(thumbnail, client.getThumbnailPath(0));
	}

	@Test
	public void thumbnailsServedWithoutAnETagShow() {
		StubServer.untaggedThumbnails = true;
		ViewGroup row = (ViewGroup) strip().getChildAt(0);
		for (int i = 0; i < 3; i++) {
			assertNotNull(((ImageView) row.getChildAt(i)).getDrawable());
			assertTrue(new File(host.app.getDotAdManager().getThumbnailPath(i)).isFile());
		}
	}
}
