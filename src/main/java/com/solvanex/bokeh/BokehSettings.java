package com.solvanex.bokeh;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** Settings screen opened from the wallpaper picker; writes the preferences the engine listens to. */
public class BokehSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getPreferenceManager().setSharedPreferencesName(BokehWallpaperService.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
	}
}
