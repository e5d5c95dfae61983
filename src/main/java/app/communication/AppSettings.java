/*
 * Feature switches stored by enum name in the preferences file "features"; each flag falls back to
 * its own default until it is set.
 */
package app.communication;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The feature flags, kept in the SharedPreferences "features".
 */
public class AppSettings {

	public enum FeatureFlag {
		buy_credit(true),
		show_mobile_top_up(false),
		caller_id(true),
		show_balance(true),
		notifications(true),
		show_SmallContactAvatars(true),
		show_LargeContactAvatars(true);

		private final boolean defaultOn;

		FeatureFlag(boolean defaultOn) {
			this.defaultOn = defaultOn;
		}
	}

	private final SharedPreferences prefs;

	public AppSettings(Context context) {
		prefs = context.getSharedPreferences("features", Context.MODE_PRIVATE);
	}

	/**
	 * An unset flag reads as its default: show_mobile_top_up is off and every other flag is on
	 * until setEnabled writes it.
	 */
	public boolean isEnabled(FeatureFlag flag) {
		return prefs.getBoolean(flag.name(), flag.defaultOn);
	}

	public void setEnabled(FeatureFlag flag, boolean enabled) {
		prefs.edit().putBoolean(flag.name(), enabled).apply();
	}
}
