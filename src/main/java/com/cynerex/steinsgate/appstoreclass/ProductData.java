/*
 * Plain holder of one shop entry's display data and its two status codes, which
 * MKStoreManager.initProductDatas fills from the purchase database and the package checks.
 */
package com.cynerex.steinsgate.appstoreclass;

/**
 * One entry of the shop: a product (the whole set or one chapter) or an advertisement page.
 * m_nBuyStatus and m_nDownLoadStatus are 2 when bought / downloaded, 0 otherwise.
 */
public class ProductData {
	public int    imgId             = 0;    // picture resource shown on the page
	public String imgUrl            = null; // picture address of an advertisement page
	public String linkUrl           = null; // page opened when an advertisement is tapped
	public String titleStr          = null;
	public String m_strTitle        = null;
	public String m_strPrice        = null; // null for a free product
	public String fileSize          = null; // size of the data to download, for display
	/**
	 * Set to 2 when the product is free, bought, or covered by the whole-set purchase.
	 */
	public int    m_nBuyStatus      = 0;
	/**
	 * For a chapter entry this comes from its package check; for entry 0 it is 2 only when every
	 * chapter entry is downloaded.
	 */
	public int    m_nDownLoadStatus = 0;
}
