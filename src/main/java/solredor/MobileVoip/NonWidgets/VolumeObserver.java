package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Watches the volume of one audio stream (a ContentObserver on the system settings, where Android
 * keeps the volumes) and reports each change of that stream's volume.
 */
public class VolumeObserver {
	/** Told the new volume of the watched stream. */
	public interface Listener {
		void onStreamVolumeChanged(int streamType, int volume);
	}

	private final Context context;
	private final AudioManager audioManager;
	private ContentObserver observer;

	public VolumeObserver(Context context) {
		this.context = context.getApplicationContext();
		audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
	}

	/** Starts watching the stream, replacing any earlier watch. */
	public void start(final int streamType, final Listener listener) {
		stop();
		final int[] last = {audioManager.getStreamVolume(streamType)};
		observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange) {
				int volume = audioManager.getStreamVolume(streamType);
				if (volume != last[0]) {
					last[0] = volume;
					listener.onStreamVolumeChanged(streamType, volume);
				}
			}
		};
		context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
	}

	public void stop() {
		if (observer != null) {
			context.getContentResolver().unregisterContentObserver(observer);
			observer = null;
		}
	}
}
