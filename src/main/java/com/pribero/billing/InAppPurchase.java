/*
 * Connects Unity to the billing helper. Each operation reports its outcome to Unity through
 * PluginInterface.SendToUnity, as a method name plus a RESULT=... payload, rather than by
 * returning a value. Exception text is kept for GetLastErrorMessage. Initialize must succeed
 * first: it starts helper setup asynchronously, and only the success callback sets m_bInitialized
 * and replays owned purchases through ConsumeInventory. BuyItem hands the helper and the shared
 * purchase listener to BillingResultActivity. The listener sends the purchase data to Unity, which
 * can pass it back to ConsumeItem. Dispose drops the helper and clears the flag, so the next
 * Initialize runs setup again.
 */
package com.pribero.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pribero.billingservice.IabHelper;
import com.pribero.billingservice.IabResult;
import com.pribero.billingservice.Inventory;
import com.pribero.billingservice.Purchase;
import com.pribero.billingservice.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InAppPurchase {
	private IabHelper m_Helper;
	private Activity m_UnityActivity = null;
	private Context m_Context = null;
	/**
	 * Set only by the setup callback and cleared by Dispose; BuyItem, ConsumeItem and GetItemInfo
	 * report NO_INITIALIZED while it is false.
	 */
	boolean m_bInitialized = false;
	/**
	 * Reset at the start of Initialize, BuyItem and ConsumeItem. GetItemInfo does not reset it, so
	 * an older message can remain after that call succeeds.
	 */
	private String m_szLastErrorMessage = "";

	public InAppPurchase() {}

	public final String GetLastErrorMessage() {
		return m_szLastErrorMessage;
	}

	public void Initialize(String szGameObject) {
		m_szLastErrorMessage = "";

		// A repeat call after a successful setup only resends SUCCESS; it creates no second
		// helper.
		if (m_bInitialized && m_Helper != null) {
			PluginInterface.SendToUnity(PluginInterface.INITIALIZE, String.format(PluginInterface.PARAM_RESULT, PluginInterface.SUCCESS));
		} else {
			m_UnityActivity = UnityPlayer.currentActivity;
			m_Context = m_UnityActivity.getApplicationContext();
			// Must run before any SendToUnity, because PluginInterface drops every message while
			// the game object name is empty.
			PluginInterface.Initialize(szGameObject);
			m_Helper = new IabHelper(m_Context);
			m_Helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (result.isSuccess()) {
						m_bInitialized = true;
						PluginInterface.SendToUnity(PluginInterface.INITIALIZE, String.format(PluginInterface.PARAM_RESULT, PluginInterface.SUCCESS));
						// Runs right after the success message, so Unity can receive OnBuyResult
						// messages for earlier unconsumed purchases before it calls BuyItem.
						ConsumeInventory();
					} else {
						m_szLastErrorMessage = result.toString();
						PluginInterface.SendToUnity(PluginInterface.INITIALIZE, String.format(PluginInterface.PARAM_RESULT, PluginInterface.ERROR));
					}
				}
			});
		}
	}

	public void Dispose() {
		if (m_Helper != null) {
			m_Helper.dispose();
			m_Helper = null;
		}
		m_bInitialized = false;
	}

	public void BuyItem(String szProductID, int nRequestCode, String szBillingLog) {
		m_szLastErrorMessage = "";

		if (m_bInitialized && m_Helper != null) {
			try {
				// Each field is overwritten, so a second BuyItem before the first activity has
				// read them replaces the pending purchase data.
				BillingResultActivity.m_Helper = m_Helper;
				BillingResultActivity.m_szItemName = szProductID;
				BillingResultActivity.m_szBillingLog = szBillingLog;
				BillingResultActivity.m_nRequestCode = nRequestCode;
				BillingResultActivity.m_PurchaseFinishedListener = m_PurchaseFinishedListener;
				UnityPlayer.currentActivity.startActivity(new Intent(UnityPlayer.currentActivity.getApplicationContext(), BillingResultActivity.class));
			} catch (Exception e) {
				m_szLastErrorMessage = e.getMessage();
				PluginInterface.SendToUnity(PluginInterface.BUY, String.format(PluginInterface.PARAM_RESULT, PluginInterface.EXCEPTION));
			}
		} else {
			PluginInterface.SendToUnity(PluginInterface.BUY, String.format(PluginInterface.PARAM_RESULT, PluginInterface.NO_INITIALIZED));
		}
	}

	public void ConsumeInventory() {
		Inventory kUnrecodedInventory = null;

		try {
			// Any exception leaves the inventory null, and then nothing is sent and no error is
			// recorded.
			kUnrecodedInventory = m_Helper.queryInventory(true);
		} catch (Exception e) {
			kUnrecodedInventory = null;
		}

		if (kUnrecodedInventory != null) {
			List<Purchase> kPurchaseHistory = kUnrecodedInventory.getAllPurchases();

			for (int nItem = 0; nItem < kPurchaseHistory.size(); nItem++) {
				Purchase kPurchase = kPurchaseHistory.get(nItem);
				// Double quotes become single quotes, for example {"a":1} becomes {'a':1};
				// ConsumeItem swaps them back before parsing. szVerify is the unchanged JSON,
				// "-_-" and the signature, given the same swap.
				String szJson = kPurchase.getOriginalJson().replace('"', '\'');
				String szSignature = kPurchase.getSignature();
				String szVerify = kPurchase.getOriginalJson() + "-_-" + szSignature;
				szVerify = szVerify.replace("\"", "'");
				PluginInterface.SendToUnity(PluginInterface.BUY, String.format(PluginInterface.PARAM_BUY_RESULT, PluginInterface.SUCCESS, szJson, szSignature, szVerify));
			}
		}
	}

	public void ConsumeItem(String szJson, String szSignature) {
		Purchase kPurchase = null;
		m_szLastErrorMessage = "";

		if (m_bInitialized && m_Helper != null) {
			// Undoes the quote swap from ConsumeInventory so the Purchase parser sees
			// double-quoted JSON.
			szJson = szJson.replace('\'', '"');
			try {
				kPurchase = new Purchase(szJson, szSignature);
			} catch (Exception e) {
				kPurchase = null;
				m_szLastErrorMessage = e.getMessage();
				PluginInterface.SendToUnity(PluginInterface.CONSUME, String.format(PluginInterface.PARAM_RESULT, PluginInterface.EXCEPTION));
			}

			// Null here only after parsing failed, and that failure has already been reported as
			// EXCEPTION.
			if (kPurchase != null) {
				try {
					m_Helper.consume(kPurchase);
					PluginInterface.SendToUnity(PluginInterface.CONSUME, String.format(PluginInterface.PARAM_RESULT, PluginInterface.SUCCESS));
				} catch (Exception e) {
					m_szLastErrorMessage = e.getMessage();
					PluginInterface.SendToUnity(PluginInterface.CONSUME, String.format(PluginInterface.PARAM_RESULT, PluginInterface.EXCEPTION));
				}
			}
		} else {
			PluginInterface.SendToUnity(PluginInterface.CONSUME, String.format(PluginInterface.PARAM_RESULT, PluginInterface.NO_INITIALIZED));
		}
	}

	public void GetItemInfo(String szProductID) {
		if (m_bInitialized && m_Helper != null) {
			try {
				// Several IDs are joined with '#', so "a#b" asks for two products, and each
				// returned detail string yields its own OnItemInfo message.
				String[] szAr = szProductID.split("#");

				ArrayList<String> kProductList = new ArrayList<String>();

				for (int nItem = 0; nItem < szAr.length; nItem++)
					kProductList.add(szAr[nItem]);

				ArrayList<String> kSkuDetails = m_Helper.GetSkuDetails(kProductList);

				if (kSkuDetails != null) {
					Iterator<String> itr = kSkuDetails.iterator();

					while (itr.hasNext()) {
						String d = itr.next();

						SkuDetails kSkuDetail = new SkuDetails(d);

						PluginInterface.SendToUnity(PluginInterface.ITEM_INFO, String.format(PluginInterface.PARAM_ITEM_INFO, PluginInterface.SUCCESS, kSkuDetail.getSku(), kSkuDetail.getPrice(), kSkuDetail.getTitle(), kSkuDetail.getDescription()));
					}
				} else {
					PluginInterface.SendToUnity(PluginInterface.ITEM_INFO, String.format(PluginInterface.PARAM_RESULT, PluginInterface.ERROR));
				}
			} catch (Exception e) {
				m_szLastErrorMessage = e.getMessage();
				// Exceptions here, and the uninitialized case below, are sent as OnBuyResult
				// rather than OnItemInfo.
				PluginInterface.SendToUnity(PluginInterface.BUY, String.format(PluginInterface.PARAM_RESULT, PluginInterface.EXCEPTION));
			}
		} else {
			PluginInterface.SendToUnity(PluginInterface.BUY, String.format(PluginInterface.PARAM_RESULT, PluginInterface.NO_INITIALIZED));
		}
	}

	/**
	 * Passed to BillingResultActivity and called by the helper. It sends a failure with its
	 * billing code, or a purchase with its JSON and signature, or ERROR when the result succeeds
	 * with no purchase.
	 */
	IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			if (result.isFailure()) {
				String szParam;

				// 1: canceled by the user in the billing UI, IABHELPER_USER_CANCELLED: canceled by the helper
				if (1 == result.getResponse() || IabHelper.IABHELPER_USER_CANCELLED == result.getResponse())
					szParam = String.format(PluginInterface.PARAM_BILLING_RESULT, PluginInterface.ERROR_USER_CANCELLED, result.getResponse());
				else
					szParam = String.format(PluginInterface.PARAM_BILLING_RESULT, PluginInterface.ERROR_BILLING, result.getResponse());

				m_szLastErrorMessage = result.toString();
				PluginInterface.SendToUnity(PluginInterface.BUY, szParam);
			}
			else if( null != purchase )
			{
				// Unlike ConsumeInventory, this sends the JSON with its double quotes unchanged.
				String szJson = purchase.getOriginalJson();
				String szSignature = purchase.getSignature();
				String szVerify = purchase.getOriginalJson() + "-_-" + szSignature;
				PluginInterface.SendToUnity(PluginInterface.BUY, String.format(PluginInterface.PARAM_BUY_RESULT, PluginInterface.SUCCESS, szJson, szSignature, szVerify));
			}
			else
			{
				// 구매되었지만 아템이 넘어오지 않은경우.
				m_szLastErrorMessage = "Purchase is null";
				PluginInterface.SendToUnity(PluginInterface.BUY, String.format(PluginInterface.PARAM_RESULT, PluginInterface.ERROR));
			}
		}
	};
}
