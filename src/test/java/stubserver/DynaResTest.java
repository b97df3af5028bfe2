package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lantelix.android.dynares.DynaResClient;
import com.lantelix.android.dynares.ResourceEntry;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** DynaResClient fetches the settings zip on one start, installs it on the next, and keeps it on a 304. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DynaResTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final String url = StubServer.baseUrl() + StubServer.ZIP;

	@Test
	public void settingsDownloadedThenInstalledAndKeptWhenUnchanged() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		DynaResClient first = start();
		assertNull(first.openResource("roadQuk", "config.xml"));
		first.startUpdate();
		Waits.until(() -> prefs.getString("etag_dynaRes_new", "").contains(url));

		DynaResClient second = start();
		assertEquals(StubServer.baseUrl() + "/TrafficSvr/v2/getTravelTime.do", config(second).getProperty("getTravelTime_url"));
		second.startUpdate();
		// a 304 downloads nothing, so nothing waits for install
		Waits.until(() -> prefs.getString("etag_dynaRes_new", null).isEmpty());
		assertEquals(url, config(start()).getProperty("dyna_res_url"));
	}

	private DynaResClient start() {
		DynaResClient client = new DynaResClient(app);
		client.updateResources(new ResourceEntry[] {new ResourceEntry("roadQuk", url, true)});
		return client;
	}

	private static Properties config(DynaResClient client) throws Exception {
		Properties config = new Properties();
		try (InputStream in = client.openResource("roadQuk", "config.xml")) {
			config.loadFromXML(in);
		}
		return config;
	}
}
