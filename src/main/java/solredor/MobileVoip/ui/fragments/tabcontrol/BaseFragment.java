package solredor.MobileVoip.ui.fragments.tabcontrol;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ui.fragments.details.CallerIdFragment;

import shared.MobileVoip.Analytics;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.IntentDispatcher;
import shared.MobileVoip.MobileApplication;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.SmsDiscount.R;

/**
 * Base of the app's fragments: a title, the analytics tracker, the application and host activity,
 * a broadcast subscription from onCreate to onDestroy, and the pieces of the small screens built
 * on the fragment_simple layout.
 */
public class BaseFragment extends Fragment {
	/** Told by a fragment to show a detail fragment. */
	public interface OnDisplayDetailFragmentListener {
		void onDisplayDetailFragment(Bundle args, BaseFragment from, BaseFragment to, Class<?> ancestorClass, Boolean replaceExisting);
	}

	/** Told that a child detail fragment shows or hides. */
	public interface OnDetailChangeListener {
		void onDetailChanged(Boolean show, BaseFragment child);
	}

	/** Told that the item a container fragment shows changed. */
	public interface OnContainerItemChangedListener {
		void onContainerItemChanged(int itemType, BaseFragment fragment);
	}

	/** Told to show or hide a fragment's footer. */
	public interface OnFooterVisibilityListener {
		void onViewFooterVisibilityListener(BaseFragment fragment, int visibility);
	}

	/** Told that a phone number was verified. */
	public interface OnUpdateVerifiedNumberListener {
		void onUpdateVerifiedNumber(BaseFragment fragment, UserAccount.PhoneNumberInfo info);
	}

	public String mTitle;
	protected Analytics mTracker;
	private IntentDispatcher dispatcher;

	/** A new fragment of the class whose static getLayoutIds() gives this layout, or null. */
	public static BaseFragment getFragmentById(int layoutId) {
		if (layoutId == CallerIdFragment.getLayoutIds()) {
			return new CallerIdFragment();
		}
		if (layoutId == ActiveCallFragment.getLayoutIds()) {
			return new ActiveCallFragment();
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTracker = MobileApplication.instance != null ? MobileApplication.instance.getAnalytics() : null;
		dispatcher = new IntentDispatcher(requireContext());
		registerBroadcastReceivers(dispatcher);
		dispatcher.register();
	}

	@Override
	public void onDestroy() {
		if (dispatcher != null) {
			dispatcher.unregister();
			dispatcher = null;
		}
		super.onDestroy();
	}

	/** Subscribes this fragment's broadcasts; the subscription is registered after it. */
	protected void registerBroadcastReceivers(BroadcastSubscription bs) {
	}

	/** Shows the fragment's data again. */
	public void refreshPage(boolean force) {
	}

	/** Hides the fragment's own main pane (a view with id main_pane in its layout), if it has one. */
	public void hideMainPane() {
		setMainPaneVisibility(View.GONE);
	}

	public void showMainPane() {
		setMainPaneVisibility(View.VISIBLE);
	}

	private void setMainPaneVisibility(int visibility) {
		View pane = getView() == null ? null : getView().findViewById(R.id.main_pane);
		if (pane != null) {
			pane.setVisibility(visibility);
		}
	}

	/** The application, also after the fragment left its activity; null only without one. */
	public MobileVoipApplication getApp() {
		Activity activity = getActivity();
		Object app = activity != null ? activity.getApplication() : MobileApplication.instance;
		return app instanceof MobileVoipApplication ? (MobileVoipApplication) app : null;
	}

	public BaseActivity getBaseActivity() {
		return getActivity() instanceof BaseActivity ? (BaseActivity) getActivity() : null;
	}

	public Resources getBaseResources() {
		return getResources();
	}

	public String getFragmentTag() {
		return getTag() != null ? getTag() : getClass().getName();
	}

	/** Inflates fragment_simple with mTitle as its title and the text (hidden when null). */
	protected View simpleView(LayoutInflater inflater, ViewGroup container, CharSequence text) {
		View view = inflater.inflate(R.layout.fragment_simple, container, false);
		((LinearLayout) view.findViewById(R.id.fragment_root)).setOrientation(LinearLayout.VERTICAL);
		((TextView) view.findViewById(R.id.title)).setText(mTitle);
		TextView textView = view.findViewById(R.id.text);
		textView.setText(text);
		textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
		return view;
	}

	/** Adds a view at the end of a fragment_simple layout. */
	protected <V extends View> V addView(View view, V child) {
		((ViewGroup) view.findViewById(R.id.fragment_root)).addView(child);
		return child;
	}

	protected EditText addInput(View view, int hint, int inputType) {
		EditText input = addView(view, new EditText(view.getContext()));
		input.setHint(hint);
		input.setInputType(inputType);
		if ((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
			input.setSingleLine(true);
		}
		return input;
	}

	protected Button addButton(View view, int text, View.OnClickListener listener) {
		Button button = addView(view, new Button(view.getContext()));
		button.setText(text);
		button.setOnClickListener(listener);
		return button;
	}
}
