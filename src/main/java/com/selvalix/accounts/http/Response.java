/*
 * A callback contract with one method for a typed success result and one for an Exception;
 * AccountListener fixes the result type to SelvalixAccount.
 */
package com.selvalix.accounts.http;

import com.selvalix.accounts.account.SelvalixAccount;

public interface Response {
	interface Listener<T> {
		
		public abstract void onResponse(T response);
		
		public abstract void onErrorResponse(Exception exception);
	}
	
	/**
	 * Listener whose successful result is an SelvalixAccount.
	 */
	interface AccountListener extends Listener<SelvalixAccount> {
	}
}
