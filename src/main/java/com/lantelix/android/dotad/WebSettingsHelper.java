package com.lantelix.android.dotad;

import android.content.Context;
import android.webkit.WebSettings;

/**
 * Settings that ad pages need beyond JavaScript, which the caller turns on itself.
 */
public class WebSettingsHelper {

	public static void applySettings(Context context, WebSettings settings) {
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		// the browser's chrome client answers the page's location prompt
		settings.setGeolocationEnabled(true);
	}
}
