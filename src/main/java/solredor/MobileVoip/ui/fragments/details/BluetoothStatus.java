package solredor.MobileVoip.ui.fragments.details;

/**
 * Whether the device has Bluetooth and whether it is switched on.
 */
public enum BluetoothStatus {
	BluetoothOff, BluetoothOn, NoBluetooth
}
