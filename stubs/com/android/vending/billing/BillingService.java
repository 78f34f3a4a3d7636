// Stand-in for Google Play's billing service; every buy answers unpaid.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingService extends IInAppBillingService.Stub
{
	public Map<String, String>		products = new LinkedHashMap<>();
	public Map<String, String>		owned = new LinkedHashMap<>();

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// Supports every type, unlike Google Play, which can refuse.
		return 0;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> _details = new ArrayList<>();
		for (String _id : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (type.equals(products.get(_id))) _details.add("{\"productId\":\"" + _id + "\",\"type\":\"" + type + "\"}");
		}
		return answer(0, "DETAILS_LIST", _details);
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		// Never returns a buy intent; every buy fails with response 1 unless overridden.
		return answer(1, "BUY_INTENT", null);
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> _data = new ArrayList<>();
		for (Map.Entry<String, String> _item : owned.entrySet())
		{
			if (type.equals(products.get(_item.getValue()))) _data.add("{\"productId\":\"" + _item.getValue() + "\",\"purchaseToken\":\"" + _item.getKey() + "\"}");
		}
		return answer(0, "INAPP_PURCHASE_DATA_LIST", _data);
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}

	private static Bundle answer(int _response, String _key, ArrayList<String> _list)
	{
		Bundle _bundle = new Bundle();
		_bundle.putInt("RESPONSE_CODE", _response);
		_bundle.putStringArrayList(_key, _list);
		return _bundle;
	}
}
