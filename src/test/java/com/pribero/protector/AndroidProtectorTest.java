/*
 * Checks that AndroidProtector.Initialize returns the Base64 SHA-1 hash of the package's signing
 * certificate, that it returns an empty string for an empty signature list and "ERROR" for a null
 * one, and that IsDebuggerPresent reports true.
 */
package com.pribero.protector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;

import com.unity3d.player.TestDevice;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class AndroidProtectorTest {
	@Test
	public void signingCertificateHashAndDebugFlag() throws Exception {
		UnityPlayerActivity unity = TestDevice.startUnity();
		// Editing the package manager's own PackageInfo lets each Initialize call see different
		// signatures without restarting the activity.
		PackageInfo info = shadowOf(unity.getPackageManager()).getInternalMutablePackageInfo(unity.getPackageName());
		byte[] certificate = { 0x30, 0x01, 0x02, 0x03 };
		info.signatures = new Signature[] { new Signature(certificate) };

		AndroidProtector protector = new AndroidProtector();
		String expected = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate), Base64.DEFAULT);
		assertEquals(expected, protector.Initialize());
		// A 20-byte SHA-1 digest encodes to 28 Base64 characters, and Base64.DEFAULT adds a
		// trailing newline, giving 29.
		assertEquals(29, expected.length());
		assertTrue(protector.IsDebuggerPresent());

		info.signatures = new Signature[0];
		assertEquals("", protector.Initialize());
		info.signatures = null;
		assertEquals("ERROR", protector.Initialize());
	}
}
