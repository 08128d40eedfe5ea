/*
 * Binds seven optional loaders to the "product" scope, one view per fixed field name, so every
 * data set of a product id lives in the hash "<class name>:product:<id>". Instances come only from
 * newLoadingCache, and the setters chain. Registration keeps the first loader per field, so a
 * setter must run before its getter is first called.
 */
package com.calvatro.project.support.generalcache.loadingcache;

public class LoadingProductCache extends AbstractLoadingCache<LoadingProductCache> {

	private CacheLoader loadingProduct;
	private CacheLoader loadingPrice;
	private CacheLoader loadingStock;
	private CacheLoader loadingCombinePrice;
	private CacheLoader loadingWeighting;
	private CacheLoader loadingBom;
	private CacheLoader loadingSaleArea;

	private LoadingProductCache() {
	}

	public static LoadingProductCache newLoadingCache() {
		return new LoadingProductCache();
	}

	public LoadingProductCache loadingProduct(CacheLoader loadingProduct) {
		this.loadingProduct = loadingProduct;
		return this;
	}

	public LoadingProductCache loadingPrice(CacheLoader loadingPrice) {
		this.loadingPrice = loadingPrice;
		return this;
	}

	public LoadingProductCache loadingStock(CacheLoader loadingStock) {
		this.loadingStock = loadingStock;
		return this;
	}

	public LoadingProductCache loadingCombinePrice(CacheLoader loadingCombinePrice) {
		this.loadingCombinePrice = loadingCombinePrice;
		return this;
	}

	public LoadingProductCache loadingWeighting(CacheLoader loadingWeighting) {
		this.loadingWeighting = loadingWeighting;
		return this;
	}

	public LoadingProductCache loadingBom(CacheLoader loadingBom) {
		this.loadingBom = loadingBom;
		return this;
	}

	public LoadingProductCache loadingSaleArea(CacheLoader loadingSaleArea) {
		this.loadingSaleArea = loadingSaleArea;
		return this;
	}

	public LoadingCache getProduct() {
		return registration("product",loadingProduct);
	}

	public LoadingCache getPrice() {
		return registration("price",loadingPrice);
	}

	public LoadingCache getStock() {
		return registration("stock",loadingStock);
	}

	/**
	 * The quoted field names, not the getter names, are what the remote hash stores, e.g.
	 * "combinePrice" and "saleArea". Data written under an earlier name is not read after a
	 * rename.
	 */
	public LoadingCache getCombinePrice() {
		return registration("combinePrice",loadingCombinePrice);
	}

	public LoadingCache getWeighting() {
		return registration("weighting",loadingWeighting);
	}

	public LoadingCache getBom() {
		return registration("bom",loadingBom);
	}

	public LoadingCache getSaleArea() {
		return registration("saleArea",loadingSaleArea);
	}

	@Override
	public String key() {
		return "product";
	}

}
