/*
 * findContact runs one PhoneLookup query for the id, name and number, then reads that contact's
 * photo twice, small then large. A query failure yields null instead of an exception. dtmfText is
 * only stored here; it is volatile so other threads see its latest value.
 */
package voip.app.communication;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import app.logging.Logger;

/** Looks a number up in the phone's contacts; also keeps the DTMF digits typed in the call. */
public class ContactStore {

	/** A contact found for a number. Avatars are null when the contact has no photo. */
	public static class ContactInfo {
		public String name;
		public String number;
		public Bitmap smallAvatar;
		public Bitmap largeAvatar;
	}

	private final Context context;
	private volatile String dtmfText = "";

	public ContactStore(Context context) {
		// Uses the application context when there is one, so the store does not keep an activity
		// alive.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** The contact whose number matches (ContactsContract.PhoneLookup), or null when none or unreadable. */
	public ContactInfo findContact(String number) {
		// Null or empty numbers return null without a query.
		if (TextUtils.isEmpty(number)) {
			return null;
		}
		ContentResolver resolver = context.getContentResolver();
		// Uri.encode keeps characters such as '+' or '#' from breaking the filter path.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		String[] projection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup.NUMBER };
		long id;
		ContactInfo info = new ContactInfo();
		try (Cursor c = resolver.query(uri, projection, null, null, null)) {
			// A null cursor or no row gives null; only the first match is used.
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			id = c.getLong(0);
			info.name = c.getString(1);
			// The lookup's number when present, otherwise the number asked for.
			info.number = c.getString(2) != null ? c.getString(2) : number;
		} catch (RuntimeException e) {
			Logger.exception("ContactStore", "lookup failed for " + number, e);
			return null;
		}
		Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		// Each photo read fails on its own, so a contact may get one avatar and not the other.
		info.smallAvatar = photo(resolver, contact, false);
		info.largeAvatar = photo(resolver, contact, true);
		return info;
	}

	public void setDtmfText(String text) {
		dtmfText = text == null ? "" : text;
	}

	private static Bitmap photo(ContentResolver resolver, Uri contact, boolean large) {
		try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contact, large)) {
			// No photo gives a null stream; decodeStream also returns null for data it cannot
			// decode.
			return in == null ? null : BitmapFactory.decodeStream(in);
		} catch (IOException | RuntimeException e) {
			Logger.error("ContactStore", "no photo for " + contact + ": " + e.getMessage());
			return null;
		}
	}
}
