/*
 * Sends a settings JSON built from the changed preference as bus message 6000 on every change, and
 * returns true so the new value is accepted.
 */
package app.groups;

import android.preference.Preference;

import app.messaging.EventBus;

import com.raltevex.mainapp.MainApp;

public final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
   public PreferenceChangeListener() {
   }

   @Override
   public final boolean onPreferenceChange(Preference preference, Object newValue) {
      String json = MainApp.instance.settings.buildSettingsJson(preference);
      EventBus.getInstance().send(6000, 0, 0, json);
      return true;
   }
}
