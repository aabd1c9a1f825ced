/*
 * Stand-in for the store's in-app billing helper (not the store's code): the result of a billing
 * call. See IabHelper.
 */
package com.android.vending.billing.utilities;

public class IabResult {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private final int iResponse;
	private final String iMessage;

	IabResult(int response, String message) {
		iResponse = response;
		iMessage = message;
	}

	public boolean isSuccess() {
		return iResponse == BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		return String.format("IabResult: %s (response %d)", iMessage, iResponse);
	}
}
