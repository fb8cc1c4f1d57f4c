/*
 * Holds a user's billing method, language, parental PIN, household-scope value and prepaid balance
 * as read-only strings, with helpers that turn the scope and billing method into booleans.
 */
package tv.accedo.tve.viaccessorca.service.model.signin;

import java.io.Serializable;

/**
 * This is a POJO class to store user profile information
 *
 */
public class RightsTVProfile implements Serializable  {

	private static final long serialVersionUID = 3978409834987684835L;
	public static final String BILLING_METHOD_POSTPAID = "postpaid";
	public static final String BILLING_METHOD_PREPAID = "prepaid";

	private String id;
	private String billingMethod;
	private String languageCode;
	private String parentalPin;
	private String isHouseHoldScope;
	private String internalPrepaidBalance;
	
	
	public String getId() {
		return id;
	}
	
	public String getBillingMethod() {
		return billingMethod;
	}
	
	public String getParentalPin() {
		return parentalPin;
	}
	
	public String getLanguageCode() {
		return languageCode;
	}

	public boolean IsHouseHoldScope() {
		// Only the exact string 1 yields true; null, empty or 0 yield false.
		return "1".equalsIgnoreCase(isHouseHoldScope);
	}
	
	public String getInternalPrepaidBalance() {
		return internalPrepaidBalance;
	}
	
	public boolean isPostPaid() {
		// The match ignores case, so PostPaid counts; a null or unknown method makes both
		// isPostPaid and isPrepaid false.
		return BILLING_METHOD_POSTPAID.equalsIgnoreCase(billingMethod);
	}

	public boolean isPrepaid() {
		return BILLING_METHOD_PREPAID.equalsIgnoreCase(billingMethod);
	}
}
