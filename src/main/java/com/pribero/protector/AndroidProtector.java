/*
 * Reports two integrity facts about the running Unity app: a Base64 SHA digest of its signing
 * certificate, and whether it is debuggable or has a debugger attached. Both read from
 * UnityPlayer.currentActivity, so they need a live activity.
 */
package com.pribero.protector;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Debug;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;

public class AndroidProtector 
{	
	//Initialisierung
	public final String Initialize()
	{
        String szResult = "";
		
		try
		{
			Context pContext = UnityPlayer.currentActivity.getApplicationContext();
			
			//Signaturen finden
            Signature pSignatures[] = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            
            //Über alle Signaturen gehen
            for (Signature pSignature : pSignatures) 
            {
                //MessageDigest erstellen
                MessageDigest pMD = MessageDigest.getInstance("SHA");
                
                //Signatur updaten
            	pMD.update(pSignature.toByteArray());
            	
            	// Each pass overwrites the result, so with several signatures only the last one's
            	// digest is returned; with none the result stays empty. Base64.DEFAULT ends the
            	// text with a line break.
            	szResult = Base64.encodeToString( pMD.digest(), Base64.DEFAULT );
            }
			
        } 
        catch (Exception e) 
        { 
        	// Any failure, including having no current activity, yields ERROR instead of a digest.
        	szResult = "ERROR";
        }
		
		return szResult;
	}
	
	//Debugger?
	public boolean IsDebuggerPresent()
	{
		//Debuggerabfrage
		return ( Debug.isDebuggerConnected() || 
			   ( ( UnityPlayer.currentActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0 ) );
	}
}
