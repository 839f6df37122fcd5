package com.welrator.rattle;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * The settings screen. Vibration and the background sound live in RattleUtility's PREFS_NAME file,
 * so their entries go through its getters and setters; the others are default-preference keys.
 */
public class RattleSettings extends PreferenceActivity {
    private static final String TAG = "RattleSettings";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        final RattleUtility rattleUtility = RattleUtility.GetInstance();

        // The key must match one in R.xml.settings. A missing key gives null, and setChecked then
        // throws.
        CheckBoxPreference vibrate = (CheckBoxPreference) findPreference("vibratorState");
        // The checked state comes from the PREFS_NAME file, not from the default preferences the
        // checkbox itself would read.
        vibrate.setChecked(rattleUtility.getVibratorSetting(this));
        vibrate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                rattleUtility.setVibratorSetting(RattleSettings.this, (Boolean) newValue);
                // Returning true lets the checkbox keep its own value as well. RattleUtility reads
                // the value written just before.
                return true;
            }
        });

        CheckBoxPreference bgSound = (CheckBoxPreference) findPreference("enableBgSound");
        bgSound.setChecked(rattleUtility.isBgSoundEnabled(this));
        bgSound.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                rattleUtility.setBgSoundSetting(RattleSettings.this, (Boolean) newValue);
                return true;
            }
        });
    }
}
