/*
 * Wraps the engine's UserAccount singleton for the screens. The getters read it straight through,
 * and the constructor registers this object as its callback, so the I-prefixed methods receive the
 * engine's reports and rebroadcast them as intents. A buy-credit request lives in buyCreditState:
 * buyCredit sets it, IBuyCreditStateChanged advances it, and a log-out or any user state other
 * than LoggedOn clears it, with every change announced by the BUY_CREDIT_UPDATE broadcast. Dialogs
 * go to the activity picked by dialogActivity, or become a toast of their message when there is
 * none, and toasts are always shown on the main thread.
 */
package app.communication;

import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import app.communication.AccountService.BuyCreditState;
import app.communication.AccountService.Dialogs.DialogButton;
import app.communication.AccountService.ServiceFeature;
import app.communication.AppSettings.FeatureFlag;
import app.logging.Logger;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.SmsDiscount.R;

/**
 * The user and account: reads the engine's account, turns the engine's account reports into the
 * broadcasts the screens listen for, shows the account's messages and dialogs, and runs buy credit.
 */
public class AccountController implements IUserAccount {

	/**
	 * The account balance as the engine reports it.
	 */
	public static class Balance {
		/**
		 * The balance text as the engine formats it, shown as is; isLow comes from IsBalanceLow in
		 * the same read.
		 */
		public String text;
		public boolean isLow;

		public Balance(String text, boolean isLow) {
			this.text = text;
			this.isLow = isLow;
		}
	}

	static final String BUY_CREDIT_URL = "https://www.solredor.com/buy-credit";

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null when no request has been made since log-in or the last log-out. It is volatile so a
	 * replacement made on one thread is seen on others, since engine reports and dialog clicks
	 * both read and replace it.
	 */
	private volatile BuyCreditState buyCreditState;

	/**
	 * Keeps only the application context, so the controller holds no activity, and hands itself to
	 * the engine as the account callback.
	 */
	public AccountController(Context context) {
		this.context = context.getApplicationContext();
		UserAccount.getInstance().SetCallback(this);
	}

	public IUserAccount.UserState getUserState() {
		return UserAccount.getInstance().GetUserState();
	}

	public boolean isServiceAllowed(ServiceFeature feature) {
		return UserAccount.getInstance().IsServiceAllowed(feature.name());
	}

	public Balance getBalance() {
		UserAccount account = UserAccount.getInstance();
		return new Balance(account.GetBalance(), account.IsBalanceLow());
	}

	public String getLabel() {
		return UserAccount.getInstance().GetLabel();
	}

	public IUserAccount.UserInfo getUserInfo() {
		return UserAccount.getInstance().GetUserInfo();
	}

	public String getUserName() {
		IUserAccount.UserInfo info = getUserInfo();
		return info == null ? null : info.sUserName;
	}

	public String getCallerId() {
		return UserAccount.getInstance().GetCallerId();
	}

	public ArrayList<String> getCallerIds() {
		ArrayList<String> ids = UserAccount.getInstance().GetCallerIds();
		// Always a new list the caller may change: empty when the engine has none, otherwise a
		// copy of the engine's list.
		return ids == null ? new ArrayList<String>() : new ArrayList<String>(ids);
	}

	// Read from the configuration storage ("ApplicationType"); Default when unset or unknown.
	public IConfigurationStorage.ApplicationType getApplicationType() {
		String type = new AppPreferences(context).getString("ApplicationType", null);
		if (type != null) {
			for (IConfigurationStorage.ApplicationType t : IConfigurationStorage.ApplicationType.values()) {
				// The stored name must match an enum constant exactly, case included; anything
				// else falls through to Default.
				if (t.name().equals(type))
					return t;
			}
		}
		return IConfigurationStorage.ApplicationType.Default;
	}

	public void logOut() {
		// Cleared before logging off, so a request made on this account cannot carry over to the
		// next user.
		buyCreditState = null;
		UserAccount.getInstance().LogOff();
	}

	public void onAutoVerifyCallEnded(String number) {
		Logger.info("ACCOUNT", "Auto verify call to " + number + " ended");
	}

	// Engine reports

	@Override
	public void IUserStateChanged(IUserAccount.UserState state) {
		Logger.debug("ACCOUNT", "User state changed: " + state);
		// Any state other than LoggedOn ends a running buy-credit request, so a later purchase
		// report finds no request to update.
		if (state != IUserAccount.UserState.LoggedOn)
			buyCreditState = null;
		// Two broadcasts go out: one carrying the new state's id, and a bare change notice for
		// listeners that only re-read the state.
		Intent stateIntent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE");
		stateIntent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", state.getId());
		context.sendBroadcast(stateIntent);
		context.sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED"));
		MobileApplication app = MobileApplication.instance;
		if (app != null && app.communicationControl != null)
			app.communicationControl.onUserStateChanged();
	}

	@Override
	public void IBalanceChanged(String balanceText, boolean low) {
		// A null text is sent as an empty string, so receivers always get a string extra; the main
		// screen and the drawer get the same extras.
		String text = balanceText == null ? "" : balanceText;
		for (String action : new String[] {
				"solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN",
				"solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER" }) {
			Intent i = new Intent(action);
			i.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
			i.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", text);
			context.sendBroadcast(i);
		}
	}

	// A paid purchase turns the running request into PurchaseOk, a billing error into
	// PurchaseFailed with its text; the screens are told either way.
	@Override
	public void IBuyCreditStateChanged() {
		// Read once into a local, so both checks see the same request even if another thread
		// replaces the field. A paid purchase wins over an error: a WebPurchase request followed
		// by a paid report becomes PurchaseOk. With no request, or one already PurchaseOk, the
		// state stays as it is, but the update is still broadcast.
		BuyCreditState state = buyCreditState;
		BillingService billing = BillingService.getInstance();
		if (state != null && state.getState() != BuyCreditState.State.PurchaseOk && billing.isPaid())
			buyCreditState = new BuyCreditState(BuyCreditState.State.PurchaseOk, null);
		else if (state != null && state.getState() != BuyCreditState.State.PurchaseOk && billing.getError() != null)
			buyCreditState = new BuyCreditState(BuyCreditState.State.PurchaseFailed, billing.getError());
		sendBuyCreditUpdate();
	}

	// Buy credit

	// Paid through the billing service: PurchaseOk; a billing error: Error with its text;
	// otherwise the purchase goes to the web page (WebPurchase), which the screens open on
	// BUY_CREDIT_UPDATE.
	public void buyCredit() {
		BillingService billing = BillingService.getInstance();
		// A billing error present when the request starts gives Error, whereas one reported later
		// through IBuyCreditStateChanged gives PurchaseFailed.
		buyCreditState = billing.isPaid() ? new BuyCreditState(BuyCreditState.State.PurchaseOk, null)
			: billing.getError() != null ? new BuyCreditState(BuyCreditState.State.Error, billing.getError())
			: new BuyCreditState(BuyCreditState.State.WebPurchase, null);
		Logger.debug("ACCOUNT", "Buy credit: " + buyCreditState.getState());
		sendBuyCreditUpdate();
	}

	public BuyCreditState getBuyCreditState() {
		return buyCreditState;
	}

	/**
	 * OK opens the web page; Cancel only marks the running request canceled and leaves it in place
	 * for the screens to read.
	 */
	public void confirmBuyCreditPage(String message) {
		showDialog(context.getString(R.string.AppUserControl_ShowBuyCreditDialogTitle), message,
			new DialogButton(context.getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Ok),
				(dialog, which) -> openBuyCreditPage()),
			new DialogButton(context.getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Cancel),
				(dialog, which) -> {
					// Read once, since a log-out may have cleared the request before the click.
					BuyCreditState state = buyCreditState;
					if (state != null)
						state.markCanceled();
				}));
	}

	public void openBuyCreditPage() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(BUY_CREDIT_URL));
		// From the visible activity the page opens in that activity's task; from the application
		// context Android requires FLAG_ACTIVITY_NEW_TASK. If no app can view the link, a long
		// toast says so.
		Activity activity = BaseActivity.current;
		try {
			if (activity != null) {
				activity.startActivity(intent);
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} catch (ActivityNotFoundException e) {
			showToast(context.getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, 0);
		}
	}

	// Offers to buy credit when the account may; true when the offer is shown.
	public boolean handleLowBalance() {
		// No offer is made when the user is not logged on, when the buy_credit flag is off, or
		// when no activity can host the dialog; OK starts buyCredit and Cancel just closes the
		// dialog.
		if (getUserState() != IUserAccount.UserState.LoggedOn
				|| !new AppSettings(context).isEnabled(FeatureFlag.buy_credit)
				|| dialogActivity() == null)
			return false;
		showDialog(context.getString(R.string.AppUserControl_ShowBuyCreditDialogTitle),
			context.getString(R.string.SettingsActivity_BuyCreditRequest_Buy_Credit),
			new DialogButton(context.getString(R.string.Global_ButtonTextOk), (dialog, which) -> buyCredit()),
			new DialogButton(context.getString(R.string.Global_ButtonTextCancel), null));
		return true;
	}

	private void sendBuyCreditUpdate() {
		context.sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE"));
	}

	// Messages and dialogs

	public void showToast(final String text, final int duration, final int gravity) {
		// A gravity of 0 keeps the toast's default placement. The toast runs in place on the main
		// thread and is posted through mainHandler from any other thread.
		Runnable show = () -> {
			Toast toast = Toast.makeText(context, text, duration);
			if (gravity != 0)
				toast.setGravity(gravity, 0, 0);
			toast.show();
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			show.run();
		else
			mainHandler.post(show);
	}

	public void showMessage(String text, int duration, int gravity) {
		showToast(text, duration, gravity);
	}

	// A dialog with an OK button; a toast when no activity can show it.
	public void showMessageDialog(String title, String message, int duration, int gravity) {
		// Checked here rather than left to showDialog, so the toast keeps the caller's duration
		// and gravity instead of a long, default-placed one.
		if (dialogActivity() == null) {
			showToast(message, duration, gravity);
			return;
		}
		showDialog(title, message, new DialogButton(context.getString(R.string.Global_ButtonTextOk), null), null);
	}

	public void showDialog(final String title, final String message, final DialogButton positive, final DialogButton negative) {
		// The activity is chosen on the calling thread but the dialog is built on its UI thread;
		// if the activity is finishing by then, nothing is shown.
		final Activity activity = dialogActivity();
		if (activity == null) {
			Logger.error("ACCOUNT", "No activity for the dialog: " + title);
			if (message != null)
				showToast(message, Toast.LENGTH_LONG, 0);
			return;
		}
		activity.runOnUiThread(() -> {
			if (activity.isFinishing())
				return;
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom));
			builder.setTitle(title);
			builder.setMessage(message);
			if (positive != null)
				builder.setPositiveButton(positive.text, positive.listener);
			if (negative != null)
				builder.setNegativeButton(negative.text, negative.listener);
			AlertDialog shown = builder.show();
			if (activity instanceof BaseActivity)
				((BaseActivity) activity).setLastAlertDialog(shown);
		});
	}

	// The current activity, else the last paused one, else the main screen still being created.
	private static Activity dialogActivity() {
		BaseActivity activity = BaseActivity.current != null ? BaseActivity.current : BaseActivity.previous;
		// With neither a current nor a previous activity, the main screen is tried; hostActivity
		// then swaps a call screen for the main screen once no call is running.
		return CallManager.getInstance().hostActivity(activity != null ? activity : CallManager.mainScreen());
	}
}
