package shared.MobileVoip;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;

import java.util.Date;

import app.logging.Logger;

/** Writes the app's calls into the phone's call log (android.provider.CallLog.Calls). */
public class CallLogWriter {

	private final Context context;

	public CallLogWriter(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * @param type     CallLog.Calls type: 1 incoming, 2 outgoing, 3 missed
	 * @param charge   the call's charge in micro-cents, or null (logged only: the call log has no column for it)
	 * @param duration the call's duration in milliseconds, or null for none
	 * @return the new entry's uri, or null when the call log refused it (e.g. no permission)
	 */
	public Uri insert(Date date, int type, String localNumber, String otherNumber, String name, Long charge, Long duration) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.DATE, (date != null ? date : new Date()).getTime());
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.NUMBER, otherNumber != null ? otherNumber : "");
		values.put(CallLog.Calls.NEW, type == CallLog.Calls.MISSED_TYPE ? 1 : 0);
		if (duration != null) {
			values.put(CallLog.Calls.DURATION, duration / 1000);
		}
		if (name != null) {
			values.put(CallLog.Calls.CACHED_NAME, name);
		}
		try {
			Uri uri = context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
			Logger.info("CallLog", "type " + type + " " + localNumber + " -> " + otherNumber
					+ ", charge " + charge + ", duration " + duration + " ms: " + uri);
			return uri;
		} catch (RuntimeException e) {
			Logger.exception("CallLog", "insert failed for " + otherNumber, e);
			return null;
		}
	}
}
