/*
 * Wraps the store's billing service so callers work with result objects instead of raw bundles.
 * startSetup must come first. Every later call goes through mService, which is only set once the
 * binding connects. A purchase is split into two halves. PurchaseItem starts the buy screen and
 * records the request code and listener, and handleActivityResult later matches the activity
 * result against that request code, delivers it to the listener once, and clears the listener.
 * queryInventory and consume turn store failures into IabException, while the setup, purchase and
 * detail calls report them through IabResult or null.
 */
package com.pribero.billingservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to the Play store's billing service (v3 contract) for InAppPurchase and
 * BillingResultActivity. Failures come back as IabResult, or as IabException holding one.
 */
public class IabHelper {
	/**
	 * The store's own response codes are zero or positive. The helper's codes below are negative,
	 * so the two ranges never overlap.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	/**
	 * Each call to the service passes this version.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * The application context, taken in the constructor, so the helper holds no Activity.
	 */
	private Context mContext;
	private String mPackageName;
	private IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = null;
	/**
	 * -1 until a purchase starts. handleActivityResult only accepts the request code that
	 * PurchaseItem stored here.
	 */
	private int mRequestCode = -1;
	/**
	 * Set by PurchaseItem and cleared once its result has been delivered, so each purchase is
	 * answered at most once.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Context ctx) {
		mContext = ctx.getApplicationContext();
		mPackageName = mContext.getPackageName();
	}

	/**
	 * Binds the store's billing service; the listener hears the outcome once it is connected, or
	 * at once when the device has no store.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Once this is null, calls that use mService fail until the service connects
				// again.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					// Setup succeeds only if the service supports this version for in-app
					// products. Any other code is passed on as it was returned.
					int response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK)
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
					else
						listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				} catch (Exception e) {
					// Every exception from the support check is reported as -1001.
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Binds only if some service answers the store's intent. Otherwise no binding is made, and
		// the listener gets response 3 immediately.
		if (!mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} else {
			// Nothing was bound, so dispose must not try to unbind it.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * A second call only resets the fields again, because the connection is null after the first.
	 */
	public void dispose() {
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Asks the store for the buy screen of sku and starts it on act for requestCode. The returned
	 * result only says whether it started; the purchase's outcome goes to listener through
	 * handleActivityResult.
	 */
	public IabResult PurchaseItem(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			// extraData is passed to the store unchanged with the buy request.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "Unable to buy item");

			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The request code and listener are recorded only after the store returns a buy
			// intent, so a refused request does not replace them.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The caller's onActivityResult must pass this request code to handleActivityResult
			// for the outcome to reach the listener.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Buy flow started");
		} catch (android.content.IntentSender.SendIntentException e) {
			return new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (Exception e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
	}

	/**
	 * Hands the buy screen's outcome to the purchase listener. Returns false when requestCode is
	 * not the purchase's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, and repeats after the first delivery, are left for
		// other handlers.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;

		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a result for the same request that arrives again
		// returns false.
		mPurchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}

		// If the code is missing, the store is taken to have answered 0.
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// Three outcomes are possible. A success result with code 0 becomes a purchase. A non-zero
		// store code is passed on. A non-success result with code 0 counts as the user cancelling,
		// which is reported as -1005.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (Exception e) {
				// Purchase data that cannot be parsed is reported as -1002, with no purchase.
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		}
		return true;
	}

	/** The purchases the store reports as owned; querySkuDetails is the caller's, no details are kept. */
	public Inventory queryInventory(boolean querySkuDetails) throws IabException {
		Inventory inv = new Inventory();
		String continueToken = null;

		try {
			// The store sends owned items in pages. The loop goes on while it returns a
			// continuation token that is neither null nor empty.
			do {
				Bundle ownedItems = mService.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, continueToken);
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response != BILLING_RESPONSE_RESULT_OK)
					throw new IabException(response, "Error refreshing inventory (querying owned items).");

				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The data list and the signature list are paired by index.
				for (int i = 0; i < purchaseDataList.size(); ++i)
					inv.mPurchases.add(new Purchase(purchaseDataList.get(i), signatureList.get(i)));

				continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
			} while (continueToken != null && continueToken.length() > 0);
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		} catch (android.os.RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		}
		return inv;
	}

	public void consume(Purchase itemInfo) throws IabException {
		// Purchase fills a missing token with "", so it is caught here before the service is
		// called.
		if (itemInfo.mToken == null || itemInfo.mToken.length() == 0)
			throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + itemInfo.mSku);

		try {
			int response = mService.consumePurchase(API_VERSION, mPackageName, itemInfo.mToken);
			if (response != BILLING_RESPONSE_RESULT_OK)
				throw new IabException(response, "Error consuming sku " + itemInfo.mSku);
		} catch (android.os.RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + itemInfo.mOriginalJson, e);
		}
	}

	/** The store's JSON texts for the given products, or null when the store fails. */
	public ArrayList<String> GetSkuDetails(ArrayList<String> skuList) {
		// Products the store does not know are simply absent from DETAILS_LIST. Any failure is
		// logged and gives null.
		try {
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			Bundle skuDetails = mService.getSkuDetails(API_VERSION, mPackageName, ITEM_TYPE_INAPP, querySkus);
			if (skuDetails.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK)
				return null;
			return skuDetails.getStringArrayList("DETAILS_LIST");
		} catch (Exception e) {
			Log.e("IabHelper", "GetSkuDetails failed: " + e);
			return null;
		}
	}
}
