package solredor.MobileVoip.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The screen that asks for runtime permissions. MainActivity finishes it once MainActivity shows. */
public class PermissionsActivity extends AppCompatActivity {
	public static PermissionsActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
