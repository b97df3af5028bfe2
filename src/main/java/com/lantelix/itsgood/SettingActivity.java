/*
 * Shows the preference screen from setting_pref along with a back button that finishes the
 * activity. A click on the "screen" preference flips the SCREEN flag in the private "Setting"
 * preferences and passes the new value to MainActivity.setKeepScreenOn.
 */
package com.lantelix.itsgood;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;

public class SettingActivity extends PreferenceActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        addPreferencesFromResource(R.xml.setting_pref);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen,
                                         final Preference preference) {
        if (preference.getKey().equals("screen")) {
            final SharedPreferences settings = getSharedPreferences("Setting",
                    Context.MODE_PRIVATE);
            final boolean isSet = settings.getBoolean("SCREEN", false);
            // commit writes the flag before the screen setting is applied. Because the default is
            // false, the first click turns keep-screen-on on.
            settings.edit().putBoolean("SCREEN", !isSet).commit();
            MainActivity.setKeepScreenOn(!isSet);
        }
        // Every preference click is reported as handled, including keys other than "screen".
        return true;
    }

}
