package solredor.MobileVoip.NonWidgets;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmsDiscount.R;

/**
 * The call type (VoIP, call-back or local access) new calls use: kept under "iCalltype" in
 * MainActivity's preferences, where MainActivity reads it, and shown as the icon of the
 * fab_selected_call_type button.
 */
public class CallTypeSelector {
	private static final int[] TYPES = {R.id.fab_voip_type, R.id.fab_call_back_type, R.id.fab_local_access_type};
	private static final int[] ICONS = {android.R.drawable.sym_action_call, android.R.drawable.sym_call_incoming,
			android.R.drawable.ic_menu_call};

	private final Fragment fragment;
	private FloatingActionButton button;

	public CallTypeSelector(Fragment fragment) {
		this.fragment = fragment;
	}

	public int getSelectedType() {
		SharedPreferences preferences = preferences();
		return preferences == null ? TYPES[0] : preferences.getInt("iCalltype", TYPES[0]);
	}

	/** Selects the type, or with next the type after it, stores it and shows its icon. */
	public void selectType(int type, boolean next) {
		int index = indexOf(type);
		if (next) {
			index = (index + 1) % TYPES.length;
		}
		SharedPreferences preferences = preferences();
		if (preferences != null) {
			preferences.edit().putInt("iCalltype", TYPES[index]).apply();
		}
		showType(TYPES[index]);
	}

	public void bindView(View view) {
		button = view.findViewById(R.id.fab_selected_call_type);
		showType(getSelectedType());
	}

	private void showType(int type) {
		if (button != null) {
			button.setImageResource(ICONS[indexOf(type)]);
		}
	}

	// What MainActivity.getPreferences() opens, from whichever activity shows the fragment.
	private SharedPreferences preferences() {
		Activity activity = fragment.getActivity();
		return activity == null ? null : activity.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
	}

	private static int indexOf(int type) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i] == type) {
				return i;
			}
		}
		return 0;
	}
}
