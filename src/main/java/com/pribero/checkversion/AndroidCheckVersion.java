/*
 * Reads the installed version name of the app and the newest version that the market lists for its
 * package, then compares the two. Initialize does the lookup in an AsyncTask and blocks the
 * calling thread on a semaphore until the market callback or the exception handler releases it.
 * After it returns, the getters hold the results. The market session gets a device id from the
 * gservices content provider and an auth token from the first Google account that yields one.
 */
package com.pribero.checkversion;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.gc.android.market.api.MarketSession;
import com.gc.android.market.api.model.Market;
import com.unity3d.player.UnityPlayer;

import java.math.BigInteger;
import java.util.concurrent.Semaphore;

public class AndroidCheckVersion {
	private String m_szCurrentVersion = "";
	private String m_szNewVersion = "";
	private String m_szPackageName = "";
	private int m_nIsUpdate = -1;
	
	public AndroidCheckVersion() {}
	
	public void Close() {}
	
	public void Initialize() {
		// Starts with no permits, so acquire below waits for exactly one release from the callback
		// or the catch block.
		final Semaphore pMutex = new Semaphore(0);
		
		// GetCurrent version
		m_szCurrentVersion = "";
		// Cleared so that a failed lookup leaves empty strings and -1 rather than the values from
		// an earlier call.
		m_szNewVersion = "";
		m_szPackageName = "";
		m_nIsUpdate = -1;
		
		// GetNewVersion
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
    			try {
    				Context kContext = UnityPlayer.currentActivity.getApplicationContext();
    				m_szPackageName = kContext.getPackageName();
    				PackageInfo kPackageInfo = kContext.getPackageManager().getPackageInfo(m_szPackageName, 0);
    				
    				if (null != kPackageInfo) {
    					m_szCurrentVersion = kPackageInfo.versionName;
    				}
    				
        			MarketSession pSession = new MarketSession();
        			pSession.getContext().setAndroidId(GetAndroidID(kContext));
    				pSession.setAuthSubToken(GetAndroidAuthToken());
    				// Searches by package name, newest first, for up to 10 entries; the query can
    				// match other apps, so the callback keeps only an exact package name match.
    				pSession.append(Market.AppsRequest.newBuilder().setQuery(m_szPackageName)
    						.setStartIndex(0L).setEntriesCount(10).setOrderType(Market.AppsRequest.OrderType.NEWEST)
    						.setWithExtendedInfo(false).build(), new MarketSession.Callback<Market.AppsResponse>() {
								public void onResult(Market.ResponseContext context, Market.AppsResponse response) {
									for (int i = 0; i < response.getAppCount(); ++i) {
										// Takes the first app with this package name.
										if (m_szPackageName.equals(response.getApp(i).getPackageName()))
										{
											m_szNewVersion = response.getApp(i).getVersion();
											break;
										}
									}
									
									// Released after the loop whether or not a match was found;
									// with no match m_szNewVersion stays empty and IsUpdate stays
									// -1.
									pMutex.release();
								}
							});
    				pSession.flush();
    			} catch (Exception e) {
    				Log.e("Unity", "Error AndroidCheckVersion.Initialize : " + e.toString());
    				// Without this release, an error before the callback would leave the caller
    				// waiting on acquire.
    				pMutex.release();
    			}
				
				return null;
			}
		}.execute(null, null, null);
    	
		try {
			// An interrupt ends the wait early, and the comparison then uses whatever has been set
			// by that time.
			pMutex.acquire();
		} catch (InterruptedException e) {
		}
		
		// m_nIsUpdate stays -1 if either version is empty. Otherwise it is 0 when equal, 1 when
		// the market version is higher, and 2 when the installed one is. For example, "1.9"
		// against "1.10" gives 1.
		if (false == m_szCurrentVersion.isEmpty() && false == m_szNewVersion.isEmpty()) {
			int nResult = CompareVersion(m_szCurrentVersion, m_szNewVersion);
			
			if (0 == nResult) {
				m_nIsUpdate = 0;
			}
			else if (0 > nResult) {
				m_nIsUpdate = 1;
			}
			else if (0 < nResult) {
				m_nIsUpdate = 2;
			}
		}
	}
	
	// Compares the dot-separated parts in turn, as numbers where both are digits, else as text.
	private static int CompareVersion(String szLeft, String szRight) {
		String[] arrLeft = szLeft.split("\\."), arrRight = szRight.split("\\.");
		for (int i = 0; i < arrLeft.length && i < arrRight.length; ++i) {
			// BigInteger avoids overflow on long numeric parts. Mixed parts compare as text, so
			// "1.0b" against "1.0a" is positive.
			int nResult = arrLeft[i].matches("\\d+") && arrRight[i].matches("\\d+")
					? new BigInteger(arrLeft[i]).compareTo(new BigInteger(arrRight[i]))
					: arrLeft[i].compareTo(arrRight[i]);
			if (0 != nResult) {
				return nResult;
			}
		}
		// When every shared part is equal, the longer version wins; "1.2" against "1.2.1" gives 2
		// - 3 = -1.
		return arrLeft.length - arrRight.length;
	}
	
	private String GetAndroidID(Context kContext) {
		final Uri URI_GSERVICE = Uri.parse("content://com.google.android.gsf.gservices");
		final String ANDROID_ID = "android_id";
		String[] values = { ANDROID_ID };
		int columnIndex = 1;
		// Obtain the cursor for the state you are interested in
		Cursor cursor = kContext.getContentResolver().query(URI_GSERVICE, null, null, values, null);
		if (cursor == null) {
			return "ERROR_1";
		} else if (!cursor.moveToFirst() || cursor.getColumnCount() <= columnIndex) {
			cursor.close();
			return "ERROR_2";
		} else {
			try {
				// The stored value is read as a decimal long and returned in hex, for example
				// "255" becomes "ff". A non-numeric value throws, and Initialize's catch block
				// handles it.
				return Long.toHexString(Long.parseLong(cursor.getString(columnIndex)));
			} finally {
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns the token of the first Google account whose future gives a non-null bundle, or null
	 * when there is none or anything throws. getResult blocks, which is why Initialize calls this
	 * from doInBackground.
	 */
	public final String GetAndroidAuthToken() {
    	Activity kActivity = UnityPlayer.currentActivity;
    	
    	try {
    		AccountManager mgr = (AccountManager)kActivity.getSystemService(Context.ACCOUNT_SERVICE);
    		Account[] accts = mgr.getAccountsByType("com.google");
    		for (Account account : accts) {
    			AccountManagerFuture<Bundle> accFut = mgr.getAuthToken(account, "android", null, kActivity, null, null);
    			if (null != accFut) {
        			Bundle authTokenBundle = accFut.getResult();
        			if (null != authTokenBundle) {
        				Object o = authTokenBundle.get(AccountManager.KEY_AUTHTOKEN);
        				return o.toString();
        			}
    			}
    		}
    	}
    	catch(Exception ex) {
    		Log.e("Unity", "Error AndroidCheckVersion.GetAndroidAuthToken : " + ex.toString());
    	}

    	return null;
	}
	
	public final String GetCurrentVersion() {
		return m_szCurrentVersion;
	}
	
	public final String GetNewVersion() {
		return m_szNewVersion;
	}
	
	public final int IsUpdate() {
		return m_nIsUpdate;
	}
}
