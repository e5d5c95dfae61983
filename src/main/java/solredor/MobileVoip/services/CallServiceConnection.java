package solredor.MobileVoip.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The app's connection to CallService, bound once through the application context for the app's
 * lifetime: bound while the service is connected, with the service at hand.
 */
public class CallServiceConnection implements ServiceConnection {
	private CallService service;
	private boolean bindRequested;

	/** Binds CallService unless a bind was already asked for. */
	public void bind(Context context) {
		if (!bindRequested) {
			Context app = context.getApplicationContext();
			bindRequested = app.bindService(new Intent(app, CallService.class), this, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = binder instanceof CallService.LocalBinder ? ((CallService.LocalBinder) binder).getService() : null;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}

	public boolean isBound() {
		return service != null;
	}

	public Service getService() {
		return service;
	}
}
