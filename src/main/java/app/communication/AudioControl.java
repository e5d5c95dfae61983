/*
 * Drives the device audio used during calls through the system AudioManager. Tones and ringback
 * are ToneGenerators on the voice-call stream, created lazily at the volume last set by setVolume,
 * and the ringtone is the device's default; start failures are logged, not thrown. Speaker and
 * microphone changes are applied to AudioManager and recorded in a single MediaState that callers
 * read. One shared instance is handed out through init and getInstance.
 */
package app.communication;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;

import app.logging.Logger;

import shared.MobileVoip.MobileApplication;
import voip.app.communication.MediaState;

/**
 * The call audio: tones, ringtone and ringback, the call stream, speaker and microphone.
 */
public class AudioControl {

	private static AudioControl instance;

	private final Context context;
	private final AudioManager audioManager;
	private final MediaState mediaState = new MediaState();
	private ToneGenerator tones;
	private ToneGenerator ringback;
	private Ringtone ringtone;
	private boolean ringtonePlaying;
	private boolean ringbackPlaying;
	/**
	 * Tone volume on ToneGenerator's scale from 0 to MAX_VOLUME, derived from the call volume by
	 * setVolume.
	 */
	private int toneVolume = 80;

	// The newest AudioControl is the one getInstance gives.
	public AudioControl(Context context) {
		this.context = context.getApplicationContext();
		audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		synchronized (AudioControl.class) {
			instance = this;
		}
	}

	// Creates the instance for the application's context (again when the application changed).
	public static synchronized AudioControl init(Context context) {
		// Application contexts are compared by identity, so a second init from the same
		// application keeps the existing instance.
		if (instance == null || instance.context != context.getApplicationContext())
			new AudioControl(context);
		return instance;
	}

	public static synchronized AudioControl getInstance() {
		// Returns null when no instance exists yet and the application object is not set.
		if (instance == null && MobileApplication.instance != null)
			init(MobileApplication.instance);
		return instance;
	}

	public int getStreamType() {
		return AudioManager.STREAM_VOICE_CALL;
	}

	// Tones

	public void playBusyTone() {
		playTone(ToneGenerator.TONE_SUP_BUSY, 3000);
	}

	public void playEndTone() {
		playTone(ToneGenerator.TONE_PROP_PROMPT, 500);
	}

	public void playErrorTone() {
		playTone(ToneGenerator.TONE_SUP_ERROR, 1000);
	}

	private synchronized void playTone(int tone, int durationMs) {
		try {
			if (tones == null)
				tones = new ToneGenerator(getStreamType(), toneVolume);
			tones.startTone(tone, durationMs);
		} catch (RuntimeException e) {
			Logger.exception("AUDIO", "Tone " + tone + " failed", e);
		}
	}

	// The volume of the call stream (0 to its maximum); the tones follow it.
	public synchronized void setVolume(int volume) {
		int max = audioManager.getStreamMaxVolume(getStreamType());
		// Call-stream steps are scaled to the tone scale: step 3 of a maximum of 5 gives 3 * 100 /
		// 5 = 60. A zero maximum passes the value through, and the result is clamped to
		// 0..MAX_VOLUME.
		int scaled = max > 0 ? volume * ToneGenerator.MAX_VOLUME / max : volume;
		toneVolume = Math.max(0, Math.min(ToneGenerator.MAX_VOLUME, scaled));
		if (tones != null) {
			// Released so the next tone builds a new generator at the new volume.
			tones.release();
			tones = null;
		}
	}

	// Ringtone and ringback

	// Rings with the default ringtone; the ringing state holds until stopRingtone even when
	// the device has no ringtone to play.
	public synchronized void startRingtone() {
		ringtonePlaying = true;
		try {
			if (ringtone == null)
				ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			if (ringtone != null)
				ringtone.play();
		} catch (RuntimeException e) {
			Logger.exception("AUDIO", "Ringtone failed", e);
		}
	}

	public synchronized void stopRingtone() {
		ringtonePlaying = false;
		if (ringtone != null) {
			ringtone.stop();
			// Dropped so the next startRingtone fetches the default ringtone again.
			ringtone = null;
		}
	}

	public synchronized boolean isRingtonePlaying() {
		return ringtonePlaying;
	}

	public synchronized void startRingback() {
		ringbackPlaying = true;
		try {
			if (ringback == null)
				ringback = new ToneGenerator(getStreamType(), toneVolume);
			ringback.startTone(ToneGenerator.TONE_SUP_RINGTONE);
		} catch (RuntimeException e) {
			Logger.exception("AUDIO", "Ringback failed", e);
		}
	}

	public synchronized void stopRingback() {
		ringbackPlaying = false;
		if (ringback != null) {
			ringback.stopTone();
			ringback.release();
			ringback = null;
		}
	}

	public synchronized boolean isRingbackPlaying() {
		return ringbackPlaying;
	}

	// Routing

	// An earpiece among the output devices; when the device lists none, any phone has one.
	public boolean hasEarpiece() {
		AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
		if (outputs == null || outputs.length == 0)
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		for (AudioDeviceInfo device : outputs) {
			if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
				return true;
		}
		return false;
	}

	public MediaState getMediaState() {
		return mediaState;
	}

	@SuppressWarnings("deprecation")
	public void setSpeaker(boolean on) {
		audioManager.setSpeakerphoneOn(on);
		// MediaState records what this class last set; toggleSpeaker and toggleMicrophone flip
		// these recorded values, not values read back from AudioManager.
		mediaState.speakerOn = on;
	}

	public void toggleSpeaker() {
		setSpeaker(!mediaState.speakerOn);
	}

	public void toggleMicrophone() {
		mediaState.microphoneMuted = !mediaState.microphoneMuted;
		audioManager.setMicrophoneMute(mediaState.microphoneMuted);
	}
}
