/*
 * Drives an Android text-entry overlay for Unity through static state shared by every instance.
 * Initialize stores the instance that the edit text's listener gets, so it must run before the
 * first Open. Open records the initial text and resets the flags, then on the UI thread lazily
 * builds a full-screen FrameLayout holding a bottom-aligned CustomEditText. It sets line mode,
 * input type, visibility, focus and the soft keyboard there, while the calling thread waits on a
 * semaphore. OnTextChanged and OnTextComplete update the text and flags returned by GetText,
 * IsDone and WasCanceled. SetActive and SetMaxTextLen also run on the UI thread and wait, and
 * SetActive starts or stops UpdateEditLayout.
 */
package com.pribero.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Semaphore;

public class AndroidKeyboard {
	
	private static AndroidKeyboard m_pInstance = null;
	
	private static CustomEditText m_pEditText = null;
	private static FrameLayout	  m_pLayout   = null;
	
	private static UpdateEditLayout m_pUpdateEditLayout = new UpdateEditLayout();
	
	/**
	 * Text given to Open; it becomes the result again when input is cancelled.
	 */
	private static String m_szInitailText = ""; 
	private static String m_szLastText = "";
	
	private static boolean m_bIsDone = false;
	private static boolean m_bWasCanceled = false;
	/**
	 * Set by Open and reused by SetActive(true) to keep the edit box GONE.
	 */
	private static boolean m_bHideInput = false;
	private static boolean m_bOpenResult = false;
	
	/**
	 * Interval passed to UpdateEditLayout.Start by SetActive(true); zero or negative makes it call
	 * Stop instead.
	 */
	private static long m_nUpdateTick = 200;
	
	/**
	 * Keyboard type codes for Open; TYPE_DEFAULT, TYPE_ASCII_CAPABLE, TYPE_NAME_PHONE_PAD and any
	 * unknown code take the plain-text branch.
	 */
	private final int TYPE_DEFAULT  				= 0;
	private final int TYPE_ASCII_CAPABLE  			= 1;
	private final int TYPE_NUMBER_AND_PUNCTUATION	= 2;
	private final int TYPE_URL						= 3;
	private final int TYPE_NUMBER_PAD				= 4;
	private final int TYPE_PHONE_PAD				= 5;
	private final int TYPE_NAME_PHONE_PAD			= 6;
	private final int TYPE_EMAIL_ADDRESS			= 7;
	
	public final String GetText()
	{
		return m_szLastText;
	}
	
	public final void Initialize()
	{
		m_pInstance = this;
	}

	public final boolean IsDone() 
	{
		return m_bIsDone;
	}
	
	/**
	 * True only for a QWERTY hardware keyboard that is not hidden; the soft keyboard is forced
	 * open only when this is false.
	 */
	public final boolean IsHWKeyboardPresent() 
	{
	    Configuration config = 
	    	UnityPlayer.currentActivity.getResources().getConfiguration();

	    return Configuration.KEYBOARD_QWERTY == config.keyboard &&
	           Configuration.HARDKEYBOARDHIDDEN_NO == config.hardKeyboardHidden;
	}

	public final void OnTextChanged(String szText)
	{
		m_szLastText = szText;
	}
	
	/**
	 * Example: OnTextComplete(false) marks input done and cancelled and resets the text to Open's
	 * initial text, while true keeps the last edited text. Either way the overlay is hidden and
	 * this call waits for that.
	 */
	public final void OnTextComplete(boolean bResult)
	{
		m_bIsDone   = true;
		m_bWasCanceled = !bResult;
		
		if(m_bWasCanceled)
		{
			m_szLastText = m_szInitailText;
		}
		
		SetActive(false);
	}
	
	/**
	 * Returns true only when every UI step ran without an exception; the caller waits for the UI
	 * thread throughout.
	 */
	public final boolean Open(String szInitialText, int nKeyboardType, boolean bAutoCorrection, 
			   				  boolean bMultiline, boolean bPassword, boolean bIdentifier, 
			   				  String szPlaceholder,	boolean bHideInput) 
	{
		final Semaphore pMutex = new Semaphore(0);
				
		m_szInitailText = szInitialText;
		// Cleared here, then set to the initial text by SetText in the runnable, so after a
		// successful Open GetText returns the initial text.
		m_szLastText = "";
		m_bIsDone = false;
		m_bWasCanceled = false;
		m_bHideInput = bHideInput;
		
		m_bOpenResult = false;
		
		final   boolean    _bIsMultiline         = bMultiline;
  		final   String     _szInitialText        = szInitialText;
  		final   String     _szPlaceholder        = szPlaceholder;
  		final 	int		   _nKeyboardType 		 = nKeyboardType;
  		final   boolean    _bAutoCorrection 	 = bAutoCorrection;
  		final   boolean    _bPasswordField 		 = bPassword;
		
		final Runnable runnable = new Runnable() { 
		    @Override 
			public void run() { 
		    	
		    	try{
			    	int  nInputType = 0;
			    	
			    	// The layout and edit text are created once and kept; later calls only
			    	// reconfigure them.
			    	if(m_pLayout == null)
			    	{
			    		m_pLayout = new FrameLayout(UnityPlayer.currentActivity);
			    		
			    		if(m_pLayout != null)
			    		{
			    			UnityPlayer.currentActivity.addContentView(m_pLayout, 
			    				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
			    										   ViewGroup.LayoutParams.MATCH_PARENT));
			    		
			    			m_pLayout.setFocusableInTouchMode(true);
			    			m_pLayout.setFocusable(true);
			    		}
			    	}
			    	
					if(m_pEditText == null) 
					{
						// Create a EditText
						m_pEditText = new CustomEditText(UnityPlayer.currentActivity);
						m_pEditText.setFocusableInTouchMode(true);
						m_pEditText.setFocusable(true);
						
						m_pLayout.addView(m_pEditText);
				    	
				    	// Full width, content height, pinned to the bottom centre with 10 px
				    	// margins.
				    	FrameLayout.LayoutParams lp = 
				    		new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				    	
				    	lp.setMargins(10, 10, 10, 10);
				    	lp.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
				    	
				    	m_pEditText.setLayoutParams(lp);
				    	m_pEditText.AddListener(m_pInstance);
					} 

					// Multi-line clears IME_FLAG_NO_EXTRACT_UI and single-line sets it, so a
					// single-line field does not get the IME's extract editor.
					if(_bIsMultiline)
					{
						int nImeOptions = m_pEditText.getImeOptions();
						nImeOptions = nImeOptions & ~EditorInfo.IME_FLAG_NO_EXTRACT_UI;
						m_pEditText.setImeOptions(nImeOptions);
						m_pEditText.setSingleLine(false);
					}
					else
					{
						int nImeOptions = m_pEditText.getImeOptions();
						nImeOptions = nImeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
						m_pEditText.setImeOptions(nImeOptions);
						m_pEditText.setSingleLine(true);
					}
			
					// Flags are ORed onto 0; multi-line, auto-correct and password apply only in
					// the default branch, e.g. TYPE_NUMBER_PAD with bPassword yields just
					// TYPE_CLASS_NUMBER.
					switch(_nKeyboardType)
					{
					case TYPE_EMAIL_ADDRESS:
						{
							nInputType |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; 
						}
						break;
					
					case TYPE_URL:
						{
							nInputType |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI; 
						}
						break;
					
					case TYPE_NUMBER_PAD:
						{
							nInputType |= InputType.TYPE_CLASS_NUMBER; 
						}
						break;
						
					case TYPE_PHONE_PAD:
						{
							nInputType |= InputType.TYPE_CLASS_PHONE;
						}
						break;
						
					case TYPE_NUMBER_AND_PUNCTUATION:
						{
							nInputType |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED; 
						}
						break;
					
					default:
						{ 
							nInputType |= InputType.TYPE_CLASS_TEXT;
		
							if(_bIsMultiline)
							{
								nInputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
							}
							
							if(_bAutoCorrection)
							{
								nInputType |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
							}
							
							if(_bPasswordField)
							{
								nInputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
								
								// The dot mask is set only for single-line password fields.
								if(!_bIsMultiline)
								{	
									m_pEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
								}
				    		}
							else
							{
								nInputType |= InputType.TYPE_TEXT_VARIATION_NORMAL;
							}
						}
						break;
					}
					
					m_pEditText.setEnabled(true);
			    	
					m_pLayout.setEnabled(true);
					m_pLayout.setVisibility(View.VISIBLE);
					
					if(m_bHideInput == false)
					{
						m_pEditText.setVisibility(View.VISIBLE);
					}
					else
					{
						m_pEditText.setVisibility(View.GONE);
					}
					
					m_pLayout.requestFocus();
					
					m_pEditText.requestFocus();
					m_pEditText.setInputType(nInputType);
					m_pEditText.setTextColor(Color.BLACK);
					m_pEditText.setBackgroundColor(Color.WHITE);
					
					if(!IsHWKeyboardPresent())
					{
						InputMethodManager imm = 
							(InputMethodManager) UnityPlayer.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				        imm.showSoftInput(m_pEditText, InputMethodManager.SHOW_FORCED);
					}
					
					m_pEditText.setHint(_szPlaceholder);
			    	
			    	// Already on the UI thread here, so SetText can update the view; the cursor
			    	// then moves to the end.
			    	AndroidKeyboard.this.SetText(_szInitialText);
			    	m_pEditText.setSelection(m_pEditText.length());
			    	
			    	m_bOpenResult = true;
		    	}
		    	catch(Exception ex) {	
		    		m_bOpenResult = false;
		    	}
			
		    	// Released on success and on an Exception alike, so Open's wait always ends.
		    	pMutex.release();
			} 
		};

		// When Open already runs on the UI thread, runOnUiThread runs the task at once, so the
		// acquire below does not block.
		UnityPlayer.currentActivity.runOnUiThread(runnable); 
		
		try {
			pMutex.acquire();
		} catch (InterruptedException e) { 
			m_bOpenResult = false;
		}
		
		return m_bOpenResult;
	}
	
	/**
	 * Shows or hides the overlay on the UI thread and waits, then on the calling thread starts or
	 * stops UpdateEditLayout.
	 */
	public final void SetActive(boolean bActive) 
	{
		final Semaphore pMutex = new Semaphore(0);
		
		final boolean _bActive  = bActive;
		
		final Runnable runnable = new Runnable() { 
		    @Override 
			public void run() { 
				try{
					// Before the first Open has built the views, the UI part does nothing.
					if(m_pEditText != null && m_pLayout != null)
					{
						m_pEditText.setEnabled(_bActive);
						m_pLayout.setEnabled(_bActive);
						
						if(_bActive)
						{
							m_pLayout.setVisibility(View.VISIBLE);
							
							if(m_bHideInput == false)
							{
								m_pEditText.setVisibility(View.VISIBLE);
							}
							else
							{
								m_pEditText.setVisibility(View.GONE);
							}
							
							m_pLayout.requestFocus();
							
							m_pEditText.requestFocus();
							m_pEditText.setSelection(m_pEditText.length());
						
							if(!IsHWKeyboardPresent())
							{
								InputMethodManager imm = 
									(InputMethodManager) UnityPlayer.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						        imm.showSoftInput(m_pEditText, InputMethodManager.SHOW_FORCED);
							}
						}
						else
						{
							// Hiding takes the keyboard down by the edit text's window token
							// before clearing focus and hiding both views.
							InputMethodManager imm = 
								(InputMethodManager) UnityPlayer.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						    imm.hideSoftInputFromWindow(m_pEditText.getWindowToken(), 0);
						    
							m_pEditText.clearFocus();
							m_pLayout.clearFocus();
							
							m_pLayout.setVisibility(View.GONE);
							m_pEditText.setVisibility(View.GONE);
						}
					}
				}
		    	catch(Exception ex) {	}
		    	
				pMutex.release();
			} 
		};
		
		UnityPlayer.currentActivity.runOnUiThread(runnable);
		
		try {
			pMutex.acquire();
		} catch (InterruptedException e) { }
		
		// Example: with the default tick of 200, SetActive(true) calls Start(m_pEditText, 200);
		// after SetUpdateTick(0) it calls Stop, as SetActive(false) always does.
		if(_bActive && 0 < m_nUpdateTick)
		{
			m_pUpdateEditLayout.Start(m_pEditText, m_nUpdateTick);
		}
		else
		{
			m_pUpdateEditLayout.Stop();
		}
	}
	
	/**
	 * Caps the text length on the UI thread and waits; 0 or a negative value means
	 * Integer.MAX_VALUE.
	 */
	public final void SetMaxTextLen(int nMaxTextLen)
	{
		final Semaphore pMutex = new Semaphore(0);
		final int nLen = nMaxTextLen;
		
		final Runnable runnable = new Runnable() { 
		    @Override 
			public void run() { 
		    	
		    	try{
					if(m_pEditText != null)
					{
						int nMaxLen = (nLen > 0 ? nLen : Integer.MAX_VALUE);
						
						InputFilter[] FilterArray;
						FilterArray = m_pEditText.getFilters();
						
						// Example: [A, LengthFilter(10)] with 20 becomes [A, LengthFilter(20)],
						// and [A] becomes [A, LengthFilter(20)]; only the first LengthFilter is
						// replaced and other filters stay.
						if(FilterArray != null && FilterArray.length > 0)
						{
							boolean bExist = false;
							
							for(int i=0;i<FilterArray.length;i++)
							{
								if(FilterArray[i] instanceof InputFilter.LengthFilter)
								{
									FilterArray[i] = new InputFilter.LengthFilter(nMaxLen);
									m_pEditText.setFilters(FilterArray);
									bExist = true;
									break;
								}
							}
							
							if(bExist == false)
							{
								InputFilter[] NewFilterArray = new InputFilter[FilterArray.length+1];
								
								System.arraycopy(FilterArray, 0, NewFilterArray, 0, FilterArray.length);
								NewFilterArray[FilterArray.length] = new InputFilter.LengthFilter(nMaxLen);
							
								m_pEditText.setFilters(NewFilterArray);
							}
						}
						else
						{
							m_pEditText.setFilters(new InputFilter[] {
									new InputFilter.LengthFilter(nMaxLen)});
						}
					}
				}
		    	catch(Exception ex) {	}
		    	
				pMutex.release();
			} 
		};
		
		UnityPlayer.currentActivity.runOnUiThread(runnable);
		
		try {
			pMutex.acquire();
		} catch (InterruptedException e) { }
	}
	
	/**
	 * Not sent to the UI thread, and ignored before the first Open has created the view.
	 */
	public final void SetStroke(boolean bEnable, int nWidth, int nColor)
	{
		if(m_pEditText != null)
		{
			m_pEditText.SetStroke(bEnable, nWidth, nColor);
		}
	}
	
	/**
	 * Stores m_szLastText only when the view exists; Open calls this from the UI thread.
	 */
	public final void SetText(String szText)
	{
		if(m_pEditText != null)
		{
			m_szLastText = szText;
			m_pEditText.setText(szText);
		}
	}
	
	public final void SetUpdateTick(int nTick)
	{
		m_nUpdateTick = nTick;
	}
	
	public final boolean WasCanceled() 
	{
		return m_bWasCanceled;
	}
}
