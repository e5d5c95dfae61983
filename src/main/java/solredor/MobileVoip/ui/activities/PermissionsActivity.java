package solredor.MobileVoip.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the runtime permissions calls need (microphone, phone, call log, contacts) that are not
 * granted yet, then goes on to MainActivity, which finishes this screen once it shows.
 */
public class PermissionsActivity extends AppCompatActivity {
	public static PermissionsActivity instance;

	private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
			Manifest.permission.READ_CONTACTS};
	private static final int REQUEST_PERMISSIONS = 1;

	/** The permissions of PERMISSIONS not granted to the app. */
	public static String[] missingPermissions(Context context) {
		List<String> missing = new ArrayList<>();
		for (String permission : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		return missing.toArray(new String[0]);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		String[] missing = missingPermissions(this);
		if (missing.length == 0) {
			startMain();
		} else {
			ActivityCompat.requestPermissions(this, missing, REQUEST_PERMISSIONS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_PERMISSIONS) {
			startMain();
		}
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	private void startMain() {
		startActivity(new Intent(this, MainActivity.class));
	}
}
