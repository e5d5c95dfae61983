package shared.MobileVoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.logging.Logger;

/**
 * One not-exported BroadcastReceiver, on the application context, for every subscribed action;
 * each broadcast goes to all listeners of its action in subscription order.
 */
public class IntentDispatcher implements BroadcastSubscription {

	/** Receives a broadcast the owner subscribed to. */
	public interface BroadcastListener {
		void receive(Intent intent);
	}

	private final Context context;
	private final Map<String, List<BroadcastListener>> listeners = new LinkedHashMap<>();
	private BroadcastReceiver receiver;

	public IntentDispatcher(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	@Override
	public synchronized void subscribe(String action, BroadcastListener listener) {
		List<BroadcastListener> list = listeners.get(action);
		boolean newAction = list == null;
		if (newAction) {
			list = new CopyOnWriteArrayList<>();
			listeners.put(action, list);
		}
		list.add(listener);
		if (newAction && receiver != null) {
			// registered already: the filter must take the new action too
			unregister();
			register();
		}
	}

	/** Registers the receiver for all actions subscribed so far; does nothing when registered. */
	public synchronized void register() {
		if (receiver != null || listeners.isEmpty()) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		for (String action : listeners.keySet()) {
			filter.addAction(action);
		}
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				dispatch(intent);
			}
		};
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	public synchronized void unregister() {
		if (receiver == null) {
			return;
		}
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			Logger.error("IntentDispatcher", "unregister: " + e.getMessage());
		}
		receiver = null;
	}

	private void dispatch(Intent intent) {
		List<BroadcastListener> list;
		synchronized (this) {
			list = listeners.get(intent.getAction());
		}
		if (list != null) {
			for (BroadcastListener l : list) {
				l.receive(intent);
			}
		}
	}
}
