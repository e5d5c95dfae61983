package app.communication;

import android.content.DialogInterface;

/**
 * The types of the account service: the features the account may allow, dialog buttons and the
 * state of a buy-credit request.
 */
public final class AccountService {

	private AccountService() {
	}

	public enum ServiceFeature {
		CallVoip,
		CallBack,
		LocalAccess,
		SendMessage,
		ForgotPassword,
		ForgotUsername
	}

	public static final class Dialogs {

		private Dialogs() {
		}

		/**
		 * A dialog button's text and click listener (null: the button only closes the dialog).
		 */
		public static class DialogButton {
			public final String text;
			public final DialogInterface.OnClickListener listener;

			public DialogButton(String text, DialogInterface.OnClickListener listener) {
				this.text = text;
				this.listener = listener;
			}
		}
	}

	/**
	 * The outcome of a buy-credit request; None while it has none yet.
	 */
	public static class BuyCreditState {

		public enum State {
			None,
			WebPurchase,
			PurchaseOk,
			PurchaseFailed,
			Error
		}

		private final State state;
		private final String message;
		private boolean handled;
		private boolean canceled;

		public BuyCreditState(State state, String message) {
			this.state = state;
			this.message = message;
		}

		public State getState() {
			return state;
		}

		public String getMessage() {
			return message;
		}

		public boolean isInProgress() {
			return state == State.None;
		}

		public boolean isWebPurchase() {
			return state == State.WebPurchase;
		}

		public synchronized boolean isHandled() {
			return handled;
		}

		public synchronized void markHandled() {
			handled = true;
		}

		public synchronized boolean isCanceled() {
			return canceled;
		}

		public synchronized void markCanceled() {
			canceled = true;
		}
	}
}
