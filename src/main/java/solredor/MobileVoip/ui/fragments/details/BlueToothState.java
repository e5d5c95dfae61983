package solredor.MobileVoip.ui.fragments.details;

/**
 * What the in-call Bluetooth button shows: hidden, off, on (call audio on Bluetooth), or shown
 * but not usable (Bluetooth on, no headset connected).
 */
public enum BlueToothState {
	Hide, Inactive, Active, NotClickable
}
