package solredor.MobileVoip.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The service the app binds while it runs. The call controller puts it in the foreground with
 * the call notification while a call lasts, so the call survives the app going to the background.
 */
public class CallService extends Service {
	/** Hands the service itself to the app's own activities. */
	public class LocalBinder extends Binder {
		public CallService getService() {
			return CallService.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		ServiceEventLog.log("Bind", "call service bound");
		return binder;
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		ServiceEventLog.log("Destroy", "call service stopped");
		super.onDestroy();
	}
}
