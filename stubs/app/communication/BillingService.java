// Plain stand-in for the billing (purchase) service, which can't be had here.
package app.communication;

/** Answers unpaid unless a test sets it otherwise. */
public class BillingService {
	private static BillingService instance = new BillingService();
	private boolean paid;

	public static BillingService getInstance() {
		return instance;
	}

	public boolean isPaid() {
		return paid;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}
}
