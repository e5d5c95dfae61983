package app.communication;

import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * The app's configuration storage over the SharedPreferences "app_preferences": plain values,
 * the unique number the engine asks for, and the country table keyed by ISO 3166 numeric code.
 */
public class AppPreferences implements IConfigurationStorage {

	/**
	 * A country of the table: its ISO numeric code, dialling code and name.
	 */
	public static class CountryInfo {
		public final int iso;
		public final String code;
		public final String name;

		public CountryInfo(int iso, String code, String name) {
			this.iso = iso;
			this.code = code;
			this.name = name;
		}
	}

	private static final CountryInfo[] COUNTRIES = {
		new CountryInfo(528, "+31", "Netherlands"),
		new CountryInfo(56, "+32", "Belgium"),
		new CountryInfo(250, "+33", "France"),
		new CountryInfo(724, "+34", "Spain"),
		new CountryInfo(380, "+39", "Italy"),
		new CountryInfo(756, "+41", "Switzerland"),
		new CountryInfo(40, "+43", "Austria"),
		new CountryInfo(826, "+44", "United Kingdom"),
		new CountryInfo(208, "+45", "Denmark"),
		new CountryInfo(752, "+46", "Sweden"),
		new CountryInfo(578, "+47", "Norway"),
		new CountryInfo(276, "+49", "Germany"),
		new CountryInfo(840, "+1", "United States"),
		new CountryInfo(36, "+61", "Australia"),
	};

	private static final String UNIQUE_NR = "UniqueNr";

	private final SharedPreferences prefs;

	public AppPreferences(Context context) {
		prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	// A 16-digit number, generated on the first request and kept from then on.
	@Override
	public synchronized void IConfigurationStorageGetUniqueNr(CUniqueNr out) {
		String number = prefs.getString(UNIQUE_NR, null);
		if (number == null) {
			SecureRandom random = new SecureRandom();
			StringBuilder digits = new StringBuilder();
			digits.append(1 + random.nextInt(9));
			while (digits.length() < 16)
				digits.append(random.nextInt(10));
			number = digits.toString();
			prefs.edit().putString(UNIQUE_NR, number).commit();
		}
		out.sNumber = number;
	}

	public CountryInfo getCountryInfo(int iso) {
		for (CountryInfo country : COUNTRIES) {
			if (country.iso == iso)
				return country;
		}
		return null;
	}
}
