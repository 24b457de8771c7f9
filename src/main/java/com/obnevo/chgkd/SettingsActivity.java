/*
 * Preference screen loaded from XML. It appends the current cache count to the cache option's
 * summary, and choosing a positive count asks DBUtil to cache that many questions.
 */
package com.obnevo.chgkd;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

public class SettingsActivity extends PreferenceActivity {
	DBUtil mDBUtil;
	public static SettingsActivity Instance;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// The static Instance points at the latest created screen.
		Instance = this;
		mDBUtil = new DBUtil(this);
		
		ListPreference listPref = (ListPreference) ((PreferenceCategory)getPreferenceScreen().findPreference("MAIN_PREF")).findPreference("CACHE_QUESTION");
		if (listPref != null) {
			listPref.setSummary(listPref.getSummary() + "\n" + String.format(Instance.getResources().getString(R.string.loaded_cache_info), mDBUtil.cacheCount()));
			listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					int num = Integer.parseInt(newValue.toString());
					if (num > 0)
						mDBUtil.cacheQuestions(num);
					// Returning false means the chosen value is never saved, so the list keeps its
					// previous selection; the choice only triggers the caching call.
					return false;
				}
			});
		}
	}
}
