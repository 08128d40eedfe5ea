/*
 * Binds seven optional loaders to the "hermes" scope, each getter registering or returning the
 * view for a fixed field such as "type" or "rule". All seven data sets of an id therefore share
 * one hash, "<class name>:hermes:<id>". Instances come only from newLoadingCache, and the setters
 * chain. Registration keeps the first loader per field, so each setter must run before its getter
 * is first called. A later setter changes the field here but not the existing view.
 */
package com.calvatro.project.support.generalcache.loadingcache;

public class LoadingHermesCache extends AbstractLoadingCache<LoadingHermesCache> {

	private CacheLoader loadingType;
	private CacheLoader loadingHermes;
	private CacheLoader loadingConfig;
	private CacheLoader loadingRule;
	private CacheLoader loadingGift;
	private CacheLoader loadingSchedule;
	private CacheLoader loadingLimit;

	private LoadingHermesCache() {
	}

	public static LoadingHermesCache newLoadingCache() {
		return new LoadingHermesCache();
	}

	public LoadingHermesCache loadingType(CacheLoader loadingType) {
		this.loadingType = loadingType;
		return this;
	}

	public LoadingHermesCache loadingHermes(CacheLoader loadingHermes) {
		this.loadingHermes = loadingHermes;
		return this;
	}
	
	public LoadingHermesCache loadingConfig(CacheLoader loadingConfig) {
		this.loadingConfig = loadingConfig;
		return this;
	}

	public LoadingHermesCache loadingRule(CacheLoader loadingRule) {
		this.loadingRule = loadingRule;
		return this;
	}

	public LoadingHermesCache loadingGift(CacheLoader loadingGift) {
		this.loadingGift = loadingGift;
		return this;
	}

	public LoadingHermesCache loadingSchedule(CacheLoader loadingSchedule) {
		this.loadingSchedule = loadingSchedule;
		return this;
	}

	public LoadingHermesCache loadingLimit(CacheLoader loadingLimit) {
		this.loadingLimit = loadingLimit;
		return this;
	}


	/**
	 * If loadingType was never set, this view's misses return null.
	 */
	public LoadingCache getType() {
		return registration("type",loadingType);
	}

	public LoadingCache getHermes() {
		return registration("hermes",loadingHermes);
	}
	
	public LoadingCache getConfig() {
		return registration("config",loadingConfig);
	}
	
	public LoadingCache getRule() {
		return registration("rule",loadingRule);
	}

	public LoadingCache getGift() {
		return registration("gift",loadingGift);
	}

	public LoadingCache getSchedule() {
		return registration("schedule",loadingSchedule);
	}

	public LoadingCache getLimit() {
		return registration("limit",loadingLimit);
	}
	@Override
	public String key() {
		return "hermes";
	}

}
