package shared.MobileVoip;

import android.hardware.SensorEvent;

/** Reads a proximity sensor event: something near hides the call screen, nothing near shows it. */
public final class ProximityHelper {

	public enum Proximity { Show, Hide, Unknown }

	private ProximityHelper() {
	}

	public static Proximity evaluate(SensorEvent event) {
		if (event == null || event.sensor == null || event.values == null || event.values.length == 0) {
			return Proximity.Unknown;
		}
		return event.values[0] < event.sensor.getMaximumRange() ? Proximity.Hide : Proximity.Show;
	}
}
