/*
 * Registers address and account views under the "user" scope. Each chained loader setter must run
 * before its getter is first called.
 */
package com.calvatro.project.support.generalcache.loadingcache;

public class LoadingUserCache extends AbstractLoadingCache<LoadingUserCache> {
	
	private CacheLoader loadingAddress;
	private CacheLoader loadingAccount;

	private LoadingUserCache() {
	}

	public static LoadingUserCache newLoadingCache() {
		return new LoadingUserCache();
	}

	public LoadingUserCache loadingAddress(CacheLoader loadingAddress) {
		this.loadingAddress = loadingAddress;
		return this;
	}
	
	public LoadingUserCache loadingAccount(CacheLoader loadingAccount) {
		this.loadingAccount = loadingAccount;
		return this;
	}

	public LoadingCache getAddress() {
		// The hash field is "addressList", not "address".
		return registration("addressList",loadingAddress);
	}

	public LoadingCache getAccount() {
		return registration("account",loadingAccount);
	}

	@Override
	public String key() {
		return "user";
	}

}
