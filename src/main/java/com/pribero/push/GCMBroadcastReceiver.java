/*
 * Receives both GCM messages and local-push alarms and tells them apart by the from extra. Intents
 * without a from value are ignored. When the app is in the foreground, a local push is not shown
 * but its stored entry is removed, and a foreground GCM message is dropped. Otherwise the intent
 * is redirected to GCMIntentService under a wake lock, which that service releases.
 */
package com.pribero.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver
{
	//OnReceive
	@Override
    public void onReceive( Context pContext, 
    					   Intent pIntent ) 
    {
    	try
    	{
        	//Lokaler Push?
        	String szKey = pIntent.getStringExtra( "from" );
        	
        	//Lokaler Push?
        	boolean bLocal = false;
        	
        	if ( szKey != null &&
        		 szKey.isEmpty() == false )
        	{
	        	//Lokaler Push?
	    		bLocal = "Pribero_Local_Push".equals(pIntent.getStringExtra( "from" ));
	    		
	    		//App aktiviert?
	        	if ( PushUtil.IsRunning( pContext ) )
	    		{
	        		//Lokaler PushName?
	        		if ( bLocal == true )
	        		{
		    			//Key setzen
		    			szKey = pIntent.getStringExtra( "key" );
		    			
		    			// Only a non-empty key can match a stored entry in LocalPushMgr.
		    			if ( szKey != null &&
		    				 szKey.length() > 0 )
		    			{
			    			//Lokalen Push deaktivieren
		    				LocalPushMgr.DeleteLocalPush( pContext, 
		    											  szKey );
		    			}
	        		}
	    		}
	    		else
	    		{
	    			//Intent setzten
	        		ComponentName pComponent = new ComponentName( pContext.getPackageName(), 
	        													  GCMIntentService.class.getName() );
	    			
	    			//Letzendliche Intent setzten
	        	    Intent pNewIntent = pIntent.setComponent( pComponent );
	
	        	    // startWakefulService holds a wake lock until GCMIntentService calls
	        	    // completeWakefulIntent.
	        	    startWakefulService( pContext, 
	        	    					 pNewIntent );
	        	    
	        	    //WakefulReceiken bestätigen
	        	    setResultCode( Activity.RESULT_OK );
	        	}
        	}
    	}
    	catch( Exception e )
    	{
    		Log.e( "Unity", "Error GCMBroadcastReceiver.onReceive : " + e.toString() );
    	}
    }

}
