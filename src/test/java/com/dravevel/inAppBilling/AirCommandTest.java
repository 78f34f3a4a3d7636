/*
 * Robolectric tests that drive AirCommand through the Example host against the stub BillingService
 * and check the events sent back. init builds the host on first use from the current _billing, so
 * a test that replaces _billing must do it before init. After each test, disposeUnbinds disposes
 * and checks that the billing helper is gone and the service was unbound.
 */
package com.dravevel.inAppBilling;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.BillingService;
import com.dravevel.inAppBilling.utils.MyPurchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AirCommandTest
{
	private BillingService		_billing = new BillingService();
	private Example		_host;

	@After
	public void disposeUnbinds()
	{
		_host.call("dispose");
		assertNull(AirCommand.billing());
		// Robolectric lists unbound connections, so a non-empty list shows that unbindService was
		// reached.
		assertFalse(shadowOf(_host.activity.getApplication()).getUnboundServiceConnections().isEmpty());
	}

	private String init(String... _productIDs)
	{
		if (_host == null) _host = new Example().start(_billing);
		_host.call("init", "key", _productIDs, false);
		return _host.lastEvent();
	}

	@Test
	public void testVersionDialogHoldsPaymentThenUnpaidBuyFails()
	{
		init("gold");
		_host.call("isTestVersion");
		assertEquals("ANE DEMO VERSION", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Before the dialog's OK is pressed, doPayment answers false.
		assertFalse(_host.call("doPayment", 0, "gold", "").getAsBool());
		_host.pressOk();
		// The default stub answers the buy intent with response 1, so MyPurchase reports failure
		// and finishes at once.
		assertTrue(_host.pay(0).isFinishing());
		assertEquals("onPurchaseFailed Buy intent of gold failed (response: 1)", _host.lastEvent());
	}

	@Test
	public void initAnswersKnownProductsOrFails()
	{
		// Only gold is among the stub's products, so unknown is left out, and asking for unknown
		// alone fails.
		assertEquals("onInitSuccess [{\"productId\":\"gold\",\"type\":\"inapp\"}]", init("gold", "unknown"));
		_host.call("dispose");
		assertEquals("onInitFail No product match found on server!", init("unknown"));
		_host.call("dispose");
		shadowOf(_host.activity.getPackageManager()).removePackage("com.android.vending");
		assertEquals("onInitFail Google Play App is not found!", init("gold"));
	}

	@Test
	public void paidConsumableIsConsumed()
	{
		final Intent _result = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gold\",\"purchaseToken\":\"t1\"}");
		_billing = new BillingService()
		{
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			{
				// Recording t1 as owned lets the later consume remove it, which the last assertion
				// checks.
				owned.put("t1", sku);
				Bundle _bundle = new Bundle();
				_bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(_host.activity, 0, _result, PendingIntent.FLAG_IMMUTABLE));
				return _bundle;
			}
		};
		init("gold");
		MyPurchase _purchase = _host.pay(1);
		// Answers under the request code MyPurchase actually used, carrying the same purchase
		// data.
		shadowOf(_purchase).callOnActivityResult(shadowOf(_purchase).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, _result);
		Example.idle();
		assertTrue(_host.lastEvent().startsWith("onPurchaseSuccess {\"productId\":\"gold"));
		assertTrue(_billing.owned.isEmpty());
	}

	@Test
	public void ownedItemsAreListedAndConsumed()
	{
		_billing.owned.put("t1", "gold");
		_billing.owned.put("t2", "vip");
		init();
		_host.call("getPurchases");
		// gold precedes vip because purchases are queried for inapp first, then subs.
		assertTrue(_host.lastEvent().matches("onPurchaseQuerySuccess .*gold.*\"billingType\":0.*vip.*\"billingType\":2}]"));
		_host.call("consume", "gold");
		assertEquals("onConsumeSuccess ", _host.lastEvent());
		_host.call("consume", "gold");
		// The first consume removed t1 from the stub's owned map, so the same request fails the
		// second time.
		assertEquals("onRareErrorOccured purchaseNotFound", _host.lastEvent());
	}
}
