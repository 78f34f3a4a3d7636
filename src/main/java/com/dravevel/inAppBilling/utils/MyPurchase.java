/*
 * Hosts one purchase in its own Activity. onCreate starts the buy flow with the intent's extras,
 * and onActivityResult passes Play's answer to the shared helper. The finish callback hands a
 * success to AirCommand.getPurchaseInfo or sends onPurchaseFailed, then clears PURCHASE_ACTIVITY
 * and closes.
 */
package com.dravevel.inAppBilling.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravevel.inAppBilling.AirCommand;
import com.dravevel.inAppBilling.MyExtension;

public class MyPurchase extends Activity implements IabHelper.OnIabPurchaseFinishedListener
{
	protected void onCreate(Bundle _savedInstanceState)
	{
		super.onCreate(_savedInstanceState);
		AirCommand.PURCHASE_ACTIVITY = this;
		Intent _intent = getIntent();
		// TYPE true or missing selects inapp and false selects subs; a missing REQUEST_CODE
		// becomes 10001.
		AirCommand.billing().launchPurchaseFlow(this, _intent.getStringExtra("SKU"), _intent.getBooleanExtra("TYPE", true) ? "inapp" : "subs",
				_intent.getIntExtra("REQUEST_CODE", 10001), this, _intent.getStringExtra("PAYLOAD"));
	}

	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data)
	{
		AirCommand.billing().handleActivityResult(_requestCode, _resultCode, _data);
	}

	public void onIabPurchaseFinished(IabResult result, Purchase purchase)
	{
		if (result.isSuccess())
		{
			AirCommand.getPurchaseInfo(purchase.getSku());
		}
		else
		{
			MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onPurchaseFailed", result.getMessage());
		}
		AirCommand.PURCHASE_ACTIVITY = null;
		finish();
	}
}
