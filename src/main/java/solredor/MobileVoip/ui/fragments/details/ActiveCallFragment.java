/*
 * Runs the screen shown during a call. It inflates the layout and wires the microphone, speaker,
 * Bluetooth, keypad, end, hide and call-type buttons, then fills in the name or number, avatar,
 * charges, quality and elapsed time. App broadcasts subscribed in registerBroadcastReceivers drive
 * the live updates through handleCallState, showCharge, showCallQuality, updateBluetoothState and
 * scheduleFinish. One Handler runs durationTicker each second while the call is connected; onPause
 * and the proximity listener stop it, and handleCallState restarts it. The headset flags shared by
 * HeadsetReceiver and updateAudioButtons are kept in the fragment arguments across pause and
 * resume, and in saved state across recreation. Once a call ends, scheduleFinish waits 1500 ms,
 * resets the audio and closes the call screen.
 */
package solredor.MobileVoip.ui.fragments.details;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.communication.AudioControl;
import voip.app.audio.AudioSettings;
import app.communication.AppCommunicationControl;
import app.communication.CallManager;
import app.communication.CallState;
import voip.app.communication.ContactStore.ContactInfo;
import app.communication.AppSettings.FeatureFlag;
import voip.app.communication.MediaState;
import app.logging.Logger;
import app.logging.Tracer;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.NonWidgets.CallNotifier;
import solredor.MobileVoip.NonWidgets.CallTypeSelector;
import solredor.MobileVoip.NonWidgets.VolumeObserver;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.SmsDiscount.R;

import java.util.List;
import java.util.Locale;

import shared.MobileVoip.IntentDispatcher.BroadcastListener;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.ProximityHelper;

/**
 * BlueToothControl supplies getButtonState, setBluetoothActive, getBluetoothStatus and
 * routeAudioToBluetooth, which the Bluetooth button and broadcasts use here. As a VolumeObserver
 * listener it receives stream volume changes once onStart has started the observer.
 */
public class ActiveCallFragment extends BlueToothControl implements VolumeObserver.Listener
{
	/**
	 * Static, so all instances share it; onCreateView loads it from resources only while it is
	 * still null.
	 */
	private static String helloText;

	/**
	 * Set true by onResume once the proximity listener is registered, and false by onPause when it
	 * is removed. Reads and writes happen while holding the proximityListener monitor.
	 */
	private boolean							proximityActive							= false;
	/**
	 * The no-argument constructor binds this Handler to the looper of the thread that creates the
	 * fragment. Every remove-and-post of durationTicker synchronizes on it, so no two tickers end
	 * up pending.
	 */
	private final Handler					handler									= new Handler();
	SensorManager							sensorManager							= null;
	List<Sensor>							sensorList;
	/**
	 * The last state handleCallState acted on, used to detect changes. It starts as null, so the
	 * first call always counts as a change.
	 */
	CallState								callState								= null;

	private VolumeObserver					volumeObserver;

	/**
	 * Holds only finishRunnable, so removing durationTicker from handler never cancels a pending
	 * finish.
	 */
	private Handler							delayHandler							= new Handler();
	/**
	 * Set by endCall and cleared in onCreateView; while true, taps on the end-call button do
	 * nothing.
	 */
	boolean								endingCall								= false;
	boolean								setupDone;

	/**
	 * Records that the speaker was on while a headset was plugged in, so HeadsetReceiver can turn
	 * the speaker back on when the headset is plugged in again. updateAudioButtons and
	 * HeadsetReceiver maintain it.
	 */
	boolean								headsetAndSpeakerInUse					= false;
	boolean								headsetInUse							= false;
	/**
	 * True from scheduleFinish until finishRunnable runs, so at most one finish is pending at a
	 * time.
	 */
	private boolean							finishScheduled							= false;

	// Intent filter for use with HeadsetReceiver
	IntentFilter							headsetFilter;
	// Instance of HeadsetReceiver
	HeadsetReceiver							headsetReceiver;

	/**
	 * Registered on the application context in onResume and unregistered in onPause. It reads the
	 * "state" extra of ACTION_HEADSET_PLUG: 0 means unplugged and 1 means plugged. The default of
	 * -1 matches neither case, so only the buttons are refreshed.
	 */
	private class HeadsetReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			final boolean isTablet = getResources().getBoolean(R.bool.isTablet);
			final MediaState audioStates = getApp().mediaControl.getMediaState();

			int state = intent.getIntExtra("state", -1);
			switch (state)
			{
				// On unplug, a tablet forces the speaker on and keeps headsetInUse true, while a
				// phone clears headsetInUse. In both cases the headset-plus-speaker flag is
				// dropped.
				case 0:
					Logger.debug("onreceive", "off");
					if (isTablet)
					{
						audioStates.speakerOn = true;
						getApp().mediaControl.setSpeaker(true);
						headsetInUse = true;
					}
					else
					{
						headsetInUse = false;
					}
					headsetAndSpeakerInUse = false;
					break;
				// On plug-in, the speaker stays on only if the user had it on with the headset
				// before; otherwise audio moves to the headset by turning the speaker off.
				case 1:
					Logger.debug("onreceive", "on");
					if (headsetAndSpeakerInUse)
					{
						getApp().mediaControl.setSpeaker(true);
						audioStates.speakerOn = true;
					}
					else
					{
						getApp().mediaControl.setSpeaker(false);
						audioStates.speakerOn = false;
					}
					headsetInUse = true;
					break;
			}
			// updateAudioButtons may set headsetAndSpeakerInUse again from headsetInUse and
			// speakerOn.
			updateAudioButtons(audioStates);
		}
	}

	private CallTypeSelector callTypeSelector;
	private ImageView avatarView;
	private ImageButton microphoneButton;
	private ImageButton speakerButton;
	private ImageButton dialerButton;
	private ImageButton bluetoothButton;

	private ImageButton digitButton1; // 1
	private ImageButton digitButton2; // 2
	private ImageButton digitButton3; // 3
	private ImageButton digitButton4; // 4
	private ImageButton digitButton5; // 5
	private ImageButton digitButton6; // 6
	private ImageButton digitButton7; // 7
	private ImageButton digitButton8; // 8
	private ImageButton digitButton9; // 9
	private ImageButton digitButton0;
	private ImageButton starButton;
	private ImageButton poundButton; // #

	private EditText numberInput;
	private EditText nameInput;
	private TextView durationView;
	private LinearLayout bluetoothLayout;

	private TextView qualityText;
	private RatingBar qualityBar;
	private TextView connectionFeeView;
	private TextView chargeView;

	private TextView callStateView;

	/**
	 * This listener also serves as the monitor that guards proximityActive and its registration in
	 * onResume and onPause.
	 */
	final SensorEventListener proximityListener = new SensorEventListener()
	{
		@Override public void onSensorChanged(SensorEvent event)
		{
			synchronized (ActiveCallFragment.this.proximityListener)
			{
				// Drops events that are still delivered after onPause has cleared the flag.
				if (!proximityActive)
				{
					return;
				}

				// ProximityHelper.evaluate maps the reading to Show, Hide or another value; any
				// other value leaves the screen as it is.
				switch (ProximityHelper.evaluate(event))
				{
					case Show:
						Tracer.debug(this, "ProximityEventListener - ************* SHOW SCREEN");
						CallManager.getInstance().setScreenOff(getBaseActivity(), false);
						synchronized (handler)
						{
							// Check if the callstate is still connected...
							if (getApp().communicationControl.getCallState() == CallState.Connected)
							{
								handler.postDelayed(durationTicker, 0L);
							}
						}
						break;

					case Hide:
						Tracer.debug(this, "ProximityEventListener - ************* HIDE SCREEN");
						synchronized (handler)
						{
							// Stops the ticker while the screen is off, since nothing is visible
							// to update.
							handler.removeCallbacks(durationTicker);
						}
						CallManager.getInstance().setScreenOff(getBaseActivity(), true);
						break;

					default:
						break;
				}
			}
		}

		@Override public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	};

	/**
	 * Changes the selection state and the color filter of a button.
	 * 
	 * @param button the ImageButton to change the look of
	 * @param selected the new selection state of the ImageButton
	 */

	private void setButtonActive(ImageButton button, Boolean selected)
	{
		button.setSelected(selected);
		if (selected)
		{
			button.setColorFilter(ContextCompat.getColor(getBaseActivity(),
			                                             R.color.ActiveCallImageSelected));
		}
		else
		{
			button.setColorFilter(ContextCompat.getColor(getBaseActivity(),
			                                             R.color.ActiveCallImage));
		}
	}

	/**
	 * Runs 1500 ms after scheduleFinish. It turns the speaker off and the microphone on so the next
	 * call starts from defaults, then clears finishScheduled so a later end can schedule again.
	 */
	private Runnable finishRunnable = new Runnable()
	{
		@Override public void run()
		{

			if (getApp() != null && getApp().mediaControl != null)
			{
				getApp().mediaControl.setSpeaker(false);
				if (getApp().mediaControl.getMediaState().microphoneMuted)
				{
					getApp().mediaControl.toggleMicrophone();
				}
			}
			else
			{
				Logger.error("FRAGMENT", "Application or MediaControl is empty. Something went wrong!");
			}

			CallNotifier.getInstance().cancel();
			CallManager.getInstance().closeCallScreen((BaseActivity) getActivity());
			finishScheduled = false;
		}
	};

	/**
	 * Refreshes the duration text and reposts itself one second later, for a once-per-second tick.
	 * handleCallState and the proximity Show case start it; onPause, proximity Hide and
	 * scheduleFinish remove it.
	 */
	private Runnable durationTicker = new Runnable()
	{
		@Override public void run()
		{
			updateCallDuration();
			synchronized (handler)
			{
				// Ensure we only have one posted runnable
				handler.removeCallbacks(durationTicker);
				handler.postDelayed(durationTicker, 1000L);
			}
		}
	};

	/**
	 * Swaps the call info panel for the DTMF keypad pane, or back. If the layout lacks either
	 * view, neither one changes.
	 */
	private void showDtmfPane(boolean show)
	{
		View callinfo = getView().findViewById(R.id.callinfo);
		View dtmf_pane = getView().findViewById(R.id.dtmf_pane);

		// Is the DTMF pane to be shown?
		if (show)
		{
			if (callinfo != null && dtmf_pane != null)
			{
				callinfo.setVisibility(View.GONE);
				dtmf_pane.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (callinfo != null && dtmf_pane != null)
			{
				callinfo.setVisibility(View.VISIBLE);
				dtmf_pane.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets endingCall first so further end-call taps are ignored. It then restores the speaker and
	 * microphone defaults that finishRunnable also applies, and cancels the call notification
	 * before stopping the call.
	 */
	private void endCall()
	{
		Logger.debug("APPCOM", "[" + this.getClass().getName() + "] EndCall()");

		endingCall = true;

		// Speaker and microphone are reset so the next call starts with the speaker off and the
		// microphone on.
		getApp().mediaControl.setSpeaker(false);
		if (getApp().mediaControl.getMediaState().microphoneMuted)
		{
			getApp().mediaControl.toggleMicrophone();
		}

		CallNotifier.getInstance().cancel();

		getApp().communicationControl.stopCall();
	}

	/**
	 * Reused on every tick so the once-per-second update does not build a new builder each time.
	 */
	private StringBuilder durationBuilder = new StringBuilder();

	/**
	 * Computes the time since communicationControl's call start time and shows it as H:MM:SS,
	 * where hours are not zero-padded. Without a start time it shows 0:00:00.
	 */
	private void updateCallDuration()
	{
		long startTime = 0L;

		// Do we have all the preconditions to update the call duration?
		boolean hasStartTime = false;
		MobileVoipApplication app = getApp();
		if (app != null)
		{
			AppCommunicationControl control = getApp().communicationControl;
			if (control != null)
			{
				if (control.getCallStartTime() != null)
				{
					startTime = control.getCallStartTime().getTime();
					hasStartTime = true;
				}
			}
			else
			{
				Logger.error("FRAGMENT", "Unable to get AppCommunicationControl");
			}
		}
		else
		{
			Logger.error("FRAGMENT", "Unable to get MobileVoipApplication");
		}

		if (hasStartTime)
		{
			// Worked example: an elapsed time of 3,725,000 ms gives hours 1, minutes 62 - 60 = 2
			// and seconds 3725 - 3600 - 120 = 5, shown as "1:02:05". The int cast holds elapsed
			// times up to Integer.MAX_VALUE ms, about 24.8 days.
			int elapsed = (int) (System.currentTimeMillis() - startTime);
			int hours = elapsed / 3600000;
			int minutes = elapsed / 60000 - hours * 60;
			int seconds = elapsed / 1000 - hours * 3600 - minutes * 60;

			durationBuilder.setLength(0);

			durationBuilder.append(hours).append(':');

			if (minutes < 10)
			{
				durationBuilder.append('0');
			}
			durationBuilder.append(minutes).append(':');

			if (seconds < 10)
			{
				durationBuilder.append('0');
			}
			durationBuilder.append(seconds);

			if (durationView != null)
			{
				durationView.setText(durationBuilder.toString());
			}
		}
		else
		{
			durationView.setText("0:00:00");
		}
	}

	/**
	 * Echoes a keypad character into the visible field: numberInput when it is VISIBLE, otherwise
	 * nameInput. The resulting text is handed to contactControl.setDtmfText. A null or empty
	 * string changes nothing.
	 */
	private void insertDigit(String txt)
	{
		EditText v = numberInput;

		if (v.getVisibility() != View.VISIBLE)
		{
			v = nameInput;
		}

		if (txt == null || txt.isEmpty())
		{
			return;
		}

		// Without focus, the caret moves to the end, so typed digits append.
		if (!v.hasFocus())
		{
			v.setSelection(v.length());
		}

		int startPosition = v.getSelectionStart();
		int endPosition = v.getSelectionEnd();

		// With a collapsed selection, the digit is inserted at the caret and the caret moves past
		// it. For example, "12" with the caret at 2 and input "3" becomes "123" with the caret at
		// 3.
		if (startPosition == endPosition)
		{
			StringBuilder str = new StringBuilder(v.getText().toString());
			str.insert(startPosition, txt);
			v.setText(str);
			startPosition++;
			v.setSelection(startPosition);
			getApp().contactControl.setDtmfText(v.getText().toString());
		}
		else if (startPosition >= 0 && endPosition >= 0)
		{
			StringBuilder str = new StringBuilder(v.getText().toString());

			if (str.length() > 0)
			{
				if (startPosition < str.length() && endPosition <= str.length())
				{
					str.replace(startPosition, endPosition, txt);
					v.setText(str);
					startPosition++;
					v.setSelection(startPosition);
					getApp().contactControl.setDtmfText(v.getText().toString());
				}
			}
		}

	}

	/**
	 * A null or empty text hides its view, and a non-empty text sets and shows it. Called from
	 * onCreateView and from the charge broadcast.
	 */
	void showCharge(String setupCharge, String charge)
	{
		// A screen restored under another on the back stack has no views yet; onCreateView shows
		// the current charges once it has.
		if (connectionFeeView == null)
		{
			return;
		}

		if (setupCharge != null && setupCharge.compareTo("") != 0)
		{
			connectionFeeView.setText(setupCharge);
			connectionFeeView.setVisibility(View.VISIBLE);
		}
		else
		{
			connectionFeeView.setVisibility(View.GONE);
		}

		if (charge != null && charge.compareTo("") != 0)
		{
			chargeView.setText(charge);
			chargeView.setVisibility(View.VISIBLE);
		}
		else
		{
			chargeView.setVisibility(View.GONE);
		}


	}

	/**
	 * Fills in the quality text and maps a 0 to 10 score onto a rating of 1 to 5 stars.
	 */
	void showCallQuality(String networkQualityString, String callQualityString, int quality)
	{
		if (qualityText != null)
		{
			if (networkQualityString != null && networkQualityString.compareTo("") != 0)
			{
				qualityText.setText(networkQualityString);
				qualityText.setVisibility(View.VISIBLE);
			}
			else
			{
				qualityText.setVisibility(View.GONE);
			}

			// When both strings are non-empty, the call quality text overwrites the network text.
			// The view is hidden only when both are null or empty.
			if (callQualityString != null && callQualityString.compareTo("") != 0)
			{
				qualityText.setText(callQualityString);
				qualityText.setVisibility(View.VISIBLE);
			}
			else if (networkQualityString == null || networkQualityString.compareTo("") == 0)
			{
				qualityText.setVisibility(View.GONE);
			}
		}

		if (qualityBar != null)
		{
			// Worked examples: quality 0 or 1 gives 1 star, 6 gives 3 stars and 10 gives 5 stars.
			// Any value outside 0 to 10 leaves the current rating unchanged.
			switch (quality)
			{
				case 0:
				case 1:
					qualityBar.setRating(1);
					break;
				case 2:
				case 3:
				case 4:
					qualityBar.setRating(2);
					break;
				case 5:
				case 6:
					qualityBar.setRating(3);
					break;
				case 7:
				case 8:
				case 9:
					qualityBar.setRating(4);
					break;
				case 10:
					qualityBar.setRating(5);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Maps the Bluetooth button state onto the layout's visibility and the button's enabled state,
	 * then refreshes the audio buttons from the current media state.
	 */
	void updateBluetoothState()
	{
		BlueToothState state = getButtonState();
		switch (state)
		{
			case Hide:
				bluetoothLayout.setVisibility(View.GONE);
				break;

			case Active:
				bluetoothLayout.setVisibility(View.VISIBLE);
				bluetoothButton.setEnabled(true);
				// When Bluetooth becomes active, a speaker that is on is toggled off so the
				// speaker button and the Bluetooth button are not both shown as selected.
				if (getApp().mediaControl.getMediaState().speakerOn)
				{
					getApp().mediaControl.toggleSpeaker();
				}
				break;

			case NotClickable:
				bluetoothLayout.setVisibility(View.VISIBLE);
				bluetoothButton.setEnabled(false);
				break;

			case Inactive:
				bluetoothLayout.setVisibility(View.VISIBLE);
				bluetoothButton.setEnabled(true);
				break;
		}

		updateAudioButtons(getApp().mediaControl.getMediaState());
	}

	/**
	 * Informs about a change in stream volume
	 * 
	 * @param streamType the audio stream type
	 * @param volume the new volume
	 */
	@Override public void onStreamVolumeChanged(int streamType, int volume)
	{
		Logger.info("CALL", "audioStreamType: " + streamType + ", volume: " + volume);
		// Hands the new volume to AudioControl so its volume follows changes made to the system
		// stream.
		AudioControl.getInstance().setVolume(volume);
	}

	/**
	 * Returns true only when the state changed to something other than Connected; in every other
	 * case it returns false. Both a change to Connected and a repeated Connected restart the
	 * ticker one second out, removing any pending tick first so only one stays queued.
	 */
	public boolean handleCallState(CallState callState)
	{
		if (this.callState != callState)
		{

			if (callStateView != null)
			{
				// The text shows communicationControl's current state, which may differ from the
				// argument.
				callStateView.setText(getApp().communicationControl.getCallState().toString());
				if (!callStateView.isShown())
				{
					callStateView.setVisibility(View.VISIBLE);
				}
			}

			this.callState = callState;

			switch (callState)
			{
				case Connected:
					synchronized (handler)
					{
						handler.removeCallbacks(durationTicker);
						handler.postDelayed(durationTicker, 1000L);
					}
					return false;

				default:
					return true;
			}
		}
		else
		{
			if (callState == CallState.Connected)
			{
				synchronized (handler)
				{
					handler.removeCallbacks(durationTicker);
					handler.postDelayed(durationTicker, 1000L);
				}
				return false;
			}
			else
			{
				return false;
			}
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger.info("VIEW", "Creating ActiveCall Fragment");

		if (helloText == null)
		{
			helloText = this.getResources().getString(R.string.hello);
		}

		View view = inflater.inflate(getLayoutIds(), container, false);
		String setupCharge = null;
		String charge = null;

		// Saved state takes precedence over the arguments. Both use the keys that
		// onSaveInstanceState and onPause write.
		Bundle bundle = savedInstanceState;
		if (bundle == null)
		{
			bundle = getArguments();
		}

		if (bundle != null)
		{
			setupCharge = bundle.getString("setupcharge");
			charge = bundle.getString("charge");
			headsetInUse = bundle.getBoolean("headsetInUse");
			headsetAndSpeakerInUse = bundle.getBoolean("headsetAndSpeakerInUse");
		}

		microphoneButton = view.findViewById(R.id.imagebuttonmicrophone);
		microphoneButton.setColorFilter(ContextCompat.getColor(getBaseActivity(),
		                                                       R.color.ActiveCallImage));
		microphoneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				int volume = AudioSettings.getInstance().getVolume(true);

				// At zero volume, the tap opens the volume control screen instead of toggling the
				// microphone.
				if (volume == 0)
				{
					getBaseActivity().showFragment(VolumeControlFragment.class, null);
				}
				else
				{
					// The state is read back after the toggle, so the analytics event and the
					// button look match the real result.
					getApp().mediaControl.toggleMicrophone();
					MediaState audioStates = getApp().mediaControl.getMediaState();
					if (audioStates.microphoneMuted)
					{
						mTracker.sendEvent(getBaseActivity().getResources()
						                                    .getString(R.string.AnalyticsCategories_ActiveCall),
						                   getBaseActivity().getResources()
						                                    .getString(R.string.AnalyticsEventAction_MicrophoneOff),
						                   getBaseActivity().getResources()
						                                    .getString(R.string.AnalyticsEventLabel_TotalClicks),
						                   1L);
					}
					else
					{
						mTracker.sendEvent(getBaseActivity().getResources()
						                                    .getString(R.string.AnalyticsCategories_ActiveCall),
						                   getBaseActivity().getResources()
						                                    .getString(R.string.AnalyticsEventAction_MicrophoneOn),
						                   getBaseActivity().getResources()
						                                    .getString(R.string.AnalyticsEventLabel_TotalClicks),
						                   1L);
					}
					updateAudioButtons(audioStates);
				}

			}
		});

		dialerButton = view.findViewById(R.id.imagebuttondialer2);
		if (dialerButton != null)
		{
			dialerButton.setColorFilter(ContextCompat.getColor(getBaseActivity(),
			                                                   R.color.ActiveCallImage));
			dialerButton.setOnClickListener(new OnClickListener()
			{
				@Override public void onClick(View v)
				{
					// Taps are ignored outside portrait orientation.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					{
						mTracker.sendEvent(getBaseActivity().getResources()
						                                    .getString(R.string.AnalyticsCategories_ActiveCall),
						                   getBaseActivity().getResources()
						                                    .getString(R.string.AnalyticsEventAction_ShowDialer),
						                   getBaseActivity().getResources()
						                                    .getString(R.string.AnalyticsEventLabel_TotalClicks),
						                   1L);

						// Flips the selection, then shows or hides the keypad to match the new
						// state.
						setButtonActive(dialerButton, !dialerButton.isSelected());

						showDtmfPane(dialerButton.isSelected());
					}
				}
			});
		}

		bluetoothButton = view.findViewById(R.id.imagebuttonbluetooth);
		bluetoothButton.setColorFilter(ContextCompat.getColor(getBaseActivity(),
		                                                      R.color.ActiveCallImage));
		bluetoothButton.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View v)
			{
				mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
				                   getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Bluetooth),
				                   getBaseActivity().getResources()
				                                    .getString(R.string.AnalyticsEventLabel_TotalClicks),
				                   1L);

				// Only the Inactive state turns Bluetooth on; Active and NotClickable both turn it
				// off.
				boolean targetState = (getButtonState() == BlueToothState.Inactive);
				setBluetoothActive(targetState);
				updateBluetoothState();
			}
		});

		speakerButton = view.findViewById(R.id.imagebuttonspeaker);
		speakerButton.setColorFilter(ContextCompat.getColor(getBaseActivity(),
		                                                    R.color.ActiveCallImage));
		speakerButton.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Turns Bluetooth off first, so the toggle below switches between speaker and
				// earpiece.
				if (getButtonState() == BlueToothState.Active)
				{
					setBluetoothActive(false);
				}
				getApp().mediaControl.toggleSpeaker();
				MediaState audioStates = getApp().mediaControl.getMediaState();

				if (audioStates.speakerOn)
				{
					mTracker.sendEvent(getBaseActivity().getResources()
					                                    .getString(R.string.AnalyticsCategories_ActiveCall),
					                   getBaseActivity().getResources()
					                                    .getString(R.string.AnalyticsEventAction_SpeakerOn),
					                   getBaseActivity().getResources()
					                                    .getString(R.string.AnalyticsEventLabel_TotalClicks),
					                   1L);
				}
				else
				{
					mTracker.sendEvent(getBaseActivity().getResources()
					                                    .getString(R.string.AnalyticsCategories_ActiveCall),
					                   getBaseActivity().getResources()
					                                    .getString(R.string.AnalyticsEventAction_SpeakerOff),
					                   getBaseActivity().getResources()
					                                    .getString(R.string.AnalyticsEventLabel_TotalClicks),
					                   1L);
				}

				updateAudioButtons(audioStates);
			}
		});

		FloatingActionButton fab = view.findViewById(R.id.fab_end_call);
		fab.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Guards against repeated taps until the next onCreateView resets the flag.
				if (!endingCall)
				{
					mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
					                   getBaseActivity().getResources()
					                                    .getString(R.string.AnalyticsEventAction_EndCall),
					                   getBaseActivity().getResources()
					                                    .getString(R.string.AnalyticsEventLabel_TotalClicks),
					                   1L);
					endCall();
				}
			}
		});

		FloatingActionButton fabhide = view.findViewById(R.id.fab_hide_active_call);
		fabhide.setOnClickListener(new OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Leaves the screen through the back action and does not end the call.
				getActivity().onBackPressed();
			}
		});

		FloatingActionButton fabNumberSelector = view.findViewById(R.id.fab_selected_call_type);
		fabNumberSelector.setOnClickListener(new OnClickListener()
		{

			@Override public void onClick(View v)
			{
				int numberType = callTypeSelector.getSelectedType();
				callTypeSelector.selectType(numberType, true);
			}
		});
		// The click listener above only reads callTypeSelector when clicked, which happens after
		// this assignment.
		callTypeSelector = new CallTypeSelector(this);
		callTypeSelector.bindView(view);

		// The call-type button is hidden for this one application type.
		if (getApp().account.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi)
		{
			fabNumberSelector.setVisibility(View.GONE);
		}

		endingCall = false;

		setupDone = false;

		numberInput = view.findViewById(R.id.number);
		nameInput = view.findViewById(R.id.number_or_name);
		Logger.info("FRAGMENT", "[" + this.getClass().getName() + "]" + "onCreateView > textviewPhoneNumber: " + numberInput);
		durationView = view.findViewById(R.id.textviewduration);
		avatarView = view.findViewById(R.id.avatar);

		// A connected, ended or idle call shows its computed time. Any other state shows zeros and
		// warns with a toast when the volume is between 0 and 59, which leaves negative values
		// out.
		CallState cs = getApp().communicationControl.getCallState();

		if (cs == CallState.Connected || cs == CallState.Ended || cs == CallState.Idle)
		{
			updateCallDuration();
		}
		else
		{
			durationView.setText("0:00:00");
			int volume = AudioSettings.getInstance().getVolume(true);
			if ((volume >= 0) && (volume < 60))
			{
				getApp().account.showToast(getBaseResources().getString(R.string.VolumeControlActivity_ToastLowVolume), Toast.LENGTH_SHORT, Gravity.CENTER);
			}
		}

		// Shows the measuring text and a zero rating until the first quality broadcast arrives.
		qualityText = view.findViewById(R.id.call_quality_text);
		if (qualityText != null)
		{
			qualityText.setText(getBaseResources().getString(R.string.AppMediaControl_NetworkQualityMeasuring));
			qualityText.setVisibility(View.VISIBLE);
		}

		qualityBar = view.findViewById(R.id.call_quality_value);
		if (qualityBar != null)
		{
			qualityBar.setRating(0);
		}

		connectionFeeView = view.findViewById(R.id.textviewConnectionFee);
		if (setupCharge != null && !setupCharge.isEmpty())
		{
			if (connectionFeeView != null)
			{
				connectionFeeView.setText(setupCharge);
			}
		}

		chargeView = view.findViewById(R.id.textviewCallingCharge);
		if (chargeView != null)
		{
			if (charge != null && !charge.isEmpty())
			{
				chargeView.setText(charge);
			}
			else
			{
				chargeView.setVisibility(View.GONE);
			}
		}

		// Starts hidden; handleCallState below shows it when the state differs from the last one
		// handled.
		callStateView = view.findViewById(R.id.textviewCallingState);
		if (callStateView != null)
		{
			callStateView.setVisibility(View.GONE);
		}

		// Update the call state status display
		handleCallState(getApp().communicationControl.getCallState());

		bluetoothLayout = view.findViewById(R.id.linearLayoutBluetooth);

		// Each key sends its DTMF tone first and then echoes the character into the field. Click
		// sounds are turned off.
		digitButton1 = view.findViewById(R.id.imagebutton1);
		digitButton1.setSoundEffectsEnabled(false);
		digitButton1.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				getApp().communicationControl.sendDtmf("1");
				insertDigit("1");
			}
		});

		digitButton2 = view.findViewById(R.id.imagebutton2);
		digitButton2.setSoundEffectsEnabled(false);
		digitButton2.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				getApp().communicationControl.sendDtmf("2");
				insertDigit("2");
			}
		});

		digitButton3 = view.findViewById(R.id.imagebutton3);
		digitButton3.setSoundEffectsEnabled(false);
		digitButton3.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				getApp().communicationControl.sendDtmf("3");
				insertDigit("3");
			}
		});

		digitButton4 = view.findViewById(R.id.imagebutton4);
		digitButton4.setSoundEffectsEnabled(false);
		digitButton4.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				getApp().communicationControl.sendDtmf("4");
				insertDigit("4");
			}
		});

		digitButton5 = view.findViewById(R.id.imagebutton5);
		digitButton5.setSoundEffectsEnabled(false);
		digitButton5.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				getApp().communicationControl.sendDtmf("5");
				insertDigit("5");
			}
		});

		digitButton6 = view.findViewById(R.id.imagebutton6);
		digitButton6.setSoundEffectsEnabled(false);
		digitButton6.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				getApp().communicationControl.sendDtmf("6");
				insertDigit("6");
			}
		});

		digitButton7 = view.findViewById(R.id.imagebutton7);
		digitButton7.setSoundEffectsEnabled(false);
		digitButton7.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				getApp().communicationControl.sendDtmf("7");
				insertDigit("7");
			}
		});

		digitButton8 = view.findViewById(R.id.imagebutton8);
		digitButton8.setSoundEffectsEnabled(false);
		digitButton8.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				getApp().communicationControl.sendDtmf("8");
				insertDigit("8");
			}
		});

		digitButton9 = view.findViewById(R.id.imagebutton9);
		digitButton9.setSoundEffectsEnabled(false);
		digitButton9.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				getApp().communicationControl.sendDtmf("9");
				insertDigit("9");
			}
		});

		digitButton0 = view.findViewById(R.id.imagebutton0);
		digitButton0.setSoundEffectsEnabled(false);
		digitButton0.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				getApp().communicationControl.sendDtmf("0");
				insertDigit("0");
			}
		});

		poundButton = view.findViewById(R.id.imagebuttonpound);
		poundButton.setSoundEffectsEnabled(false);
		poundButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				getApp().communicationControl.sendDtmf("#");
				insertDigit("#");
			}
		});

		starButton = view.findViewById(R.id.imagebuttonstar);
		starButton.setSoundEffectsEnabled(false);
		starButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				getApp().communicationControl.sendDtmf("*");
				insertDigit("*");
			}
		});

		String phoneNumber = getApp().communicationControl.getCurrentNumber();
		String name = getApp().communicationControl.getCurrentName();

		// When the name differs from the number, ignoring case, the name goes in nameInput and
		// cannot be selected, and the number shows below it. Otherwise the number goes in
		// nameInput and numberInput becomes INVISIBLE, so insertDigit writes to nameInput.
		if (name != null && nameInput != null && name.compareToIgnoreCase(phoneNumber) != 0)
		{

			Logger.info("ACTIVECALL", " -----====== SET Name: " + name + " AS PHONE NUMBER ======-----");
			nameInput.setText(name);
			nameInput.setTextIsSelectable(false);

			numberInput.setText(phoneNumber);
			numberInput.setVisibility(View.VISIBLE);
		}
		else
		{
			if (nameInput != null)
			{
				Logger.info("ACTIVECALL", " -----====== SET PhoneNumber: " + phoneNumber + " AS PHONE NUMBER ======-----");
				nameInput.setText(phoneNumber);
				nameInput.setTextIsSelectable(true);

				numberInput.setText("");
				numberInput.setVisibility(View.INVISIBLE);

			}
			else
			{
				// Covers a layout without nameInput.
				numberInput.setText(phoneNumber);
				numberInput.setVisibility(View.VISIBLE);
			}
		}

		updateBluetoothState();

		// Created here, started in onStart and stopped in onDestroy.
		volumeObserver = new VolumeObserver(getContext());

		// The finally block releases the CLock lock even if reading the charges or the contact
		// throws.
		CLock.getInstance().myLock();

		try
		{
			// Update the charge values
			showCharge(getApp().communicationControl.getSetupChargeText(), getApp().communicationControl.getCurrentCharge());

			// Update the photo display
			contactInfo = getApp().contactControl.findContact(getApp().communicationControl.getCurrentNumber());
			if (contactInfo != null)
			{
				if (getApp().appSettings.isEnabled(FeatureFlag.show_SmallContactAvatars))
				{
					if (contactInfo.smallAvatar != null)
					{
						avatarView.setImageBitmap(contactInfo.smallAvatar);
					}
				}

				// Runs after the small avatar, so when both flags are on, the large avatar wins.
				if (getApp().appSettings.isEnabled(FeatureFlag.show_LargeContactAvatars))
				{
					if (contactInfo.largeAvatar != null)
					{
						avatarView.setImageBitmap(contactInfo.largeAvatar);
					}
				}
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}

		return view;
	}

	/**
	 * Restores the default volume stream and turns the screen back on in case the proximity sensor
	 * left it off.
	 */
	@Override public void onDestroy()
	{
		super.onDestroy();
		getBaseActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		CallManager.getInstance().setScreenOff(getBaseActivity(), false);

		if (volumeObserver != null)
		{
			volumeObserver.stop();
		}
	}

	@Override public void onDestroyView()
	{
		Logger.debug("APPCOM", "[" + this.getClass().getName() + "]" + " onDestroyView() > m_bEndingCall: " + endingCall);

		super.onDestroyView();
	}

	@Override public void onDetach()
	{
		super.onDetach();
	}

	@Override public void onPause()
	{
		super.onPause();

		getBaseActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Unregister the HeadsetReceiver.
		getActivity().getApplicationContext().unregisterReceiver(headsetReceiver);
		// The arguments take the live headset flags, so onResume reads back what the user had.
		Bundle args = getArguments();
		if (args != null)
		{
			args.putBoolean("headsetInUse", headsetInUse);
			args.putBoolean("headsetAndSpeakerInUse", headsetAndSpeakerInUse);
		}

		synchronized (handler)
		{
			handler.removeCallbacks(durationTicker);
		}

		synchronized (proximityListener)
		{
			// Uses the same condition as the registration in onResume, so only a registered
			// listener is removed.
			if (AudioSettings.getInstance().isProximitySensorEnabled() && sensorList != null && sensorList.size() > 0)
			{
				Tracer.debug(this, "onStop - _UN_REGISTER PROXIMITY LISTENER **************");

				sensorManager.unregisterListener(proximityListener);
				proximityActive = false;
			}
		}
	}

	@Override public void onResume()
	{
		super.onResume();

		// Listen for headset plug events
		headsetFilter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
		headsetReceiver = new HeadsetReceiver();
		// Registered before the early return below, so onPause always has a receiver to
		// unregister.
		getActivity().getApplicationContext().registerReceiver(headsetReceiver, headsetFilter);

		CallState cs = getApp().communicationControl.getCallState();

		// If the call has already ended, the fragment found by its class-name tag in CallActivity
		// schedules the finish. The ticker, keep-screen-on and proximity setup below are skipped.
		if (cs == CallState.Ended || cs == CallState.Idle)
		{
			if (!finishScheduled)
			{
				CallActivity.instance.runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						ActiveCallFragment ac = (ActiveCallFragment) CallActivity.instance.getSupportFragmentManager()
						                                                                  .findFragmentByTag(ActiveCallFragment.class.getName());
						if (ac != null)
						{
							ac.scheduleFinish();
						}
					}
				});
			}
			return;
		}

		// Headset flags are read again from the arguments on every resume; onPause keeps the live
		// flags there.
		Bundle args = getArguments();
		// These keys are the ones onPause writes.
		if (args != null)
		{
			headsetInUse = args.getBoolean("headsetInUse");
			headsetAndSpeakerInUse = args.getBoolean("headsetAndSpeakerInUse");
		}

		updateAudioButtons(getApp().mediaControl.getMediaState());
		// Restarts the duration ticker that onPause stopped, while the call is connected.
		handleCallState(cs);

		getBaseActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Only the first proximity sensor in the list is used.
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		sensorList = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);

		synchronized (proximityListener)
		{
			if (AudioSettings.getInstance().isProximitySensorEnabled() && sensorList != null && sensorList.size() > 0)
			{
				Tracer.debug(this, "onResume - REGISTER PROXIMITY LISTENER **************");

				sensorManager.registerListener(proximityListener, sensorList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
				proximityActive = true;
			}
		}
	}

	/**
	 * Saves the shown charge texts, once there is a view, and the headset flags under the keys
	 * onCreateView reads.
	 */
	@Override public void onSaveInstanceState(Bundle outState)
	{
		if (connectionFeeView != null)
		{
			outState.putString("setupcharge", connectionFeeView.getText().toString());
			outState.putString("charge", chargeView.getText().toString());
		}
		// The headset flags are saved even before a view exists.
		outState.putBoolean("headsetInUse", headsetInUse);
		outState.putBoolean("headsetAndSpeakerInUse", headsetAndSpeakerInUse);

		super.onSaveInstanceState(outState);
	}

	@Override public void onStart()
	{
		super.onStart();

		// Null until the first onCreateView; the observer reports changes on AudioControl's stream
		// type to onStreamVolumeChanged.
		if (volumeObserver != null)
		{
			volumeObserver.start(AudioControl.getInstance().getStreamType(), this);
		}
	}

	@Override public void onStop()
	{
		super.onStop();
	}

	/**
	 * Stops the ticker at once and runs finishRunnable 1500 ms later. Calls made while a finish is
	 * already pending are ignored. Called from the call-ended broadcast and from onResume.
	 */
	public void scheduleFinish()
	{
		handler.removeCallbacks(durationTicker);

		if (!finishScheduled)
		{
			delayHandler.postDelayed(finishRunnable, 1500L);
			finishScheduled = true;
		}
	}

	/**
	 * Checks conditions in order. Active Bluetooth deselects the speaker and selects Bluetooth. A
	 * tablet without an earpiece always shows the speaker as selected. A headset with the speaker
	 * on sets headsetAndSpeakerInUse. Otherwise the speaker button mirrors speakerOn, Bluetooth is
	 * deselected and the flag is cleared. The second and third branches leave the Bluetooth button
	 * as it is.
	 */
	public void updateAudioButtons(MediaState audioStates)
	{
		setButtonActive(microphoneButton, audioStates.microphoneMuted);

		boolean isTablet = getResources().getBoolean(R.bool.isTablet);

		if (getButtonState() == BlueToothState.Active)
		{
			setButtonActive(speakerButton, false);
			setButtonActive(bluetoothButton, true);
		}
		else if (isTablet && !AudioControl.getInstance().hasEarpiece())
		{
			setButtonActive(speakerButton, true);
		}
		else if (headsetInUse && audioStates.speakerOn)
		{
			headsetAndSpeakerInUse = true;
			setButtonActive(speakerButton, true);
		}
		else
		{
			setButtonActive(speakerButton, audioStates.speakerOn);
			setButtonActive(bluetoothButton, false);
			headsetAndSpeakerInUse = false;
		}
	}

	/**
	 * Each listener feeds one broadcast into the matching update method. The base class
	 * subscriptions are chained last.
	 */
	@Override protected void registerBroadcastReceivers(BroadcastSubscription br)
	{
		br.subscribe("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST", new BroadcastListener()
		{
			@Override public void receive(Intent intent)
			{
				// Audio is routed only while the fragment is visible and Bluetooth is on.
				if (isVisible() && getBluetoothStatus() == BluetoothStatus.BluetoothOn)
				{
					routeAudioToBluetooth();
				}
			}
		});

		// Call state broadcast
		br.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE", new BroadcastListener()
		{
			@Override public void receive(Intent intent)
			{
				int state = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1);

				// A missing extra reads as -1 and is ignored.
				if (state != -1)
				{
					handleCallState(CallState.fromValue(state));
				}
			}
		});

		// Charge broadcast
		br.subscribe("finerae.MobileVoip.BroadcastId.CHARGE", new BroadcastListener()
		{
			@Override public void receive(Intent intent)
			{
				String setupcharge = intent.getStringExtra("solredor.MobileVoip.Value.SETUP_CHARGE");
				String charge = intent.getStringExtra("solredor.MobileVoip.Value.CHARGE");
				showCharge(setupcharge, charge);
			}
		});

		// Quality broadcast
		br.subscribe("finerae.MobileVoip.BroadcastId.QUALITY", new BroadcastListener()
		{
			@Override public void receive(Intent intent)
			{
				String networkQualityString = intent.getStringExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING");
				String callQualityString = intent.getStringExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING");
				// A missing score defaults to 0, which shows 1 star.
				int quality = intent.getIntExtra("solredor.MobileVoip.Value.QUALITY_INT", 0);
				showCallQuality(networkQualityString, callQualityString, quality);
			}
		});

		// End call broadcast
		br.subscribe("MobibleVoipApplication_Broadcast_Call_Ended", new BroadcastListener()
		{
			@Override public void receive(Intent intent)
			{
				Logger.info("FRAGMENT",
				            String.format(Locale.US, "receive(BROADCAST_CALL_ENDED) > Removing ActiveCallDetailFragment with tag %s",
				                          getFragmentTag()));

				scheduleFinish();
			}
		});

		br.subscribe("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED", new BroadcastListener()
		{
			@Override public void receive(Intent intent)
			{
				updateBluetoothState();
			}
		});

		// Chain to base class
		super.registerBroadcastReceivers(br);
	}

	/**
	 * The contact found for the current number in onCreateView; it stays null when there is no
	 * match.
	 */
	private ContactInfo contactInfo;

	/**
	 * Static, so onCreateView can inflate the layout without any instance state.
	 */
	public static int getLayoutIds()
	{
		return R.layout.detail_fragment_activecall;
	}
}
