/*
 * Shows the account's current caller id above a list of its caller ids and lets the user pick one.
 * onCreateView builds the list from the account's ids and fills the text. A tap passes the chosen
 * id to the engine's user account under the shared lock, then re-reads the current id, so the text
 * shows what the account reports back, not the tapped value.
 */
package app.ui.fragments.details;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmsDiscount.R;

/**
 * Caller-id screen: the number the account shows when calling, and the account's caller ids to
 * pick it from. It is the screen BaseFragment.getFragmentById finds by this layout id.
 */
public class CallerIdFragment extends BaseFragment {
	private TextView current;

	public CallerIdFragment() {
		mTitle = "CallerID";
	}

	public static int getLayoutIds() {
		return R.layout.fragment_simple;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = simpleView(inflater, container, "");
		current = view.findViewById(R.id.text);
		final List<String> callerIds = getApp().account.getCallerIds();
		ListView list = addView(view, new ListView(view.getContext()));
		list.setAdapter(new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1, callerIds));
		// Indexes the list captured above rather than reading it again, so the position always
		// matches the rows the adapter shows.
		list.setOnItemClickListener((parent, item, position, id) -> select(callerIds.get(position)));
		showCurrent();
		return view;
	}

	private void select(String callerId) {
		// The unlock sits in finally, so an exception from SetCallerId cannot leave the lock held.
		CLock.getInstance().myLock();
		try {
			UserAccount.getInstance().SetCallerId(callerId);
		} finally {
			CLock.getInstance().myUnlock();
		}
		showCurrent();
	}

	private void showCurrent() {
		String callerId = getApp().account.getCallerId();
		current.setText(callerId == null || callerId.isEmpty() ? getString(R.string.CallerId_None)
				: getString(R.string.CallerId_Current, callerId));
	}
}
