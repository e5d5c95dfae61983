package shared.MobileVoip;

/** Gate for contact enrichment: blocked while a call is being set up or runs. */
public class ContactEnricher {

	private volatile boolean blocked;

	public void block() {
		blocked = true;
	}

	public void unblock() {
		blocked = false;
	}

	public boolean isBlocked() {
		return blocked;
	}
}
