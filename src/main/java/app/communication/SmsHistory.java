/*
 * Stores sent and received SMS in one SQLite table, one row per SmsEntry, with the enums stored by
 * name and the date as epoch milliseconds. insert records the new row id on the entry; update then
 * rewrites that row, or inserts an entry not yet saved. getAll rebuilds the entries ordered by
 * date.
 */
package app.communication;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import shared.MobileVoip.PhoneNumber;

/**
 * The SMS history, kept in the SQLite database "sms_history.db".
 */
public class SmsHistory extends SQLiteOpenHelper {

	/**
	 * One message of the history; id is -1 until it is stored.
	 */
	public static class SmsEntry {

		public enum SmsStatus {
			sendRequestSuccess,
			sendRequestFailed,
			sendResponseSuccess,
			sendResponseFailed
		}

		public enum SmsDirection {
			outgoing,
			incoming
		}

		/**
		 * Set by insert to the row id; SQLiteDatabase.insert returns -1 on failure, so a failed
		 * insert leaves the entry unsaved.
		 */
		public long id = -1;
		public PhoneNumber number;
		public Date date;
		public String text;
		public SmsStatus status;
		public SmsDirection direction;

		public SmsEntry(PhoneNumber number, Date date, String text, SmsStatus status, SmsDirection direction) {
			this.number = number;
			this.date = date;
			this.text = text;
			this.status = status;
			this.direction = direction;
		}
	}

	private static final String TABLE = "messages";

	public SmsHistory(Context context) {
		super(context, "sms_history.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, "
			+ "text TEXT, status TEXT, direction TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any change of schema version drops the table and discards all stored history.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public long insert(SmsEntry entry) {
		entry.id = getWritableDatabase().insert(TABLE, null, values(entry));
		return entry.id;
	}

	// An entry not stored yet is inserted.
	public void update(SmsEntry entry) {
		if (entry.id < 0) {
			insert(entry);
			return;
		}
		getWritableDatabase().update(TABLE, values(entry), "_id = ?", new String[] { Long.toString(entry.id) });
	}

	// Oldest first.
	public List<SmsEntry> getAll() {
		List<SmsEntry> entries = new ArrayList<SmsEntry>();
		try (Cursor c = getReadableDatabase().query(TABLE,
				new String[] { "_id", "number", "date", "text", "status", "direction" },
				null, null, null, null, "date, _id")) {
			while (c.moveToNext()) {
				SmsEntry entry = new SmsEntry(
					c.isNull(1) ? null : new PhoneNumber(c.getString(1)),
					new Date(c.getLong(2)),
					c.getString(3),
					SmsEntry.SmsStatus.valueOf(c.getString(4)),
					SmsEntry.SmsDirection.valueOf(c.getString(5)));
				entry.id = c.getLong(0);
				entries.add(entry);
			}
		}
		return entries;
	}

	private static ContentValues values(SmsEntry entry) {
		ContentValues v = new ContentValues();
		v.put("number", entry.number == null ? null : entry.number.toString());
		// A missing date is stored as the current time, while the entry's own field stays null.
		v.put("date", entry.date == null ? System.currentTimeMillis() : entry.date.getTime());
		v.put("text", entry.text);
		// status and direction must be set, since their names are stored.
		v.put("status", entry.status.name());
		v.put("direction", entry.direction.name());
		return v;
	}
}
