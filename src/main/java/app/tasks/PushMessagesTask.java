/*
 * Fetches push messages off the main thread and then refreshes the notifications list if it is on
 * screen. execute queues the fetch on a background thread and reads the unread count there. It
 * then posts onFetched to the main looper, where the fragment lookup and page refresh run on the
 * UI thread.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.logging.Logger;
import app.ui.fragments.details.NotificationsFragment;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Fetches the push messages on a background thread; back on the main thread, the notifications
 * list (when it shows) is refreshed.
 */
public class PushMessagesTask {

	/**
	 * Static, so it is shared by every task instance; fetches from several execute calls run one
	 * at a time, in call order, and never overlap.
	 */
	private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

	private final MobileVoipApplication app;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public PushMessagesTask(MobileVoipApplication app) {
		this.app = app;
	}

	public void execute() {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// A failed fetch is only logged, so the unread count is still read and the list
				// still refreshed from whatever the box already holds.
				try {
					app.notibox.fetch(true);
				} catch (RuntimeException e) {
					Logger.exception("PushMessagesTask", "fetch failed", e);
				}
				final int unread = app.notibox.getUnreadCount();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						onFetched(unread);
					}
				});
			}
		});
	}

	private void onFetched(int unread) {
		Logger.info("PushMessagesTask", unread + " unread push messages");
		BaseActivity activity = BaseActivity.current;
		// With no current activity, or one that is finishing, there is no list to refresh.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		Fragment list = activity.getSupportFragmentManager().findFragmentByTag(NotificationsFragment.class.getName());
		if (list instanceof BaseFragment && list.isAdded()) {
			((BaseFragment) list).refreshPage(false);
		}
	}
}
