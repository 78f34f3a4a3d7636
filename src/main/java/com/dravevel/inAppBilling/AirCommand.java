/*
 * Routes string commands from the ActionScript side of an AIR extension to in-app billing through
 * one static IabHelper. call() reads the command name from the first argument. init must succeed
 * before any other billing command: toInit sets up the helper, checks for the store app and for
 * subscription support, then queries details for the product ids. doPayment starts the MyPurchase
 * activity and records the product and billing type; getPurchaseInfo, called statically
 * afterwards, looks the purchase up and either reports it or, for billing type 1, chains into
 * consumption. Every result goes back as an asynchronous status event on MyExtension.AS3_CONTEXT.
 */
package com.dravevel.inAppBilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravevel.inAppBilling.utils.IabHelper;
import com.dravevel.inAppBilling.utils.IabResult;
import com.dravevel.inAppBilling.utils.Inventory;
import com.dravevel.inAppBilling.utils.MyPurchase;
import com.dravevel.inAppBilling.utils.Purchase;
import com.dravevel.inAppBilling.utils.SkuDetails;
import com.myflashlab.Conversions;

import java.util.ArrayList;
import java.util.List;

import nativeTestInAppBilling.ExConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirCommand implements FREFunction
{
	private Activity		_flashActivity;
	
	/**
	 * Set on every call() so that static getPurchaseInfo can reach the instance listeners; it
	 * stays null until call() has run once.
	 */
	private	static AirCommand		_thisReference;
	
	/**
	 * Static, so it outlives any single AirCommand and billing() can expose it. It is assigned
	 * only after setup succeeds and both checks pass, and toDispose resets it to null.
	 */
	private	static IabHelper		_billing;
	private ArrayList<String>		_productIDs;
	private String					_currProductID;
	/**
	 * Purchase JSON kept between getPurchaseInfo and the consume listeners. While it is non-null,
	 * consume results are reported as purchase events instead of consume events.
	 */
	private JSONObject				_currProductInfo;
	/**
	 * Billing type from the last doPayment: 0 and 1 send TYPE true, 2 sends false, and 1 also
	 * triggers consumption right after the purchase.
	 */
	private int						_currBillingType;
	public	static Activity			PURCHASE_ACTIVITY;
	private	Intent					_purchaseIntent;

	/**
	 * isDialogCalled is set when the demo dialog is shown, and isDialogClicked is set when its OK
	 * button is pressed; together they gate doPayment.
	 */
	private boolean isDialogCalled = false;
	private boolean isDialogClicked = false;
	
	/**
	 * define your actionscript commands here
	 */
	private enum commands{	
		/**
		 * Constant names must match the first call() argument exactly, because valueOf throws
		 * IllegalArgumentException for any other string.
		 */
		isTestVersion,
		init,
		dispose,
		getPurchases,
		doPayment,
		consume
	}

	/**
	 * Handles actionscript ExtensionContext.call() calls
	 * @param _ctx the context of the corresponding AIR <em>Extension</em> context 
	 * @param _args array of input parameters compatible with FREObject
	 */
	public FREObject call(FREContext _ctx, FREObject[] _args) 
	{
		// Refreshed on each call, so getPurchaseInfo always uses the instance that ran most
		// recently.
		_thisReference = this;

		FREObject 	_output 	= null;
		// _args[0] is always the command name; the meaning of the later arguments depends on the
		// command.
		String 		_command	= Conversions.AirToJava_String(_args[0]);

        _flashActivity = _ctx.getActivity();
		
		// Created once and reused for every payment; doPayment replaces its extras each time.
		if(_purchaseIntent == null)
		{
			_purchaseIntent 							= new Intent(_flashActivity.getApplicationContext(), MyPurchase.class);
		}

			// There is no default branch, and only doPayment sets _output, so every other command
			// returns null.
			switch (commands.valueOf(_command))
			{
			case isTestVersion:
				
				showTestVersionDialog();
				
				break;
			case init:
				
				
				ExConsts.IGNORE_SECURITY 						= Conversions.AirToJava_Boolean(_args[3]);
				ExConsts.DEBUGGING 								= Conversions.AirToJava_Boolean(_args[3]);
				// For init, _args[1] is the license key passed to IabHelper, _args[2] the product
				// ids and _args[3] a boolean flag.
				_productIDs 									= Conversions.AirToJava_Array_Type_String(_args[2]);
							      
				toInit(_flashActivity, Conversions.AirToJava_String(_args[1]));
				
				break;
			case dispose:
			
				toDispose();
	
				break;
			case getPurchases:
				
				// Needs a successful init; while _billing is null this throws
				// NullPointerException.
				_billing.queryInventoryAsync(true, toGetPurchases);
				
				break;
			case doPayment:
				
				// Once the demo dialog has been shown, payment is refused with false until OK is
				// pressed.
				if(isDialogCalled  && !isDialogClicked){
					_output = Conversions.JavaToAir_Boolean(false);
				}else{
					// Clears the extras of the previous payment so that stale keys do not carry
					// over.
					_purchaseIntent.replaceExtras((Bundle)null);
					int billingType = Conversions.AirToJava_Integer(_args[1]);
					// A type outside 0 to 2, for example 3, adds no TYPE or REQUEST_CODE extras,
					// yet the activity is still started.
					switch ( billingType )
					{
						case 0:
						case 1:
		
							_purchaseIntent.putExtra("TYPE", true);
							_purchaseIntent.putExtra("REQUEST_CODE", 10001);
							break;
								
						case 2:
		
							_purchaseIntent.putExtra("TYPE", false);
							_purchaseIntent.putExtra("REQUEST_CODE", 10002);
							break;
					}
		
					// _args[2] is the product id and _args[3] the developer payload.
					_purchaseIntent.putExtra("SKU",Conversions.AirToJava_String(_args[2]) );
		
					_purchaseIntent.putExtra("PAYLOAD", Conversions.AirToJava_String(_args[3]) );
		
					_currProductID = Conversions.AirToJava_String(_args[2]);
					_currBillingType = billingType;
					
					_flashActivity.startActivity(_purchaseIntent);
					
					// True only means the activity was started; the purchase outcome arrives later
					// as events.
					_output = Conversions.JavaToAir_Boolean( true );
				}
				break;
				
			case consume:
				
				// Consumes the product id in _args[1]. With no purchase pending, _currProductInfo
				// is null, so the results come back as onConsumeSuccess or onConsumeFailed.
				_billing.queryInventoryAsync(true, toGetPurchasesThenConsumeOne, Conversions.AirToJava_String(_args[1]));
				break;
			}
		
		return _output;
	}
	
	/**
	 * get the purchase info so you can consume the item
	 * and then it will return the purchaseInfo via a callback
	 */
	public static void getPurchaseInfo( String _productID )
	{
		// and will continue the consume process in this callback
		_billing.queryInventoryAsync(true, _thisReference.toGetPurchasesInfo, _productID);
	}

	private void toInit(Activity _activity, String _key)
	{
		// A repeated init is ignored while a helper is already stored.
		if(_billing == null)
		{
			if (ExConsts.DEBUGGING) Log.i("IN_APP_BILLING", "toInit - Started");
			
			// Kept in a local until every check passes, so _billing stays null on each failure
			// path.
			final IabHelper _tfBilling = new IabHelper(_activity, _key);
			_tfBilling.enableDebugLogging(ExConsts.DEBUGGING, "IN_APP_BILLING");
			
			_tfBilling.startSetup(new IabHelper.OnIabSetupFinishedListener() 
			{
				public void onIabSetupFinished(IabResult result) 
				{
					if (ExConsts.DEBUGGING) Log.i("IN_APP_BILLING", "toInit - onIabSetupFinished");

					if (result.isSuccess())
					{
						if (ExConsts.DEBUGGING) Log.i("IN_APP_BILLING", "toInit - onIabSetupFinished - isSuccess");

						boolean _isAvailable = isGooglePlayAvailable();
						
						if( _isAvailable )
						{
							if (ExConsts.DEBUGGING) Log.i("IN_APP_BILLING", "toInit - onIabSetupFinished - isSuccess - isGooglePlayAvailable");
							
							// Must be assigned before isSubscriptionsSupported, which reads
							// _billing.
							_billing = _tfBilling;
							_billing.enableDebugLogging(ExConsts.DEBUGGING, "IN_APP_BILLING");
							
							if (isSubscriptionsSupported())
							{
								if (ExConsts.DEBUGGING) Log.i("IN_APP_BILLING", "toInit - onIabSetupFinished - isSuccess - isGooglePlayAvailable - isSubscriptionsSupported");

								_billing.queryInventoryAsync(true, _productIDs, mGotInventoryListenerForProductDetails);
							}
							else
							{
								if (ExConsts.DEBUGGING) Log.i("IN_APP_BILLING", "toInit - onIabSetupFinished - isSuccess - isGooglePlayAvailable - !isSubscriptionsSupported");

								MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onInitFail", "User is not eligible for subscriptions or maybe she's not logged into the device with her gmail account!");
								toDispose();
							}
						}
						else
						{
							if (ExConsts.DEBUGGING) Log.i("IN_APP_BILLING", "toInit - onIabSetupFinished - isSuccess - !isGooglePlayAvailable");

							MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onInitFail", "Google Play App is not found!");
							toDispose();
						}
					}
					else
					{
						if (ExConsts.DEBUGGING) Log.i("IN_APP_BILLING", "toInit - onIabSetupFinished - !isSuccess");

						MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onInitFail", result.getMessage());
						toDispose();
					}
				}
			});
		}
	}


	/**
	 * Builds the init result from the details of the requested ids and skips ids the inventory
	 * does not know. For example, ids [a, b] with only a known produce a one-element array and
	 * onInitSuccess; with neither known it sends onInitFail.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListenerForProductDetails = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			// Is it a failure?
			if (result.isFailure())
			{
				MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onInitFail", result.getMessage());
			}
			else
			{
				SkuDetails _sku;
				JSONArray _detailsArr = new JSONArray();

				for(int i = 0; i < _productIDs.size(); i++)
				{
					_sku = inventory.getSkuDetails(_productIDs.get(i));

					if(ExConsts.DEBUGGING) Log.i("IN_APP_BILLING", "----------------------------");

					if( _sku != null )
					{
						_detailsArr.put(_sku.toJsonObj());
						if(ExConsts.DEBUGGING) Log.i("IN_APP_BILLING", _sku.toString());
					}
					else
					{
						if(ExConsts.DEBUGGING) Log.i("IN_APP_BILLING", "BAD PRODUCT ID!");
					}
				}

				if(ExConsts.DEBUGGING) Log.i("IN_APP_BILLING", "----------------------------");

				if( _detailsArr.length() < 1 )
				{
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onInitFail", "No product match found on server!");
				}
				else
				{
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onInitSuccess", _detailsArr.toString());
				}
			}
		}
	};

	/**
	 * Turns each purchase's boolean "type" into billingType 0 when true and 2 when false, so type
	 * 1 never appears here. A purchase whose JSON cannot be parsed or lacks "type" is left out
	 * through the catch.
	 */
	IabHelper.QueryInventoryFinishedListener toGetPurchases = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			// Is it a failure?
			if (result.isFailure())
			{
				MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onPurchaseQueryFailed", result.getMessage());
			}
			else
			{
				List<Purchase> _allPurchases = inventory.getAllPurchases();
				JSONArray _purchaseArr = new JSONArray();

				for(int i = 0; i < _allPurchases.size(); i++)
				{
					Purchase _currPurchase = _allPurchases.get(i);

					try
					{
						JSONObject _json = new JSONObject(_currPurchase.getOriginalJson());

						if ( _json.getBoolean("type") )
						{
							_json.put("billingType", 0);
						}
						else
						{
							_json.put("billingType", 2);
						}

						_purchaseArr.put( _json );
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}

				MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onPurchaseQuerySuccess", _purchaseArr.toString());
			}
		}
	};


	/**
	 * Follows a purchase. It tags the purchase JSON with _currBillingType, then either reports it
	 * at once or hands off to consumption.
	 */
	IabHelper.QueryInventoryFinishedListener2 toGetPurchasesInfo = new IabHelper.QueryInventoryFinishedListener2() {
		public void onQueryInventoryFinished2(IabResult result, Inventory inventory, String _productID) {

			// Is it a failure?
			if (result.isFailure())
			{
				MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onRareErrorOccured", result.getMessage());
			}
			else
			{
				Purchase _currPurchase = inventory.getPurchase(_productID);

				if( _currPurchase != null )
				{
					try
					{
						_currProductInfo = new JSONObject(_currPurchase.getOriginalJson());
						_currProductInfo.put("billingType", _currBillingType);

						// consumable items are consumed right after the purchase
						if( _currBillingType == 1 )
						{
							// _currProductInfo stays set, so the consume listeners report
							// onPurchaseSuccess, or onPurchaseSuccessPartially if consumption
							// fails.
							_billing.queryInventoryAsync(true, toGetPurchasesThenConsumeOne, _productID);
						}
						else
						{
							MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onPurchaseSuccess", _currProductInfo.toString());
							_currProductInfo = null;
							_currProductID = null;
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onRareErrorOccured", "purchaseNotFound");
				}
			}
		}
	};


	/**
	 * Shared by the consume command and the post-purchase path; _currProductInfo tells the two
	 * apart when reporting a failure.
	 */
	IabHelper.QueryInventoryFinishedListener2 toGetPurchasesThenConsumeOne = new IabHelper.QueryInventoryFinishedListener2() {
		public void onQueryInventoryFinished2(IabResult result, Inventory inventory, String _productID) {

			// Is it a failure?
			if (result.isFailure())
			{
				if( _currProductInfo == null )
				{
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onConsumeFailed", result.getMessage());
				}
				else
				{
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onPurchaseSuccessPartially", _currProductInfo.toString());
					_currProductInfo = null;
					_currProductID = null;
				}
			}
			else
			{
				Purchase _currPurchase = inventory.getPurchase(_productID);

				if( _currPurchase != null )
				{
					_billing.consumeAsync(_currPurchase, onConsumeFinished);
				}
				else
				{
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onRareErrorOccured", "purchaseNotFound");
				}
			}
		}
	};

	/**
	 * Completes consumption. Each purchase-path branch clears the pending product state, so a
	 * later plain consume reports consume events.
	 */
	IabHelper.OnConsumeFinishedListener onConsumeFinished = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			if (result.isSuccess())
			{
				if( _currProductInfo == null )
				{
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onConsumeSuccess", "");
				}
				else
				{
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onPurchaseSuccess", _currProductInfo.toString());
					_currProductInfo = null;
					_currProductID = null;
				}
			}
			else
			{
				if( _currProductInfo == null )
				{
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onConsumeFailed", result.getMessage());
				}
				else
				{
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onPurchaseSuccessPartially", _currProductInfo.toString());
					_currProductInfo = null;
					_currProductID = null;
				}
			}
		}
	};
	
	/**
	 * Safe to call repeatedly, since it does nothing once _billing is null.
	 */
	private void toDispose()
	{
		if(_billing != null)
		{
			_billing.dispose();
			_billing = null;
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so pressing OK is the only way isDialogClicked becomes true.
	 */
	private void showTestVersionDialog(){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_flashActivity);
		dialogBuilder.setTitle("ANE DEMO VERSION");
		dialogBuilder.setMessage("You are using a demo version of this extension! www.extension-vendor.example");
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					isDialogClicked = true;
				}
			});
		AlertDialog myAlert = dialogBuilder.create();
		myAlert.show();
		isDialogCalled = true;
	}
	
	private boolean isGooglePlayAvailable()
	{
		boolean _isGooglePlayAvailable = false;
		
		// Scans every installed package for either store package name; GET_UNINSTALLED_PACKAGES
		// also lists packages removed with their data kept.
		List<PackageInfo> _installedPkgs = _flashActivity.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

		for (PackageInfo pi : _installedPkgs)
		{
			if (pi.packageName.equals("com.google.market") || pi.packageName.equals("com.android.vending"))
			{
				_isGooglePlayAvailable = true;
				break;
			}
		}
		
		return _isGooglePlayAvailable;
	}
	
	/**
	 * Reads the stored helper, so it is valid only after _billing has been assigned.
	 */
	private boolean isSubscriptionsSupported()
	{
		return _billing.subscriptionsSupported();
	}
	
	/**
	 * Returns null before init succeeds or after dispose.
	 */
	public static IabHelper billing()
	{
		return _billing;
	}
}
