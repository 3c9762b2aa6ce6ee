/*
 * Turns intents forwarded by GCMBroadcastReceiver into notifications. Local-push alarms carry no
 * GCM message type and are handled separately from GCM messages. Both paths call OnMessage, which
 * passes the key, title and alert text to PushUtil.RegisterPush with no delay. Deleted-message and
 * other GCM types reach handlers that do nothing.
 */
package com.pribero.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService
{
    public GCMIntentService() 
    {
        // The name passed to IntentService labels its worker thread.
        super("GCMIntentService");
    }
    
    private void OnError( final String szMessage )
    {
    }

    private void OnDeletedMessages( final String szMessage )
    {
    }
    
    /**
     * Passing 0 seconds makes the notification time now. RegisterPush still suppresses it while
     * the app is in the foreground or pushes are switched off.
     */
    private void OnMessage( final String szKey,
    						final String szTitle,
    						final String szMessage,
    						boolean  	 bLocal )
    {
    	//Push registrieren
    	PushUtil.RegisterPush( getApplicationContext(), 
 			   				   szKey,
 			   				   szTitle,
 			   				   szMessage, 
 			   			       0,
 			   			       bLocal );
    }
    
    @Override
    protected void onHandleIntent( Intent intent ) 
    {
        try
        {
        	//Variablen setzen
        	Bundle 		pExtras = intent.getExtras();
        	GoogleCloudMessaging pGCM = GoogleCloudMessaging.getInstance( this );
        	
        	//Google Message Type
            String szMessageType = pGCM.getMessageType( intent );
            
        	//Lokaler Push?
        	boolean bLocal = "Pribero_Local_Push".equals(intent.getStringExtra( "from" ));
            
            // A null type means the intent did not come from GCM; of these, only intents marked as
            // local pushes produce a notification.
            if ( szMessageType == null )
            {
            	if ( bLocal )
            	{
                    //Push setzen
            		OnMessage( intent.getStringExtra( "key" ),
            				   intent.getStringExtra( "title" ),
            				   intent.getStringExtra( "alert" ),
            				   true );
            	}
            	
            	//Wakefulservice beenden
                GCMBroadcastReceiver.completeWakefulIntent( intent );
            }
            else
            {
           	
            	// GCM intents with no extras are skipped, but the wake lock is still released
            	// below.
            	if ( !pExtras.isEmpty() )
                {
            		//Google Message Type
    	            if ( GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals( szMessageType ) ) 
    	            {
    	                // The extras bundle is passed as text to an empty handler.
    	                OnDeletedMessages( pExtras.toString() );
    	            } 
    	            else if ( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals( szMessageType ) ) 
    	            {
    	                //Push setzen
    	            	OnMessage( intent.getStringExtra( "key" ),
    	                		   intent.getStringExtra( "title" ),
    	            			   intent.getStringExtra( "alert" ),
    	            			   bLocal );
    	            } 
    	            else if ( szMessageType != null ) 
    	            {
    	                OnError( szMessageType );
    	            }
    	        }
            	
            	//Wakefulservice beenden
                GCMBroadcastReceiver.completeWakefulIntent( intent );
            }
        }
        catch( Exception e )
        {
    		Log.e( "Unity", "Error GCMIntentService.onHandleIntent : " + e.toString() );
        }
    }
}
