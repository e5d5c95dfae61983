package shared.MobileVoip;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import JavaVoipCommonCodebaseItf.Notibox.Notibox;
import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import app.logging.Logger;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

/**
 * The app's copy of the push messages the engine's Notibox holds, with the unread count shown
 * as the main screen's badge.
 */
public class NotificationBox {

	private final List<NotiboxMessage> messages = new ArrayList<>();
	private int unreadCount;

	/**
	 * Copies the engine's messages and publishes the unread count to MainActivity.
	 *
	 * @param force fetch even while a call is active (otherwise skipped then)
	 */
	public void fetch(boolean force) {
		if (!force && BaseActivity.isCallActive()) {
			Logger.info("NotificationBox", "fetch skipped: a call is active");
			return;
		}
		List<NotiboxMessage> fetched = Notibox.getInstance().GetMessages();
		int unread = 0;
		synchronized (messages) {
			messages.clear();
			if (fetched != null) {
				messages.addAll(fetched);
			}
			for (NotiboxMessage m : messages) {
				if (m.outboxStatusId == IUserAccount.OutboxStatus.New.getId()) {
					unread++;
				}
			}
			unreadCount = unread;
		}
		Logger.info("NotificationBox", "fetched " + (fetched == null ? 0 : fetched.size()) + " messages, " + unread + " unread");
		publishBadge(unread);
	}

	public List<NotiboxMessage> getMessages() {
		synchronized (messages) {
			return new ArrayList<>(messages);
		}
	}

	public int getUnreadCount() {
		synchronized (messages) {
			return unreadCount;
		}
	}

	/** Reports the status to the engine, then fetches again so the count follows. */
	public void setMessageStatus(NotiboxMessage message, IUserAccount.OutboxStatus status) {
		Notibox.getInstance().SetMessageStatus(message, status);
		fetch(true);
	}

	private static void publishBadge(final int unread) {
		Runnable update = new Runnable() {
			@Override
			public void run() {
				MainActivity main = MainActivity.instance;
				if (main != null) {
					main.updateBadgeCount(unread);
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			update.run();
		} else {
			new Handler(Looper.getMainLooper()).post(update);
		}
	}
}
