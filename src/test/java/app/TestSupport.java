/*
 * freshApp sets a new static instance of each engine class by reflection and clears the static
 * activity references. Only then does it initialize the Robolectric application, so initialization
 * runs against the new engine objects. Call it at the start of every test, before any activity or
 * service is built.
 */
package app;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.ErrorServerInfo.ErrorServerInfo;
import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import JavaVoipCommonCodebaseItf.Notibox.Notibox;
import JavaVoipCommonCodebaseItf.P2P.P2P;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;
import JavaVoipCommonCodebaseItf.Sms.Sms;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import JavaVoipCommonCodebaseItf.Vtp.VtpProxies;
import app.communication.BillingService;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

/**
 * Robolectric keeps static state between tests in one JVM: each test starts as a new process
 * would, with a fresh engine stand-in and the application initialized as MainActivity does it.
 */
public final class TestSupport
{
	/**
	 * Every class listed needs a static field named instance and a no-argument constructor;
	 * otherwise reflection throws and freshApp fails.
	 */
	private static final Class<?>[] ENGINE = { CallControl.class, ErrorServerInfo.class, LocalAccess.class,
			Notibox.class, P2P.class, Phone2PhoneControl.class, Sms.class, UserAccount.class, VtpProxies.class,
			BillingService.class };

	private TestSupport() {}

	public static MobileApplication freshApp() throws Exception
	{
		for (Class<?> c : ENGINE)
		{
			Field field = c.getDeclaredField("instance");
			Constructor<?> constructor = c.getDeclaredConstructor();
			// Both may be private, hence setAccessible before use.
			field.setAccessible(true);
			constructor.setAccessible(true);
			// The target is null because the field is static.
			field.set(null, constructor.newInstance());
		}
		// Cleared so a test never sees an activity left over from an earlier one.
		BaseActivity.current = null;
		BaseActivity.previous = null;
		CallActivity.instance = null;
		MainActivity.instance = null;
		MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
		app.initialize();
		return app;
	}
}
