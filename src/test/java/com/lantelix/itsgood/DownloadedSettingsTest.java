package com.lantelix.itsgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lantelix.android.dynares.DynaResClient;
import com.lantelix.android.dynares.ResourceEntry;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.AppHost;
import stubserver.StubServer;
import stubserver.Waits;

/** The settings zip: fetched on one start, installed on the next, kept on a 304, cleared by a new app version. */
@RunWith(RobolectricTestRunner.class)
public class DownloadedSettingsTest {
	private final AppHost host = new AppHost();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

	@After
	public void serveNormally() {
		StubServer.config.clear();
	}

	@Test
	public void zipFetchedOnOneStartIsInstalledOnTheNext() throws Exception {
		host.start();
		// the app's own fetch of the unchanged zip is answered 304: nothing waits to be installed
		Waits.until(() -> prefs.getString("etag_dynaRes_new", "-").isEmpty());
		String moved = host.app.getSettings().getProperty("dyna_res_url") + "?moved";
		StubServer.config.put("new_version_message", "新版");
		StubServer.config.put("dyna_res_url", moved);
		nextStart();
		assertEquals("有新版本可以更新", host.app.getSettings().getProperty("new_version_message"));
		Waits.until(() -> !prefs.getString("etag_dynaRes_new", "").isEmpty());
		nextStart();
		assertEquals("新版", host.app.getSettings().getProperty("new_version_message"));
		assertEquals(moved, host.app.resourceManager.mapHost(host.app.dynaResUrl));

		// a new version of the app drops what was downloaded
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).versionCode = 2;
		host.app.onCreate();
		assertEquals(0, host.app.getDir("dynaRes", Context.MODE_PRIVATE).list().length);
		assertNull(prefs.getString("dynaResUrl", null));
	}

	@Test
	public void roadDatabaseInTheZipReplacesTheBundledOne() {
		StubServer.config.put("simpleGis_version", "1.1.17");
		host.startToTabs();
		assertEquals("1.1.17", host.app.getRoadDatabase().getVersion());
		host.openTab(2);
		// on N3 between 汐止系統 and 新台五路, heading south-west: matched on the new database
		host.gpsFix(25.0585, 121.6390, 237, 25);
		assertEquals("N3S", host.app.getMatchedPosition().getName());
	}

	@Test
	public void plainResourceIsOpenedOnceInstalledAndABadUrlStopsNoUpdate() throws Exception {
		host.start();
		DynaResClient client = host.app.resourceManager;
		// an entry whose URL does not parse fails alone: the update ends and the table may change again
		ResourceEntry[] bad = {new ResourceEntry("bad", StubServer.baseUrl() + "/a b", false)};
		Waits.until(() -> client.updateResources(bad));
		client.startUpdate();
		// a plain (not zipped) file: fetched, installed by the next table update, then opened
		ResourceEntry[] plain = {new ResourceEntry("ads.json", StubServer.urlFor(host.app.rcMetadataUrl), false)};
		Waits.until(() -> client.updateResources(plain));
		client.startUpdate();
		Waits.until(() -> client.updateResources(plain));
		try (InputStream in = client.openResource("ads.json", null)) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"msgs\""));
		}
	}

	/** MainActivity starts again in the same process, and loads the settings 100 ms in. */
	private void nextStart() {
		host.controller.pause().stop().destroy();
		host.controller = Robolectric.buildActivity(MainActivity.class).setup();
		AppHost.idle(200);
	}
}
