/*
 * Shows the podcast settings screen loaded from the podcast_prefs resource and keeps each list
 * preference's summary set to the label of its chosen entry. The change listener is registered in
 * onResume and removed in onPause, so summaries update only while the screen is visible.
 * getDefaultPlayMode lets other code read the chosen play mode, falling back to STREAM.
 */
package com.talsaza.pirith;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity
                                implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context); 
        if (preferences != null)
            playMode = PlayMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        return playMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_prefs);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.setDisplayOptions(actionBar, true, false);
            MenuHelper.setTitle(actionBar, getString(R.string.app_name));
            actionBar.setHomeButtonEnabled(false);
        }
        playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on resume because the listener reports only later changes, not the value already
        // stored.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences != null)
            preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences != null)
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key not on this screen gives null, which fails the instanceof test and is skipped.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // getEntry returns the label shown to the user, not the stored value.
            preference.setSummary(listPreference.getEntry());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LifecycleHelper.onStop(this);
    }
}
