/*
 * Runs one purchase for InAppPurchase, which fills the static fields and then starts this
 * activity. onCreate hands those fields to the helper's PurchaseItem, with this activity as the
 * host. The billing result later comes back through onActivityResult. That method passes it to the
 * same helper so its listener fires, then finishes the activity when the request code matches.
 */
package com.pribero.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.pribero.billingservice.IabHelper;
import com.pribero.billingservice.IabResult;

public class BillingResultActivity extends Activity {
	/**
	 * Shared with InAppPurchase.BuyItem, which must set all of these before it starts the
	 * activity, since onCreate reads them at once.
	 */
	public static IabHelper m_Helper = null;
	public static String m_szItemName = "";
	public static String m_szBillingLog = "";
	public static int m_nRequestCode = -1;
	public static IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener = null;

	// 구매 완료시 호출되는 listener
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 결제 결과를 처리하는 code
		if (m_Helper != null)
			m_Helper.handleActivityResult(requestCode, resultCode, data);
		else
			super.onActivityResult(requestCode, resultCode, data);

		// 결제가 끝나거나 취소되고 돌아왔으니, 결제 acvitity를 제거한다.
		if( m_nRequestCode == requestCode )
			finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window nWin;
		nWin = getWindow();
		nWin.requestFeature(android.view.Window.FEATURE_NO_TITLE);
		nWin.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

		IabResult result = m_Helper.PurchaseItem( this,	m_szItemName, m_nRequestCode, m_PurchaseFinishedListener, m_szBillingLog);

		// 구매 의뢰시 에러 발생시.
		if (result.isFailure())
			PluginInterface.SendToUnity(	PluginInterface.BUY, 
											String.format(	PluginInterface.PARAM_BILLING_RESULT, 
															PluginInterface.ERROR_BILLING, 
															result.getResponse()));
	}
}
