/*
 * Lets the user write feedback and hands it to a mail app as a prefilled message. send trims the
 * text and rejects empty input on the field itself. Otherwise it builds a mailto intent whose
 * subject is the app name plus the screen title. The intent is started only when some activity can
 * take it; otherwise a long toast says there is no mail app.
 */
package app.ui.fragments.details;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmsDiscount.R;

/**
 * Feedback screen: the user's message goes out through the device's mail app to the brand's
 * feedback address.
 */
public class FeedbackFragment extends BaseFragment {
	static final String FEEDBACK_ADDRESS = "feedback@solredor.example";

	public FeedbackFragment() {
		mTitle = "Feedback";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = simpleView(inflater, container, null);
		final EditText message = addInput(view, R.string.Feedback_Hint,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		addButton(view, R.string.Feedback_Send, v -> send(message));
		return view;
	}

	private void send(EditText message) {
		// Text of only whitespace counts as empty, and the hint string is reused as the field's
		// error message.
		String text = message.getText().toString().trim();
		if (text.isEmpty()) {
			message.setError(getString(R.string.Feedback_Hint));
			return;
		}
		Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_ADDRESS))
				.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + mTitle)
				.putExtra(Intent.EXTRA_TEXT, text);
		if (BaseActivity.isIntentAvailable(getContext(), mail)) {
			startActivity(mail);
		} else {
			getApp().account.showToast(getString(R.string.Feedback_NoMailApp), Toast.LENGTH_LONG, 0);
		}
	}
}
