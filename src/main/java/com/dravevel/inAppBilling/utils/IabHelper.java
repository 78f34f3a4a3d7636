/*
 * Wraps Google Play's billing service, API version 3, behind listener callbacks that carry an
 * IabResult. startSetup binds the service, and every later call needs the _service it stores.
 * Queries and consumes are posted to a main-looper Handler. A purchase spans two calls:
 * launchPurchaseFlow stores the item type and listener, and handleActivityResult reads them back
 * to build the Purchase.
 */
package com.dravevel.inAppBilling.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

public class IabHelper
{
	private Context		_context;
	private String		_packageName;
	private IInAppBillingService	_service;
	private ServiceConnection	_connection;
	private boolean		_subscriptions;
	private String		_debugTag;
	private String		_purchaseType;
	private OnIabPurchaseFinishedListener	_purchaseListener;
	/**
	 * Bound to the main looper, so posted work runs there as a queued message.
	 */
	private Handler		_handler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface QueryInventoryFinishedListener2
	{
		void onQueryInventoryFinished2(IabResult result, Inventory inventory, String _productID);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context _ctx, String _key)
	{
		// The application context keeps the binding independent of any single Activity;
		// bindService and unbindService both go through it.
		_context = _ctx.getApplicationContext();
		_packageName = _context.getPackageName();
	}

	public void enableDebugLogging(boolean _enable, String _tag)
	{
		_debugTag = _enable ? _tag : null;
	}

	private IabResult result(int _response, String _action)
	{
		IabResult _result = new IabResult(_response, _action);
		// Logs only when enableDebugLogging has set a tag; every result below passes through here.
		if (_debugTag != null) Log.d(_debugTag, _result.getMessage());
		return _result;
	}

	public void startSetup(final OnIabSetupFinishedListener _listener)
	{
		_connection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName _name, IBinder _binder)
			{
				_service = IInAppBillingService.Stub.asInterface(_binder);
				try
				{
					// Subscription support is only stored for subscriptionsSupported. The listener
					// hears the inapp check alone, so setup can succeed without subscriptions.
					_subscriptions = _service.isBillingSupported(3, _packageName, "subs") == 0;
					_listener.onIabSetupFinished(result(_service.isBillingSupported(3, _packageName, "inapp"), "Billing setup"));
				}
				catch (Exception e)
				{
					_listener.onIabSetupFinished(result(-1001, e.toString()));
				}
			}

			public void onServiceDisconnected(ComponentName _name)
			{
				_service = null;
			}
		};
		// A refused bind answers response 3 at once; otherwise the listener waits for
		// onServiceConnected.
		if (!_context.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), _connection, Context.BIND_AUTO_CREATE)) _listener.onIabSetupFinished(result(3, "Billing service bind"));
	}

	public boolean subscriptionsSupported()
	{
		return _subscriptions;
	}

	public void queryInventoryAsync(boolean _querySkuDetails, QueryInventoryFinishedListener _listener)
	{
		queryInventoryAsync(_querySkuDetails, null, _listener);
	}

	public void queryInventoryAsync(boolean _querySkuDetails, final QueryInventoryFinishedListener2 _listener, final String _productID)
	{
		// Goes through the two-argument overload, which passes no extra SKUs, so SKU details are
		// never fetched on this path.
		queryInventoryAsync(_querySkuDetails, new QueryInventoryFinishedListener()
		{
			public void onQueryInventoryFinished(IabResult _result, Inventory _inventory)
			{
				_listener.onQueryInventoryFinished2(_result, _inventory, _productID);
			}
		});
	}

	public void queryInventoryAsync(final boolean _querySkuDetails, final List<String> _moreSkus, final QueryInventoryFinishedListener _listener)
	{
		_handler.post(new Runnable()
		{
			public void run()
			{
				Inventory _inventory = new Inventory();
				IabResult _result = null;
				try
				{
					// inapp is queried before subs. Any failure breaks out, and the listener gets
					// that result with whatever was collected so far.
					for (String _type : new String[] { "inapp", "subs" })
					{
						Bundle _owned = _service.getPurchases(3, _packageName, _type, null);
						_result = result(_owned.getInt("RESPONSE_CODE"), "Purchases query");
						if (_result.isFailure()) break;
						for (String _data : _owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
						{
							Purchase _purchase = new Purchase(_type, _data);
							// Keyed by SKU, so a later purchase of the same SKU replaces an
							// earlier one.
							_inventory.purchaseMap.put(_purchase.getSku(), _purchase);
						}
						// Details need both the flag and a SKU list; the same list goes to both
						// types, and all answers share skuMap.
						if (!_querySkuDetails || _moreSkus == null) continue;
						Bundle _query = new Bundle();
						_query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(_moreSkus));
						Bundle _details = _service.getSkuDetails(3, _packageName, _type, _query);
						_result = result(_details.getInt("RESPONSE_CODE"), "Details query");
						if (_result.isFailure()) break;
						for (String _data : _details.getStringArrayList("DETAILS_LIST"))
						{
							SkuDetails _sku = new SkuDetails(_data);
							_inventory.skuMap.put(_sku.optString("productId"), _sku);
						}
					}
				}
				catch (Exception e)
				{
					// An exception, including an unbound service or a missing list in the bundle,
					// still reaches the listener, as -1001.
					_result = result(-1001, e.toString());
				}
				_listener.onQueryInventoryFinished(_result, _inventory);
			}
		});
	}

	public void consumeAsync(final Purchase _purchase, final OnConsumeFinishedListener _listener)
	{
		_handler.post(new Runnable()
		{
			public void run()
			{
				IabResult _result;
				try
				{
					_result = result(_service.consumePurchase(3, _packageName, _purchase.getToken()), "Consume of " + _purchase.getSku());
				}
				catch (Exception e)
				{
					_result = result(-1001, e.toString());
				}
				_listener.onConsumeFinished(_purchase, _result);
			}
		});
	}

	public void launchPurchaseFlow(Activity _activity, String _sku, String _itemType, int _requestCode, OnIabPurchaseFinishedListener _listener, String _payload)
	{
		// Kept for handleActivityResult; a second launch before the first result arrives replaces
		// both.
		_purchaseType = _itemType;
		_purchaseListener = _listener;
		try
		{
			Bundle _buy = _service.getBuyIntent(3, _packageName, _sku, _itemType, _payload);
			IabResult _result = result(_buy.getInt("RESPONSE_CODE"), "Buy intent of " + _sku);
			// A failed buy intent is reported at once with a null purchase; otherwise the result
			// arrives later through handleActivityResult.
			if (_result.isFailure()) _listener.onIabPurchaseFinished(_result, null);
			else _activity.startIntentSenderForResult(((PendingIntent) _buy.getParcelable("BUY_INTENT")).getIntentSender(), _requestCode, new Intent(), 0, 0, 0);
		}
		catch (Exception e)
		{
			// Exceptions here report -1004 rather than -1001, for example a missing BUY_INTENT or
			// an unbound service.
			_listener.onIabPurchaseFinished(result(-1004, e.toString()), null);
		}
	}

	public void handleActivityResult(int _requestCode, int _resultCode, Intent _data)
	{
		// Any non-OK result becomes -1005; with RESULT_OK, a missing RESPONSE_CODE reads as 0,
		// which is success.
		int _response = _resultCode == Activity.RESULT_OK ? _data.getIntExtra("RESPONSE_CODE", 0) : -1005;
		Purchase _purchase = null;
		try
		{
			// Only a success builds a Purchase, typed by the stored _purchaseType; data that fails
			// to parse turns into -1002 with a null purchase.
			if (_response == 0) _purchase = new Purchase(_purchaseType, _data.getStringExtra("INAPP_PURCHASE_DATA"));
		}
		catch (Exception e)
		{
			_response = -1002;
		}
		// Needs launchPurchaseFlow to have run on this helper first, since that call supplies this
		// listener.
		_purchaseListener.onIabPurchaseFinished(result(_response, "Purchase"), _purchase);
	}

	public void dispose()
	{
		if (_connection != null) _context.unbindService(_connection);
		_connection = null;
		_service = null;
	}
}
