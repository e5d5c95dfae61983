/*
 * Listens to its own drawer events and closes the soft keyboard of the window that holds this
 * layout; it keeps no state.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The slide-menu layout; it hides the soft keyboard as soon as the drawer starts to move or opens.
 */
public class KeyboardDrawerLayout extends DrawerLayout {
	public KeyboardDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		addDrawerListener(new SimpleDrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
				// Any non-idle state, dragging or settling, so the keyboard is gone before the
				// drawer covers the input.
				if (newState != STATE_IDLE) {
					hideKeyboard();
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				hideKeyboard();
			}
		});
	}

	private void hideKeyboard() {
		InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (keyboard != null) {
			// The layout's own window token works whichever view in that window has focus.
			keyboard.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}
}
