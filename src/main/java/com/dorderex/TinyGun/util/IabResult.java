/*
 * Wraps a billing response code, of which only 0 counts as success.
 */
package com.dorderex.TinyGun.util;

public class IabResult {
	private final int mResponse;

	public IabResult(int response) {
		mResponse = response;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
