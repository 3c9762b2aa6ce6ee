/*
 * Holds one purchase: its SKU and token read from the store's JSON, together with the untouched
 * JSON text and its signature.
 */
package com.pribero.billingservice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its JSON (INAPP_PURCHASE_DATA) and signature.
 */
public class Purchase {
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		// Throws JSONException for text that does not parse. Missing keys become "", and consume
		// rejects an empty token.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
