package voip.app.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import shared.MobileVoip.MobileApplication;

/** The call audio settings: stream volumes and whether the proximity sensor blanks the call screen. */
public final class AudioSettings {

	private static final AudioSettings INSTANCE = new AudioSettings();
	private static final String PREFS = "audio_settings";
	private static final String PROXIMITY = "proximity_sensor";

	private AudioSettings() {
	}

	/** Works on MobileApplication.instance. */
	public static AudioSettings getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the volume of the voice-call stream, or of the ring stream when {@code voiceCall} is
	 *         false, in percent of its maximum (0 to 100); -1 without an application
	 */
	public int getVolume(boolean voiceCall) {
		Context context = MobileApplication.instance;
		AudioManager am = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (am == null) {
			return -1;
		}
		int stream = voiceCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING;
		return am.getStreamVolume(stream) * 100 / Math.max(1, am.getStreamMaxVolume(stream));
	}

	public boolean isProximitySensorEnabled() {
		SharedPreferences prefs = prefs();
		return prefs == null || prefs.getBoolean(PROXIMITY, true);
	}

	private static SharedPreferences prefs() {
		Context context = MobileApplication.instance;
		return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
