/*
 * Lists the notification box's messages, unread ones in bold, and keeps the list in step with the
 * box. onCreateView builds an adapter that draws each message's title and content, then fills it
 * through refreshPage. Tapping an unread row sets it to Opened in the box and refreshes again. The
 * push broadcast forces a fetch before the refill, and refreshPage sets the empty text from the
 * adapter's size each time.
 */
package app.ui.fragments.details;

import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.NotificationBox;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmsDiscount.R;

/**
 * The notification box's push messages (unread ones in bold); tapping an unread one marks it
 * opened. A push that arrives while the list shows (Push_Hide_Empty_List) fetches the messages
 * again and hides the empty text.
 */
public class NotificationsFragment extends BaseFragment {
	/**
	 * Status id of a message not yet opened; both the bold title and the tap handler compare each
	 * message's outboxStatusId against it.
	 */
	private static final int UNREAD = IUserAccount.OutboxStatus.New.getId();

	private TextView emptyText;
	private ArrayAdapter<NotiboxMessage> adapter;

	public NotificationsFragment() {
		mTitle = "Notifications";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notifications, container, false);
		emptyText = view.findViewById(R.id.empty_text);
		adapter = new ArrayAdapter<NotiboxMessage>(view.getContext(), android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				NotiboxMessage message = getItem(position);
				TextView title = row.findViewById(android.R.id.text1);
				title.setText(message.title);
				// Both typefaces are set explicitly because rows are recycled: without the NORMAL
				// case a reused row could keep an earlier message's bold title.
				title.setTypeface(null, message.outboxStatusId == UNREAD ? Typeface.BOLD : Typeface.NORMAL);
				((TextView) row.findViewById(android.R.id.text2)).setText(message.content);
				return row;
			}
		};
		ListView list = view.findViewById(R.id.notification_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, item, position, id) -> {
			NotiboxMessage message = adapter.getItem(position);
			// Only unread messages change status on tap; tapping an opened one changes nothing and
			// skips the refresh.
			if (message.outboxStatusId == UNREAD) {
				getApp().notibox.setMessageStatus(message, IUserAccount.OutboxStatus.Opened);
				refreshPage(false);
			}
		});
		refreshPage(false);
		return view;
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription bs) {
		super.registerBroadcastReceivers(bs);
		bs.subscribe("MobibleVoipApplication_Broadcast_Push_Hide_Empty_List", intent -> {
			refreshPage(true);
			// refreshPage has already set the empty text from the list size; a true Hide extra
			// then hides it even if the list is still empty.
			if (emptyText != null && intent.getBooleanExtra("Hide", false)) {
				emptyText.setVisibility(View.GONE);
			}
		});
	}

	/** Lists the box's messages, fetched from the engine first when forced. */
	@Override
	public void refreshPage(boolean force) {
		// Before onCreateView has built the adapter there are no views to fill, so calls made that
		// early return without fetching.
		if (adapter == null) {
			return;
		}
		NotificationBox box = getApp().notibox;
		if (force) {
			box.fetch(true);
		}
		List<NotiboxMessage> messages = box.getMessages();
		adapter.clear();
		if (messages != null) {
			adapter.addAll(messages);
		}
		emptyText.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
