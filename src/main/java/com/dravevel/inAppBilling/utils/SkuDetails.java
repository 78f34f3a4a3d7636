/*
 * Parses SKU details into a JSONObject itself; toJsonObj returns this same object, not a copy.
 */
package com.dravevel.inAppBilling.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails extends JSONObject
{
	SkuDetails(String _jsonSkuDetails) throws JSONException
	{
		super(_jsonSkuDetails);
	}

	public JSONObject toJsonObj()
	{
		return this;
	}
}
