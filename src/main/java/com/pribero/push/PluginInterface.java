/*
 * Sends text to a Unity game object whose name is set by Initialize; every message goes to the
 * OnPushRegistrationID method.
 */
package com.pribero.push;

import com.unity3d.player.UnityPlayer;

public class PluginInterface 
{
	//Game Object Name
	private static String m_szGameObject = ""; 
	
	//GCM Callback
	public static final String ON_PUSH_REGISTER_ID = "OnPushRegistrationID"; 

	//Initialisierung
	public static void Initialize( String szGameObject )
	{
		m_szGameObject = szGameObject;
	}
	
	//Schickt Befehl an Unity
	public static void SendToUnity( String szStringToSend )
	{
		// Nothing is sent before Initialize sets a name, or when the text is empty.
		if ( m_szGameObject.length() > 0 &&
			 szStringToSend.length() > 0 )
		{
			UnityPlayer.UnitySendMessage( m_szGameObject, 
										  ON_PUSH_REGISTER_ID, 
										  szStringToSend);
		}
	}
}
