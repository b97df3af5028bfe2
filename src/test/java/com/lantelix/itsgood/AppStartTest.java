/*
 * Walks MainActivity's start through AppHost: the welcome view, then the terms, then the tab bar.
 * Its six tabs must open the activities that UiConstants.activityNames lists, in order. The other
 * tests check that the terms checkbox and the disagree button write the showTos preference. They
 * also check that the options menu reaches the settings list and a dialog that rewrites the server
 * URLs.
 */
package com.lantelix.itsgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lantelix.android.itsgood.util.UiConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubserver.AppHost;
import stubserver.StubServer;

/** The app's start: welcome screen, terms, the tab bar and its six tabs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private final AppHost host = new AppHost();

	@Test
	public void welcomeThenTermsThenEachTab() throws IOException {
		MainActivity main = host.start();
		assertTrue(main.findViewById(R.id.welcome).isShown());
		assertFalse(main.findViewById(R.id.terms).isShown());
		host.passWelcome();
		assertTrue(main.findViewById(R.id.terms).isShown());
		host.agree();
		assertTrue(main.findViewById(R.id.menuScroll).isShown());
		// Tab n opens the activity named at index n - 1.
		for (int tab = 1; tab <= 6; tab++)
			assertEquals(UiConstants.activityNames[tab - 1], host.openTab(tab).getClass().getSimpleName());

		// leaving saves the state: tab 1's road (N3, the second) and tab 2's sign voice
		ViewGroup strip = (ViewGroup) ((ViewGroup) host.openTab(1).findViewById(R.id.freeWayIconScroll)).getChildAt(0);
		// Child 1 is the second road icon, N3.
		strip.getChildAt(1).performClick();
		AppHost.idle(500);
		// Destroying the activity writes the state file read below: first the selected road's
		// index, then the sign voice flag.
		host.controller.pause().stop().destroy();
		try (ObjectInputStream state = new ObjectInputStream(new FileInputStream(new File(main.getDir("serializable", Context.MODE_PRIVATE), "parameter")))) {
			assertEquals(1, state.readInt());
			assertTrue(state.readBoolean());
		}
	}

	@Test
	public void uncheckingTheBoxHidesTermsAndDisagreeShowsThemAgain() {
		MainActivity main = host.start();
		host.passWelcome();
		main.findViewById(R.id.showTos).performClick();
		// Clicking the box stores false; disagreeing then finishes the app and sets the preference
		// back to true.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("showTos", true));
		main.findViewById(R.id.disagree).performClick();
		assertTrue(main.isFinishing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("showTos", false));
	}

	@Test
	public void menuOpensTheSettingsAndTheServerAddress() {
		MainActivity main = host.startToTabs();
		assertTrue(main.onCreateOptionsMenu(new RoboMenu(main)));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.setting));
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(host.app).getNextStartedActivity()).setup().get();
		// The first settings row sets SCREEN, and the main view then keeps the screen on.
		settings.getListView().performItemClick(null, 0, 0);
		assertTrue(main.getSharedPreferences("Setting", Context.MODE_PRIVATE).getBoolean("SCREEN", false));
		assertTrue(main.findViewById(R.id.mainView).getKeepScreenOn());

		// Item id 0 opens the server address dialog.
		main.onOptionsItemSelected(new RoboMenuItem(0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText address = dialog.findViewById(R.id.ip);
		assertEquals(host.app.rcMetadataUrl.split("/")[2], address.getText().toString());
		String server = StubServer.baseUrl().replace("127.0.0.1", "localhost");
		// The field takes the address without its scheme.
		address.setText(server.substring("http://".length()));
		dialog.findViewById(R.id.done).performClick();
		assertTrue(host.app.rcMetadataUrl.startsWith(server + "/"));
		assertTrue(host.app.usdReportUrl.startsWith(server + "/"));
	}
}
