/*
 * Starts MainActivity on a fresh application and idles the main looper. It then reads the
 * action-bar title, the navigation header's version and name, the visibility of the login and
 * logout items, and the balance view. It draws the window's decor view into a bitmap, writes it as
 * a PNG to target/main-screen.png and prints a one-line summary before the assertions, so the
 * printout appears even when one of them fails. Native graphics mode makes the drawing produce
 * real pixels.
 */
package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import solredor.SmsDiscount.R;

/**
 * The app's start: MainActivity launched through the manifest's application class. Also the
 * README's start command: it prints what the main screen shows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest
{
	@Test
	public void mainScreenShowsMenuHeaderAndBalanceItem() throws Exception
	{
		// The returned application is not kept; the call only resets the app before the activity
		// is built.
		app.TestSupport.freshApp();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling runs the UI updates posted during startup before the views are read.
		shadowOf(Looper.getMainLooper()).idle();

		CharSequence title = activity.getSupportActionBar().getTitle();
		NavigationView nav = activity.findViewById(R.id.nav_view);
		View header = nav.getHeaderView(0);
		String version = ((TextView) header.findViewById(R.id.version)).getText().toString();
		String name = ((TextView) header.findViewById(R.id.name)).getText().toString();
		Menu menu = nav.getMenu();
		View balanceItem = activity.findViewById(R.id.actionbar_balance);

		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so it must be created only after setup
		// has laid the window out. A zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen: title \"" + title + "\", menu header \"" + name + "\" " + version
				+ ", Log in visible " + menu.findItem(R.id.nav_login).isVisible()
				+ ", Log out visible " + menu.findItem(R.id.nav_logout).isVisible()
				+ ", balance item " + (balanceItem != null) + "; screenshot " + png.getAbsolutePath());

		assertEquals(activity.getString(R.string.app_name), title.toString());
		assertEquals("v1.0", version);
		// Without a log-on, the header name shows the not-logged-on text, and only the Log in item
		// is visible.
		assertEquals(activity.getString(R.string.AppUserControl_Credit_NotLoggedOn), name);
		assertTrue(menu.findItem(R.id.nav_login).isVisible());
		assertFalse(menu.findItem(R.id.nav_logout).isVisible());
		assertNotNull(balanceItem);
		// A non-empty file shows the screenshot was actually written.
		assertTrue(png.length() > 0);
	}
}
