package app.utils;

import android.os.SystemClock;

/** Holds contact enrichment off for a while (a call being set up) or until unblocked. */
public final class EnrichmentController {

	private static final EnrichmentController INSTANCE = new EnrichmentController();

	private volatile long blockedUntil;

	private EnrichmentController() {
	}

	public static EnrichmentController getInstance() {
		return INSTANCE;
	}

	public void block(int seconds) {
		blockedUntil = SystemClock.elapsedRealtime() + seconds * 1000L;
	}

	public void unblock() {
		blockedUntil = 0;
	}

	public boolean isBlocked() {
		return SystemClock.elapsedRealtime() < blockedUntil;
	}
}
