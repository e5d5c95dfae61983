package solredor.MobileVoip.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import solredor.SmsDiscount.R;

/**
 * Start screen with the brand icon: goes on to the permissions screen when permissions are
 * missing, else to MainActivity, which finishes it once it shows.
 */
public class SplashScreenActivity extends AppCompatActivity {
	public static SplashScreenActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.icon);
		logo.setScaleType(ImageView.ScaleType.CENTER);
		setContentView(logo);
		boolean askPermissions = PermissionsActivity.missingPermissions(this).length > 0;
		startActivity(new Intent(this, askPermissions ? PermissionsActivity.class : MainActivity.class));
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
