// Plain stand-in for the billing (purchase) service, which can't be had here.
package app.communication;

/** Answers unpaid and without error unless a test sets it otherwise. */
public class BillingService {
	private static BillingService instance = new BillingService();
	private boolean paid;
	private String error;

	public static BillingService getInstance() {
		return instance;
	}

	public boolean isPaid() {
		return paid;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	/** Why the service can't take the payment; null while it can. */
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
