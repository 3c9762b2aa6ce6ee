/*
 * Purchases and the order counter live only in this object and are lost with it.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Google Play store's billing service (the store is not here). The host side
 * fills its product list; it keeps owned purchases and consumes them. It answers unpaid: every buy
 * screen ends cancelled by the user unless letNextPurchaseThrough was called for that one.
 */
public class InAppBillingStore extends IInAppBillingService.Stub {
	public static final String BUY_SCREEN_ACTION = "com.android.vending.billing.PURCHASE";

	private final Context m_Context;
	private final Map<String, JSONObject> m_Products = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String[]> m_Owned = new LinkedHashMap<String, String[]>();
	private boolean m_bLetNextThrough = false;
	private int m_nOrder = 0;

	public InAppBillingStore(Context context) {
		m_Context = context;
	}

	public void addProduct(String sku, String price, String title, String description) throws JSONException {
		m_Products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
				.put("title", title).put("description", description));
	}

	/** Only a test's own call: the next buy screen is paid instead of cancelled. */
	public void letNextPurchaseThrough() {
		m_bLetNextThrough = true;
	}

	/** What the buy screen started from getBuyIntent's intent gives back to the buying activity. */
	public Instrumentation.ActivityResult buyScreenResult(Intent screen) throws Exception {
		Intent data = new Intent();

		if (!m_bLetNextThrough) {
			data.putExtra("RESPONSE_CODE", 1);
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
		}
		m_bLetNextThrough = false;

		String sku = screen.getStringExtra("sku");
		String token = "token." + sku + "." + (++m_nOrder);
		String json = new JSONObject().put("orderId", "order." + m_nOrder).put("packageName", screen.getStringExtra("packageName"))
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", screen.getStringExtra("developerPayload")).put("purchaseToken", token).toString();
		// The signature is a Base64 SHA-1 digest of the purchase JSON, not an RSA signature, so a
		// check with the app's Play public key rejects it.
		String signature = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(json.getBytes("UTF-8")), Base64.NO_WRAP);
		m_Owned.put(token, new String[] { sku, json, signature });

		data.putExtra("RESPONSE_CODE", 0);
		data.putExtra("INAPP_PURCHASE_DATA", json);
		data.putExtra("INAPP_DATA_SIGNATURE", signature);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only "inapp" at version 3 or above gives 0; Play also supports "subs", which here gets
		// 3.
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (m_Products.containsKey(sku))
				details.add(m_Products.get(sku).toString());
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		// Play answers 7 for an item already owned and not consumed; this checks only that the SKU
		// is listed.
		if (!m_Products.containsKey(sku)) {
			result.putInt("RESPONSE_CODE", 4);
			return result;
		}
		Intent screen = new Intent(BUY_SCREEN_ACTION).putExtra("sku", sku).putExtra("packageName", packageName)
				.putExtra("developerPayload", developerPayload);
		result.putInt("RESPONSE_CODE", 0);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_Context, m_nOrder, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] owned : m_Owned.values()) {
			skus.add(owned[0]);
			data.add(owned[1]);
			signatures.add(owned[2]);
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		result.putString("INAPP_CONTINUATION_TOKEN", null);
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return m_Owned.remove(purchaseToken) != null ? 0 : 8;
	}
}
