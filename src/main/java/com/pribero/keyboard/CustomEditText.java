/*
 * EditText used by the keyboard overlay. It can draw a rectangular stroke over itself, and it
 * always reports itself as a text editor. IME Done reports completion (true) and a Back release
 * reports cancel (false) to one EditTextListener made on the first AddListener.
 */
package com.pribero.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class CustomEditText extends EditText implements TextView.OnEditorActionListener
{
	private boolean m_bEnableStroke = false;
	private int 	m_nStrokeWidth  = 5;
	private int 	m_nStrokeColor  = Color.GREEN;
	
	private EditTextListener m_pListener = null;
	
	public CustomEditText(Context context) 
	{
		super(context);
		setOnEditorActionListener(this);
	}
	
	/**
	 * The listener is made once, but each call registers it as a text watcher again; Open calls
	 * this only when the view is first created.
	 */
	public void AddListener(AndroidKeyboard pKeyboard)
	{
		if(m_pListener == null)
		{
			m_pListener = new EditTextListener();
			m_pListener.Initialize(pKeyboard);
		}
		
		addTextChangedListener(m_pListener);
	}
	
	public void SetStroke(boolean bEnable, int nWidth, int nColor)
	{
		m_bEnableStroke = bEnable;
		m_nStrokeWidth = nWidth;
		m_nStrokeColor = nColor;
	}

	@Override
	public boolean onCheckIsTextEditor()
	{
	    return true;
	}

	@Override
	protected void onDraw(Canvas pCanvas) 
	{
		// Drawn after super, so the stroke sits over the text and background, around the
		// scroll-adjusted drawing rect.
		super.onDraw(pCanvas);
		
		if(m_bEnableStroke)
		{
			Rect r = new Rect();
			getDrawingRect(r);

			Paint paint = new Paint();
			paint.setAntiAlias(false);
			paint.setStrokeWidth(m_nStrokeWidth);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(m_nStrokeColor);
			pCanvas.drawRect(r, paint);
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) 
	{
	    // Every action is consumed by returning true, but only Done notifies the listener.
	    if (actionId == EditorInfo.IME_ACTION_DONE) 
	    {
	    	if(m_pListener != null)
	    	{
	    		m_pListener.onTextCompleted(true);
	    	}
	    }
	      
	    return true;
	}
	
	 @Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) 
	 {
		boolean rv = false;
		
		//Check for the BACK key
		if(keyCode == KeyEvent.KEYCODE_BACK) 
		{
			//action for back key, once: on its release
			if(m_pListener != null && event.getAction() == KeyEvent.ACTION_UP)
			{
				m_pListener.onTextCompleted(false);
			}
			
			rv = true; //Prevent the default action for this button (close keyboard) 
		}
		else 
		{
			rv = super.onKeyPreIme(keyCode, event);
		}

		return rv;
	}
}
