/*
 * Applies the stored language setting to a Resources object and can restart the UI. applyResources
 * only forwards to updateLocale, and restart brings up fresh screens that pick up a changed
 * locale.
 */
package net.drarefen.transaction;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.ui.MainActivity;

/**
 * Application-wide resource helpers.
 */
public class App {
	/**
	 * Applies the app settings to the resources: the "UI.Language" locale.
	 */
	public static void applyResources(Resources resources) {
		updateLocale(resources);
	}

	/**
	 * Sets the locale of "UI.Language" (e.g. "de" or "pt_BR"); an empty value means the system
	 * language.
	 */
	public static void updateLocale(Resources resources) {
		if (resources == null)
			return;
		final String language = Settings.getString("UI.Language", "");
		// forLanguageTag needs hyphens, so a setting of "pt_BR" is passed as "pt-BR".
		final Locale locale = TextUtils.isEmpty(language) ? Resources.getSystem().getConfiguration().getLocales().get(0)
				: Locale.forLanguageTag(language.replace('_', '-'));
		final Configuration config = resources.getConfiguration();
		config.setLocale(locale);
		// Writes the changed configuration back; changing the local config alone would not update
		// the resources.
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	/**
	 * Starts MainActivity in a new task and closes the activity.
	 */
	public static void restart(Activity activity) {
		if (activity == null)
			return;
		final Intent intent = new Intent(activity, MainActivity.class);
		// CLEAR_TASK together with NEW_TASK drops the activities of the existing task, so the new
		// MainActivity becomes its root.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}
}
