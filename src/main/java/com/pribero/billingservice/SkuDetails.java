/*
 * Holds the four fields of one product, read from the store's detail JSON.
 */
package com.pribero.billingservice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details as the store's getSkuDetails lists them.
 */
public class SkuDetails {
	String mSku;
	String mPrice;
	String mTitle;
	String mDescription;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		// Throws JSONException for text that does not parse. Any field the JSON lacks becomes "".
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}
}
