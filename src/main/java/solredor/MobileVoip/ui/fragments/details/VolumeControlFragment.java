/*
 * Binds a seek bar to the system volume of the stream that AudioControl reports: the bar's range
 * and start position are read from AudioManager, and the user's moves are written straight back to
 * it.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import app.communication.AudioControl;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmsDiscount.R;

/**
 * Volume screen, opened from a call whose volume is 0: a bar that sets the call stream's volume.
 */
public class VolumeControlFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_volume_control, container, false);
		final AudioManager audio = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
		final int stream = AudioControl.getInstance().getStreamType();
		SeekBar bar = view.findViewById(R.id.volume_bar);
		// Range and position are in the stream's own volume steps, so each progress value is one
		// volume index.
		bar.setMax(audio.getStreamMaxVolume(stream));
		bar.setProgress(audio.getStreamVolume(stream));
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user moves set the volume; flag 0 changes it without showing the system
				// volume panel or playing a sound.
				if (fromUser) {
					audio.setStreamVolume(stream, progress, 0);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		return view;
	}
}
