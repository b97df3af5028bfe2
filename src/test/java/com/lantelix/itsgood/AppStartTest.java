package com.lantelix.itsgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.lantelix.android.itsgood.util.UiConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.AppHost;

/** The app's start: welcome screen, terms, the tab bar and its six tabs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private final AppHost host = new AppHost();

	@Test
	public void welcomeThenTermsThenEachTab() {
		MainActivity main = host.start();
		assertTrue(main.findViewById(R.id.welcome).isShown());
		assertFalse(main.findViewById(R.id.terms).isShown());
		host.passWelcome();
		assertTrue(main.findViewById(R.id.terms).isShown());
		host.agree();
		assertTrue(main.findViewById(R.id.menuScroll).isShown());
		for (int tab = 1; tab <= 6; tab++)
			assertEquals(UiConstants.activityNames[tab - 1], host.openTab(tab).getClass().getSimpleName());
	}

	@Test
	public void uncheckingTheBoxHidesTermsAndDisagreeShowsThemAgain() {
		MainActivity main = host.start();
		host.passWelcome();
		main.findViewById(R.id.showTos).performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("showTos", true));
		main.findViewById(R.id.disagree).performClick();
		assertTrue(main.isFinishing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("showTos", false));
	}
}
