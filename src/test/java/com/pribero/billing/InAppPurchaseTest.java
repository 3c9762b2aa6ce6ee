/*
 * Checks, on a Robolectric device, the messages that the billing plug-in sends to the Unity object
 * "Shop" for each call. A fake store with two products stands in for the billing service. Each
 * test drains TestDevice.unityMessages after the calls it makes.
 */
package com.pribero.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.vending.billing.InAppBillingStore;
import com.unity3d.player.TestDevice;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
	private UnityPlayerActivity unity;
	private InAppBillingStore store;
	private final InAppPurchase billing = new InAppPurchase();

	@Before
	public void setUp() throws Exception {
		unity = TestDevice.startUnity();
		store = new InAppBillingStore(unity.getApplicationContext());
		store.addProduct("gem", "$0.99", "Gem", "A gem");
		store.addProduct("coin", "$1.99", "Coin", "A coin");
	}

	/**
	 * Installs the store before Initialize so the binding succeeds, then returns the messages that
	 * Initialize sent.
	 */
	private List<String> initialized() throws Exception {
		TestDevice.installStore(unity, store);
		billing.Initialize("Shop");
		return TestDevice.unityMessages();
	}

	/**
	 * Drives the store's buy screen to its end. Only the product the store lacks leaves that
	 * screen unfinished.
	 */
	private List<String> buy(String sku) throws Exception {
		billing.BuyItem(sku, 1001, "log");
		Activity buying = TestDevice.runBuyFlow(unity, store);
		assertEquals(!sku.equals("unknown"), buying.isFinishing());
		return TestDevice.unityMessages();
	}

	@Test
	public void initializeBindsTheStoreAndReportsSuccessAgain() throws Exception {
		assertEquals(Arrays.asList("Shop.OnInitResult: RESULT=0"), initialized());
		billing.Initialize("Shop");
		assertEquals(Arrays.asList("Shop.OnInitResult: RESULT=0"), TestDevice.unityMessages());
	}

	/**
	 * No store means IabHelper reports response 3. Unity sees this as -3, and the last error text
	 * shows "(response: 3)". A later buy then gets -2 because the plug-in is not initialized.
	 */
	@Test
	public void initializeWithoutAStoreFails() throws Exception {
		billing.Initialize("Shop");
		assertEquals(Arrays.asList("Shop.OnInitResult: RESULT=-3"), TestDevice.unityMessages());
		assertTrue(billing.GetLastErrorMessage().contains("(response: 3)"));
		billing.BuyItem("gem", 1, "");
		assertEquals(Arrays.asList("Shop.OnBuyResult: RESULT=-2"), TestDevice.unityMessages());
	}

	@Test
	public void getItemInfoSendsOneMessagePerProduct() throws Exception {
		initialized();
		// Products are separated by '#'. The product the store lacks produces no message, so three
		// names give two messages.
		billing.GetItemInfo("gem#coin#unknown");
		assertEquals(Arrays.asList("Shop.OnItemInfo: RESULT=0\nSKU=gem\nPRICE=$0.99\nTITLE=Gem\nDESC=A gem",
				"Shop.OnItemInfo: RESULT=0\nSKU=coin\nPRICE=$1.99\nTITLE=Coin\nDESC=A coin"), TestDevice.unityMessages());
	}

	@Test
	public void unpaidBuyIsCancelledByTheUser() throws Exception {
		initialized();
		assertEquals(Arrays.asList("Shop.OnBuyResult: RESULT=-4\nBILLING_RESULT=1"), buy("gem"));
	}

	/**
	 * The first buy is not let through. Only the second, of "gem", is paid, and its message
	 * carries the JSON, the signature, and VERIFY as the JSON followed by "-_-" and the signature.
	 */
	@Test
	public void paidBuyIsConsumedAndNotSentAgain() throws Exception {
		initialized();
		buy("coin");
		store.letNextPurchaseThrough();
		List<String> bought = buy("gem");
		assertEquals(1, bought.size());
		String[] lines = bought.get(0).split("\n");
		assertEquals("Shop.OnBuyResult: RESULT=0", lines[0]);
		String json = lines[1].substring("JSON=".length());
		String signature = lines[2].substring("SIGNATURE=".length());
		assertTrue(json.contains("\"productId\":\"gem\""));
		assertEquals("VERIFY=" + json + "-_-" + signature, lines[3]);

		// The JSON with single quotes still consumes. The paid product is then gone, so
		// ConsumeInventory sends nothing and a second consume gives -1.
		billing.ConsumeItem(json.replace('"', '\''), signature);
		assertEquals(Arrays.asList("Shop.OnConsumeResult: RESULT=0"), TestDevice.unityMessages());
		billing.ConsumeInventory();
		assertEquals(Arrays.asList(), TestDevice.unityMessages());
		billing.ConsumeItem(json, signature);
		assertEquals(Arrays.asList("Shop.OnConsumeResult: RESULT=-1"), TestDevice.unityMessages());
	}

	@Test
	public void buyingAProductTheStoreLacksReportsTheStoreCode() throws Exception {
		initialized();
		assertEquals(Arrays.asList("Shop.OnBuyResult: RESULT=-5\nBILLING_RESULT=4"), buy("unknown"));
	}

	@Test
	public void consumeWithBadJsonFails() throws Exception {
		initialized();
		billing.ConsumeItem("not json", "sig");
		assertEquals(Arrays.asList("Shop.OnConsumeResult: RESULT=-1"), TestDevice.unityMessages());
	}

	/**
	 * A paid purchase that was never consumed is sent again as an OnBuyResult on the next
	 * Initialize, with its JSON written in single quotes.
	 */
	@Test
	public void ownedPurchasesAreSentAgainOnInitialize() throws Exception {
		initialized();
		store.letNextPurchaseThrough();
		buy("coin");
		billing.Dispose();
		billing.Initialize("Shop");
		List<String> messages = TestDevice.unityMessages();
		assertEquals("Shop.OnInitResult: RESULT=0", messages.get(0));
		assertTrue(messages.get(1).startsWith("Shop.OnBuyResult: RESULT=0\nJSON={'orderId'"));
		assertTrue(messages.get(1).contains("'productId':'coin'"));
	}

	/**
	 * After Dispose, each call gives -2. GetItemInfo reports under OnBuyResult.
	 */
	@Test
	public void callsAfterDisposeAreNotInitialized() throws Exception {
		initialized();
		billing.Dispose();
		billing.BuyItem("gem", 1, "");
		billing.ConsumeItem("{}", "");
		billing.GetItemInfo("gem");
		assertEquals(Arrays.asList("Shop.OnBuyResult: RESULT=-2", "Shop.OnConsumeResult: RESULT=-2", "Shop.OnBuyResult: RESULT=-2"),
				TestDevice.unityMessages());
	}
}
