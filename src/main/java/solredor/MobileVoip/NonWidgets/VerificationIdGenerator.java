package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Makes the ids this installation can verify itself with: first one derived from the device's
 * Android id and the package (the same on every start), when the device has one, then a random one.
 */
public class VerificationIdGenerator {
	private final Context context;

	public VerificationIdGenerator(Context context) {
		this.context = context;
	}

	/** Never empty. */
	public ArrayList<String> generate() {
		ArrayList<String> ids = new ArrayList<>();
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId != null && !androidId.isEmpty()) {
			String seed = context.getPackageName() + ":" + androidId;
			ids.add(UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString());
		}
		ids.add(UUID.randomUUID().toString());
		return ids;
	}
}
