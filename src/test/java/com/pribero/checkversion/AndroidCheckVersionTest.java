/*
 * Checks the version comparison against a fake market, where this app is installed as 1.2.0.
 * IsUpdate gives 1 when the market is newer, 0 when equal, 2 when older, and -1 when this package
 * is not listed.
 */
package com.pribero.checkversion;

import static org.junit.Assert.assertEquals;

import com.gc.android.market.api.MarketSession;
import com.unity3d.player.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidCheckVersionTest {
	private final AndroidCheckVersion check = new AndroidCheckVersion();

	@Before
	public void setUp() throws Exception {
		TestDevice.startUnity();
	}

	@After
	public void tearDown() {
		MarketSession.unpublishAll();
	}

	/**
	 * Another package is listed with a higher version so that only this package's listing can
	 * decide the result.
	 */
	private int isUpdateWith(String marketVersion) {
		MarketSession.unpublishAll();
		MarketSession.publish("com.other.game", "9.9.9");
		MarketSession.publish("com.pribero.mainactivity", marketVersion);
		check.Initialize();
		assertEquals("1.2.0", check.GetCurrentVersion());
		assertEquals(marketVersion, check.GetNewVersion());
		return check.IsUpdate();
	}

	@Test
	public void comparesTheInstalledVersionWithTheMarkets() {
		assertEquals(1, isUpdateWith("1.3.0"));
		// "1.10.0" counts as newer than "1.2.0", so the versions are compared part by part, not as
		// text.
		assertEquals(1, isUpdateWith("1.10.0"));
		assertEquals(0, isUpdateWith("1.2.0"));
		assertEquals(2, isUpdateWith("1.1.0"));
	}

	@Test
	public void nothingListedGivesMinusOne() {
		MarketSession.publish("com.other.game", "9.9.9");
		check.Initialize();
		assertEquals(-1, check.IsUpdate());
		assertEquals("", check.GetNewVersion());
	}
}
