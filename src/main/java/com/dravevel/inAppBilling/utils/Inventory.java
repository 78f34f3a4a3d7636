/*
 * Holds one inventory query's results, filled by IabHelper and keyed by SKU; unknown SKUs read as
 * null.
 */
package com.dravevel.inAppBilling.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
	final Map<String, SkuDetails>	skuMap = new LinkedHashMap<>();
	final Map<String, Purchase>		purchaseMap = new LinkedHashMap<>();

	public SkuDetails getSkuDetails(String _sku)
	{
		return skuMap.get(_sku);
	}

	public Purchase getPurchase(String _sku)
	{
		return purchaseMap.get(_sku);
	}

	public List<Purchase> getAllPurchases()
	{
		// A copy in query order, inapp before subs.
		return new ArrayList<>(purchaseMap.values());
	}
}
