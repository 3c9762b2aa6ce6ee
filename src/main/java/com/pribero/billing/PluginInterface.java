/*
 * Defines the message protocol to Unity: the method names called on the target game object, format
 * strings for payloads, and the integer codes placed in the RESULT field. SendToUnity forwards to
 * UnityPlayer.UnitySendMessage only after Initialize has stored a non-empty object name.
 */
package com.pribero.billing;

import com.unity3d.player.UnityPlayer;

public class PluginInterface {
	private static String m_szGameObject = "";

	public final static String BUY = "OnBuyResult";
	public final static String CONSUME = "OnConsumeResult";
	public final static String INITIALIZE = "OnInitResult";
	public final static String ITEM_INFO = "OnItemInfo";

	/**
	 * Payloads are newline-separated KEY=value lines; PARAM_BILLING_RESULT with ERROR_BILLING and
	 * response 7 gives "RESULT=-5\nBILLING_RESULT=7".
	 */
	public final static String PARAM_RESULT = "RESULT=%d";
	public final static String PARAM_BILLING_RESULT = "RESULT=%d\nBILLING_RESULT=%d";
	public final static String PARAM_BUY_RESULT = "RESULT=%d\nJSON=%s\nSIGNATURE=%s\nVERIFY=%s";
	public final static String PARAM_ITEM_INFO = "RESULT=%d\nSKU=%s\nPRICE=%s\nTITLE=%s\nDESC=%s";

	public final static int SUCCESS = 0;
	public final static int EXCEPTION = -1;
	public final static int NO_INITIALIZED = -2;
	public final static int ERROR = -3;
	public final static int ERROR_USER_CANCELLED = -4;
	public final static int ERROR_BILLING = -5;

	public static void Initialize(String szGameObject) {
		m_szGameObject = szGameObject;
	}

	public static void SendToUnity(String method, String data) {
		if (m_szGameObject.length() > 0) {
			UnityPlayer.UnitySendMessage(m_szGameObject, method, data);
		}
	}

	public PluginInterface() {}
}
