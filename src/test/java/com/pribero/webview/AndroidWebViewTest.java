/*
 * Walks AndroidWebView through its life on the Unity activity. Create adds a layout holding a
 * hidden WebView as the last child of the content view, and Browse loads a URL into it. SetMargins
 * and SetVisible change its layout parameters and visibility, and Destroy empties the layout.
 */
package com.pribero.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.unity3d.player.TestDevice;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidWebViewTest {
	@Test
	public void createBrowseShowHideAndDestroy() throws Exception {
		UnityPlayerActivity unity = TestDevice.startUnity();
		AndroidWebView web = new AndroidWebView();
		web.Create();
		ViewGroup content = unity.findViewById(android.R.id.content);
		// The layout is taken as the content view's newest child, so this lookup must follow
		// Create directly.
		ViewGroup layout = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
		WebView view = (WebView) layout.getChildAt(0);
		assertEquals(View.GONE, view.getVisibility());

		web.Browse("https://example.com/");
		assertEquals("https://example.com/", shadowOf(view).getLastLoadedUrl());
		// Arguments go in left, top, right, bottom order: 2 lands in topMargin and 3 in
		// rightMargin.
		web.SetMargins(1, 2, 3, 4);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		assertEquals(2, params.topMargin);
		assertEquals(3, params.rightMargin);
		web.SetVisible(true);
		assertEquals(View.VISIBLE, view.getVisibility());
		web.SetVisible(false);
		assertEquals(View.GONE, view.getVisibility());

		web.Destroy();
		assertEquals(0, layout.getChildCount());
	}
}
