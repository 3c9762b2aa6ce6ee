/*
 * Runs a background HandlerThread singleton that keeps in-app messages from the server. Public
 * calls from any thread post messages to its worker Handler. SETIAM stores a deep copy of the
 * server JSON, and SETIAM and EVENT merge its "msgs" into an on-board array, keyed by msg_serial.
 * checkIAM returns that array. disableAction takes a message off the board at once and sets
 * m_bBoardReset; its DISABLEACTION message then drops the same serial from the server copy and
 * clears the flag, and validate does no merging while the flag is set. setContext must be called
 * before getInstance, otherwise the thread is not started and no worker Handler is prepared.
 */
package com.veldavik.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAMHandler extends HandlerThread {

	/**
	 * Message codes are offsets from this base: 95971, 95974, 95975 and 95976.
	 */
	private static final int BASE_ADDRESS = 95970;
	private static final int INIT = BASE_ADDRESS + 1;
	private static final int SETIAM = BASE_ADDRESS + 4;
	private static final int EVENT = BASE_ADDRESS + 5;
	private static final int DISABLEACTION = BASE_ADDRESS + 6;

    private static IAMHandler s_instance = null;
    private static Context s_context = null;

	private Handler mWorkerHandler;
	/**
	 * Becomes true only once validate has filled the board. Until then checkIAM reports an empty
	 * array.
	 */
	private AtomicReference<Boolean> m_bExistMsgOnBoard = new AtomicReference<Boolean>();
	private AtomicReference<JSONArray> m_msgsOnBoard = new AtomicReference<JSONArray>();
	/**
	 * Read and written only while holding this instance's lock; the caller thread and the worker
	 * both take it.
	 */
	private boolean m_bBoardReset;
	/**
	 * Server message data, written by the SETIAM case and edited by the DISABLEACTION case.
	 */
	private JSONObject s_iam;
	
	private class EventMsg {
		public String name;
		public Map<String, String> attributes;
		
		public EventMsg(String name, Map<String,String> attributes) {
			this.name = name;
			this.attributes = attributes;
		}
	}

    private IAMHandler(String name, int priority) {
        super(name, priority);
		m_bBoardReset = false;
		m_bExistMsgOnBoard.set(false);
		m_msgsOnBoard.set(null);
    }
    
	protected static boolean isDebug = true;
	protected static final String TAG = "IAMHandler";

	protected static void LogD(String msg) {
		if (isDebug) {
			Log.d(TAG, msg);
		}
	}

	protected static void LogE(String msg, Exception e) {
		Log.e(TAG, msg, e);
		e.printStackTrace();
	}
	    
    /**
     * Creates the instance lazily. The thread is started and the Handler prepared only when a
     * context is already set, so an instance made earlier stays unstarted until setContext
     * replaces it.
     */
    public static IAMHandler getInstance() {
        if (s_instance == null) {
        	s_instance = new IAMHandler(Constants.IAM_THREAD_NAME, Constants.IAM_THREAD_PRIORITY);
			if (s_context != null) {
				s_instance.start();
				s_instance.prepareHandler();
			} else {
				LogD("IAMHandler should be set by setContext() before calling getInstance().");
			}
        }
        return s_instance;
    }

    /**
     * quit() stops the old thread's looper, and the next getInstance builds a new instance.
     */
    public static void setContext(Context context) {
		if (context != s_context) {
			// An instance made before any context was never started, so it goes too.
			if (s_instance != null) {
				s_instance.quit();
				s_instance = null;
			}
		}
        s_context = context;
    }
	
    /**
     * Returns a new array holding every element except the one at position; [a,b,c] with position
     * 1 gives [a,c]. A position out of range gives a plain copy.
     */
    public JSONArray RemoveJSONArray(JSONArray jsonArray, int position)
    {
        JSONArray resultJsonArray = new JSONArray();
        try{
            for (int i = 0; i < jsonArray.length(); i++)
            {
                if (i == position)
                    continue;
                resultJsonArray.put(jsonArray.get(i));                
            }
            return resultJsonArray;          
        }catch(Exception e){
            e.printStackTrace();
        }
        return resultJsonArray;
    }

	/**
	 * Returns the board as a JSON string, or "[]" when validate has not filled it yet.
	 */
	public String checkIAM() {
		String result = "[]";
		if (m_bExistMsgOnBoard.get()) {
			JSONArray msg = m_msgsOnBoard.get();
			if (msg != null) {
				result = msg.toString();
			}
		}
		LogD("checkIAM returns : " + result);
		return result;
	}

	/**
	 * Updates the board on the calling thread so checkIAM reflects the change at once. The worker
	 * updates s_iam afterwards. Entries without a serial are skipped through the caught exception,
	 * and only the last matching index is removed.
	 */
	public void disableAction(String msgSerial) {		
		if (msgSerial != null) {
			synchronized (this) {
				// Runs only when no earlier disable is still pending; otherwise the board is left
				// alone, but the message below is still posted.
				if (m_bExistMsgOnBoard.get() && !m_bBoardReset) {
					m_bBoardReset = true;
					JSONArray iamMsgs = m_msgsOnBoard.get();
					int nIndex = -1;
					for (int i = 0; i < iamMsgs.length(); ++i) {
						try {
							JSONObject msg = iamMsgs.getJSONObject(i);
							if (msg.getString(
									Constants.SDK_RESPONSE_KEY_MSG_SERIAL)
									.equalsIgnoreCase(msgSerial)) {
								nIndex = i;
							}
						} catch (JSONException e) {
						}
					}
					if (nIndex != -1) {
						iamMsgs = RemoveJSONArray(iamMsgs, nIndex);
					}
					m_msgsOnBoard.set(iamMsgs);
				}
			}
			// Posted even when the board was not changed; in that case the worker only clears
			// m_bBoardReset.
			mWorkerHandler.obtainMessage(DISABLEACTION, msgSerial).sendToTarget();
		}
	}
	
	/**
	 * The worker only logs INIT; no state changes.
	 */
	public void init() {
		mWorkerHandler.obtainMessage(INIT, null).sendToTarget();

	}

	/**
	 * The worker ignores the event name and attributes. Each event just triggers validate, which
	 * merges any server messages into the board.
	 */
	public void logEvent(String event, Map<String, String> attributes) {
		if (event != null) {
			mWorkerHandler.obtainMessage(EVENT, new EventMsg(event, attributes)).sendToTarget();
		}
	}

	protected void prepareHandler() {
		mWorkerHandler = new Handler(getLooper(), new Handler.Callback() {			
			@Override
			public boolean handleMessage(Message msg) {		
				LogD("handleMessage on the WorkerThread.");
				switch(msg.what) {
				case INIT:
					LogD("handleMessage INIT on the WorkerThread.");
					break;
				
				case SETIAM: {
					LogD("handleMessage SETIAM on the WorkerThread.");
					// Rebuilding from toString() gives s_iam its own copy, so later changes to the
					// caller's object do not reach it.
					JSONObject iam = (JSONObject)msg.obj;
					try {
						s_iam = new JSONObject(iam.toString());
						synchronized (IAMHandler.this) {
							// Empties the board so validate rebuilds it from the new server list.
							// If a disable is pending, validate skips the rebuild and the board
							// stays empty until a later EVENT.
							if(m_bExistMsgOnBoard.get() == true){
								m_msgsOnBoard.set(null);
								m_bExistMsgOnBoard.set(false);
							}
						}
						validate();
					} catch (JSONException e) {
						LogE("couldn't parse response iam json string.", e);
					}
					break;
				}					
				case EVENT: {
					LogD("handleMessage EVENT on the WorkerThread.");
					try {
						validate();
					} catch (JSONException e) {
						LogE("couldn't parse iam json string.", e);
					}
					break;
				}
				case DISABLEACTION: {
					LogD("handleMessage DISABLEACTION on the WorkerThread.");
					String iamMsgSerial = (String)msg.obj;
					synchronized(IAMHandler.this) {
						// Removes the disabled serial from s_iam so later merges do not bring it
						// back onto the board.
						if (m_bBoardReset) {
							LogD("before s_iam: " + s_iam.toString());
							try {
								JSONArray oldIamMsgs = s_iam.getJSONArray(Constants.SDK_RESPONSE_KEY_IAM_MSGS);
								JSONArray newIamMsgs = new JSONArray();
								for (int i = 0; i < oldIamMsgs.length(); ++i) {
									JSONObject iamMsg = oldIamMsgs.getJSONObject(i);
									if (!iamMsg.getString(Constants.SDK_RESPONSE_KEY_MSG_SERIAL).equalsIgnoreCase(iamMsgSerial)) {
										newIamMsgs.put(oldIamMsgs.getJSONObject(i));
									}										
								}
								s_iam.put(Constants.SDK_RESPONSE_KEY_IAM_MSGS, newIamMsgs);
							} catch (JSONException e) {									
								e.printStackTrace();
							}
							LogD("after s_iam: " + s_iam.toString());
						}
						// Cleared in every case so that validate can merge again.
						m_bBoardReset = false;
					}
					break;
				}
				}
				return true;
			}
		});
	}

	public void setIAM(JSONObject iam) {
		if (iam != null) {
			mWorkerHandler.obtainMessage(SETIAM, iam).sendToTarget();

		}
	}

	/**
	 * Adds each server message whose serial is not already on the board, ignoring case. For
	 * example, board [A] and server [a,B] give [A,B]. Board messages are never removed here. If
	 * "msgs" is missing or an entry has no serial, a JSONException leaves the stored board
	 * unchanged.
	 */
	protected void validate() throws JSONException {
		if (s_iam != null) {
			JSONArray MsgOnServer = s_iam.getJSONArray(Constants.SDK_RESPONSE_KEY_IAM_MSGS);
			synchronized(this) {
				if(m_bBoardReset == false) {
					JSONArray MsgOnBoard = m_msgsOnBoard.get();
					if(MsgOnBoard == null) {
						MsgOnBoard = new JSONArray();
					}
					// MsgOnServer to MsgOnBoard, First,checking duplicate on Array
					for (int i = 0; i < MsgOnServer.length(); ++i) {
						Boolean bNewMsg = true;
						for (int j = 0; j < MsgOnBoard.length(); ++j) {
							String boardMsgSerial = MsgOnBoard.getJSONObject(j).getString(Constants.SDK_RESPONSE_KEY_MSG_SERIAL);
							String serverMsgSerial = MsgOnServer.getJSONObject(i).getString(Constants.SDK_RESPONSE_KEY_MSG_SERIAL);
							if (boardMsgSerial.equalsIgnoreCase(serverMsgSerial)) {
								bNewMsg = false;
							}
						}
						if (bNewMsg) {
							MsgOnBoard.put(MsgOnServer.getJSONObject(i));
						}
					}				
					m_msgsOnBoard.set(MsgOnBoard);  
					m_bExistMsgOnBoard.set(true);
				}
			}
		}
	}
}
