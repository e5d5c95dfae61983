package solredor.MobileVoip.ui.fragments.details;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

/**
 * A fragment told when one of the user's phone numbers was verified.
 */
public interface VerifiedNumberListener {
	void updateVerifiedNumber(UserAccount.PhoneNumberInfo info);
}
