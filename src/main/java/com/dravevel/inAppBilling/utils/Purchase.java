/*
 * Wraps a purchase's JSON, adding a boolean "type" that is true only for inapp, so getOriginalJson
 * returns the altered text rather than Play's.
 */
package com.dravevel.inAppBilling.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	private JSONObject		_json;

	Purchase(String _itemType, String _jsonPurchaseInfo) throws JSONException
	{
		_json = new JSONObject(_jsonPurchaseInfo).put("type", "inapp".equals(_itemType));
	}

	public String getSku()
	{
		return _json.optString("productId");
	}

	public String getToken()
	{
		return _json.optString("purchaseToken");
	}

	public String getOriginalJson()
	{
		return _json.toString();
	}
}
