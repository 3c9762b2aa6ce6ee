/*
 * Shows web pages over the Unity activity, one WebView per instance, inside a full-screen
 * FrameLayout. Create must be called first; it builds the view hidden, and the other methods do
 * nothing until the view exists. Each change to the view is applied on the UI thread through
 * runOnUiThread. Calls therefore return before their changes take effect, and the queued tasks run
 * in the order they were called.
 */
package com.pribero.webview;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class AndroidWebView {
	/**
	 * Because this field is static, the container is added to the activity once and shared by
	 * every instance. Destroy removes only the web view, so the layout stays in place for later
	 * Create calls.
	 */
	private static FrameLayout layout = null;
	private WebView mWebView;

	public void Browse(final String url) 
	{
		// The field is checked on the calling thread and again inside the UI task. Create sets the
		// field only when its own task runs, so a Browse issued before then is dropped.
		if (mWebView != null)
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					// A Destroy queued before this task may have cleared the view
					if ( mWebView != null )
						mWebView.loadUrl(url);
				}
			});	
		}
	}
	
	public void Create()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				mWebView = new WebView(UnityPlayer.currentActivity);
				// A GONE view takes no space and shows nothing until SetVisible(true) is called.
				mWebView.setVisibility(View.GONE);
				mWebView.setFocusable(true);
				mWebView.setFocusableInTouchMode(true);

				// A single shared container layout hosts every web view
				if ( layout == null )
				{
					layout = new FrameLayout(UnityPlayer.currentActivity);
					UnityPlayer.currentActivity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					layout.setFocusable(true);
					layout.setFocusableInTouchMode(true);
				}

				layout.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));

				mWebView.setWebChromeClient(new WebChromeClient());
				// Setting a WebViewClient keeps link navigation inside this view instead of
				// passing URLs to another app.
				mWebView.setWebViewClient(new WebViewClient());
				WebSettings webSettings = mWebView.getSettings();
				webSettings.setSupportZoom(false);
				webSettings.setJavaScriptEnabled(true);
				webSettings.setPluginsEnabled(true);
			}
		});
	}

	public void Destroy()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				
				if ( mWebView != null )
				{
					SetVisible( false );
					layout.removeView(mWebView);
					mWebView.destroy();
					mWebView = null;
				}
			}
		});
	}
	
	public void SetMargins( final int left, final int top, final int right, final int bottom )
	{
		if ( mWebView != null )
		{
		
			// Margins are in pixels inside the full-screen layout, so SetMargins(0, 100, 0, 0)
			// makes the page start 100 pixels below the top edge.
			final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
			params.setMargins(left, top, right, bottom);

			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					if ( mWebView != null )
						mWebView.setLayoutParams(params);
				}
			});	
		}
	}

	public void SetVisible( final boolean bVisible )
	{
		if ( mWebView != null )
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					if ( mWebView == null )
						return;

					if ( bVisible )
					{
						mWebView.setVisibility(View.VISIBLE);
						// The container is focused first, then the view, so that keyboard input
						// reaches the page.
						layout.requestFocus();
						mWebView.requestFocus();
					}
					else
					{
						mWebView.setVisibility(View.GONE);
					}
				}
			});	
		}
	}
}
