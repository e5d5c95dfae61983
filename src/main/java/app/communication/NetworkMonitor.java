package app.communication;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.logging.Logger;

/**
 * Keeps the Wi-Fi up while calls run (a WifiLock held as long as any call asks for it) and
 * tracks whether the call's UDP stream is disrupted.
 */
public class NetworkMonitor {

	private final WifiManager.WifiLock wifiLock;
	private int lockCount;
	private volatile boolean udpDisrupted;

	@SuppressWarnings("deprecation")
	public NetworkMonitor(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
			wifiLock = wifi.createWifiLock(mode, "solredor:call");
			wifiLock.setReferenceCounted(false);
		} else {
			wifiLock = null;
		}
	}

	public synchronized void lockNetwork() {
		lockCount++;
		if (lockCount == 1 && wifiLock != null)
			wifiLock.acquire();
	}

	// More unlocks than locks are ignored.
	public synchronized void unlockNetwork() {
		if (lockCount == 0)
			return;
		lockCount--;
		if (lockCount == 0 && wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
	}

	public synchronized boolean isLocked() {
		return lockCount > 0;
	}

	public void setUdpDisrupted(boolean disrupted) {
		Logger.info("NETWORK", "UDP disrupted: " + disrupted);
		udpDisrupted = disrupted;
	}

	public boolean isUdpDisrupted() {
		return udpDisrupted;
	}

	public void reconnect() {
		UserAccount.getInstance().Reconnect();
	}
}
