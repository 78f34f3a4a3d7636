/*
 * Test host standing in for the AIR runtime. It builds a Robolectric activity and the extension's
 * context, installs a fake Play package whose billing bind yields the given BillingService, and
 * invokes the "command" function. call idles the main looper afterward so posted billing work has
 * finished before events are read; run prints every event of a full session.
 */
package com.dravevel.inAppBilling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.android.vending.billing.BillingService;
import com.dravevel.inAppBilling.utils.MyPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Example
{
	public Activity			activity = Robolectric.buildActivity(Activity.class).setup().get();
	public FREContext		context = new MyExtension().createContext(null);

	public Example start(BillingService _billing)
	{
		PackageInfo _play = new PackageInfo();
		_play.packageName = "com.android.vending";
		shadowOf(activity.getPackageManager()).installPackage(_play);
		// gold is registered as inapp and vip as subs on every service passed in, so tests only
		// add owned tokens.
		_billing.products.put("gold", "inapp");
		_billing.products.put("vip", "subs");
		// Any bind to this component connects straight to the in-process binder, which the stub's
		// asInterface can then use locally.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(_play.packageName, "Billing"), _billing);
		// The stub context returns this field from getActivity to the command code.
		context.activity = activity;
		return this;
	}

	private static FREObject[] objects(Object[] _values)
	{
		FREObject[] _objects = new FREObject[_values.length];
		for (int i = 0; i < _values.length; i++)
		{
			// String arrays become an FREArray of string objects, so product ID lists arrive as
			// arrays; everything else is wrapped as is.
			_objects[i] = _values[i] instanceof String[] ? new FREArray(objects((String[]) _values[i])) : FREObject.newObject(_values[i]);
		}
		return _objects;
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	public FREObject call(Object... _args)
	{
		FREObject _output = context.getFunctions().get("command").call(context, objects(_args));
		idle();
		return _output;
	}

	public String lastEvent()
	{
		// Throws if no event has been sent yet.
		return context.events.get(context.events.size() - 1);
	}

	public void pressOk()
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	public MyPurchase pay(int _billingType)
	{
		call("doPayment", _billingType, "gold", "payload");
		// Builds MyPurchase from the intent doPayment started; create runs onCreate, which
		// launches the buy flow.
		return Robolectric.buildActivity(MyPurchase.class, shadowOf(activity).getNextStartedActivity()).create().get();
	}

	@Test
	public void run()
	{
		BillingService _billing = new BillingService();
		_billing.owned.put("token-1", "gold");
		_billing.owned.put("token-2", "vip");
		start(_billing).call("init", "key", new String[] { "gold", "vip", "unknown" }, true);
		call("getPurchases");
		call("isTestVersion");
		pressOk();
		pay(1);
		call("consume", "gold");
		call("dispose");
		for (String _event : context.events) System.out.println(_event);
	}
}
