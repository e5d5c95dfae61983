/*
 * Holds the live start screen in a static field while it exists, so MainActivity can finish it.
 */
package solredor.MobileVoip.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The start screen. MainActivity finishes it once MainActivity shows. */
public class SplashScreenActivity extends AppCompatActivity {
	public static SplashScreenActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}

	@Override
	protected void onDestroy() {
		// Only the instance held clears the field.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
