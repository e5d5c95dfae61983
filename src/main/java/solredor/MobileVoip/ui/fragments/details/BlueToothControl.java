package solredor.MobileVoip.ui.fragments.details;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import shared.MobileVoip.MobileApplication;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Bluetooth audio for the in-call screen, over Android's Bluetooth adapter and audio routing (SCO):
 * whether Bluetooth is there and on, what the Bluetooth button shows, and moving the call audio to
 * a Bluetooth headset and back. While started it turns Android's Bluetooth broadcasts into the
 * app's BLUETOOTH_BUTTON_STATE_CHANGED, and a headset connecting into BLUETOOTH.ROUTEAUDIOREQUEST.
 */
public class BlueToothControl extends BaseFragment {
	private static final String BUTTON_STATE_CHANGED = "solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED";
	private static final String ROUTE_AUDIO_REQUEST = "finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST";

	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())
					&& intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_CONNECTED) {
				context.sendBroadcast(new Intent(ROUTE_AUDIO_REQUEST).setPackage(context.getPackageName()));
			}
			context.sendBroadcast(new Intent(BUTTON_STATE_CHANGED).setPackage(context.getPackageName()));
		}
	};
	private Context receiverContext;

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		receiverContext = requireContext().getApplicationContext();
		if (Build.VERSION.SDK_INT >= 33) {
			receiverContext.registerReceiver(bluetoothReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			receiverContext.registerReceiver(bluetoothReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		if (receiverContext != null) {
			receiverContext.unregisterReceiver(bluetoothReceiver);
			receiverContext = null;
		}
		super.onStop();
	}

	public BluetoothStatus getBluetoothStatus() {
		BluetoothAdapter adapter = adapter();
		if (adapter == null) {
			return BluetoothStatus.NoBluetooth;
		}
		return adapter.isEnabled() ? BluetoothStatus.BluetoothOn : BluetoothStatus.BluetoothOff;
	}

	/** Hide without Bluetooth on; Active while audio goes over SCO; Inactive with a headset; else NotClickable. */
	public BlueToothState getButtonState() {
		if (getBluetoothStatus() != BluetoothStatus.BluetoothOn) {
			return BlueToothState.Hide;
		}
		if (audio().isBluetoothScoOn()) {
			return BlueToothState.Active;
		}
		return adapter().getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
				? BlueToothState.Inactive : BlueToothState.NotClickable;
	}

	/** Moves the call audio to the Bluetooth headset, or back. */
	public void setBluetoothActive(boolean active) {
		AudioManager audio = audio();
		if (active) {
			audio.startBluetoothSco();
			audio.setBluetoothScoOn(true);
		} else {
			audio.setBluetoothScoOn(false);
			audio.stopBluetoothSco();
		}
	}

	/** Moves the call audio to a connected Bluetooth headset that does not have it yet. */
	public void routeAudioToBluetooth() {
		if (getButtonState() == BlueToothState.Inactive) {
			setBluetoothActive(true);
		}
	}

	private Context context() {
		return getContext() != null ? getContext() : MobileApplication.instance;
	}

	private AudioManager audio() {
		return (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
	}

	private BluetoothAdapter adapter() {
		BluetoothManager manager = (BluetoothManager) context().getSystemService(Context.BLUETOOTH_SERVICE);
		return manager == null ? null : manager.getAdapter();
	}
}
