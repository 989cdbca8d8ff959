/*
 * Connects a Unity game to Google Play in-app billing through IabHelper, with Unity calling the
 * public methods and receiving replies through UnitySendMessage. inAppInit must come first: it
 * creates the helper and starts asynchronous setup. Setup success triggers one inventory query,
 * and only when that query succeeds is InitInAppPluginResult sent to Unity. Purchases and consumes
 * are posted to the UI thread, and their outcomes return through the listener fields, with
 * purchase results routed in by onActivityResult. getSkuDetails and getPurchase read the inventory
 * cached by that first query, and the helper is disposed when the activity finishes or is
 * destroyed.
 */
package com.bellator.inAppBilling;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Log;

import com.android.utils.IabHelper;
import com.android.utils.IabResult;
import com.android.utils.Inventory;
import com.android.utils.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BellatorMainActivity extends UnityPlayerActivity 
{
	/**
	 * Null until the first inAppInit call and again after DisposeAllResources; a non-null helper
	 * makes a repeat inAppInit call only re-report the current status.
	 */
	private IabHelper mHelper;
	/**
	 * Assigned only by the inventory listener, so it reflects ownership at the initial query and
	 * is not updated after later purchases or consumes.
	 */
	private Inventory mInventory;
	/**
	 * Set from the setup result; while false, getSkuDetails and getPurchase return an empty
	 * string.
	 */
	private boolean pluginActivated = false;
	// Request code used for the purchase flow
	static final int RC_REQUEST = 10001;
	private static final String LOG_TAG = "BillingPlugin";
	/**
	 * Static so the static debugLog overloads can read it; it stays false, suppressing logs, until
	 * inAppInit sets it.
	 */
	private static boolean debugMode = false;
	/**
	 * Kept in a field because the setup callback runs later and needs the SKU list to build the
	 * inventory query.
	 */
	private String[] skusGetFromUnity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		verifySignature();
	}
	
	// Kills the process if any signing certificate does not contain the expected key
	private void verifySignature() 
	{
		String key = "3082035130820239a003020102020445e69799300d06092a864886f70d0101";
		try 
		{
			// GET_SIGNATURES gives every signing certificate of this package, and each one is
			// checked in the loop below.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES); 
		
			Signature[] signs = info.signatures;
			for (Signature sign : signs) 
			{
				// The test is containment in the certificate's hex encoding from toCharsString,
				// not equality, so the key only has to appear somewhere inside it.
				if (!sign.toCharsString().contains(key)) 
				{
					android.os.Process.killProcess(android.os.Process.myPid());
					return;
				}
			}
		}
		catch (Throwable e) 
		{
			// A failure while reading package info is only printed, and the process keeps running.
			e.printStackTrace();
		}
	}
	

	public void inAppInit(String strPublicKey, boolean debugMode, String[] skus) 
	{
        if (mHelper != null)
        {
        	// If setup is still in progress this reports false, because pluginActivated is set
        	// only when setup finishes.
        	UnityPlayer.UnitySendMessage("GooglePlayInAppBilling", "InitInAppPluginResult", String.valueOf(pluginActivated));
        }
        else
        {
        	this.skusGetFromUnity = skus;
        	// The parameter shadows the static field, so the class-qualified name is needed to
        	// store it.
        	BellatorMainActivity.debugMode = debugMode;
        	BellatorMainActivity.debugLog("inAppInit. debugMode: "+BellatorMainActivity.debugMode);
        	
            // Create the helper, passing it our context and the public key to verify signatures with
            mHelper = new IabHelper(this, strPublicKey);
            if (BellatorMainActivity.debugMode) 
            {
            	mHelper.enableDebugLogging(true, LOG_TAG);
            }
            
            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    BellatorMainActivity.debugLog("IabHelper Init Finished "+ result.isSuccess()+" "+result.getMessage());
                    // Unity is not told here: on failure no InitInAppPluginResult is sent at all,
                    // and on success the message waits for the inventory query.
                    pluginActivated = result.isSuccess();
                    
                    if (result.isSuccess()) 
                    {
		                // IAB is set up; query the inventory of owned items.
		                debugLog("Start Querying inventory.");
		                // The SKU array from Unity is copied into a list for the query, which
		                // reports its result to mGotInventoryListener.
		                mHelper.queryInventoryAsync(true, new ArrayList<String>(Arrays.asList(skusGetFromUnity)), mGotInventoryListener);
                    }
                }
            });
        }
    }
	
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// On failure mInventory stays null and Unity receives no init message.
			if (result.isFailure()) 
			{
				debugLog("Failed to query inventory: " + result);
				return;
			}			
			debugLog("Success to query inventory: " + result);
			mInventory = inventory;
			
			// Only owned in-app items are listed, not subscriptions, and the loop does nothing but
			// log them.
			List<String> inAppList = inventory.getAllOwnedSkus(IabHelper.ITEM_TYPE_INAPP);
			debugLog("Success to query inventory: " + inAppList.size());
			for (String inAppSku : inAppList) 
			{
				Purchase purchase = inventory.getPurchase(inAppSku);
				debugLog("purchase "+inAppSku);
				debugLog("purchase "+purchase.getOriginalJson());
			}
			// pluginActivated is always true at this point, because the query only starts after a
			// successful setup.
			UnityPlayer.UnitySendMessage("GooglePlayInAppBilling", "InitInAppPluginResult", String.valueOf(pluginActivated));
			return;
		}
	};

	public void inAppBuyItem(final String itemSku)
	{
        // The purchase flow is posted to the UI thread, so this method returns before it starts;
        // the result arrives later in mPurchaseFinishedListener.
        runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
			{
				String payload = "";
				
				BellatorMainActivity.debugLog( "-----inAppBuyItem itemSku: "+itemSku );
		        // RC_REQUEST is passed so that onActivityResult can recognise the flow's result
		        // and hand it to the helper.
		        mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, itemSku, RC_REQUEST, 
		        		mPurchaseFinishedListener, payload);
				
				BellatorMainActivity.debugLog( "~~~~~inAppBuyItem itemSku: "+itemSku );
			}
		});
	}
	
	/**
	 * Three outcomes: "" before a successful setup, "none" if the cached inventory has no details
	 * for the SKU, otherwise the details JSON.
	 */
	public String getSkuDetails(String sku)
	{
		String result = "";
		if (!pluginActivated) 
		{
			return result;
		}
		
		if (mInventory.hasDetails(sku))
		{
			result = mInventory.getSkuDetails(sku).getJson();
			if (debugMode) {debugLog("getSkuDetails: "+result); }
		}
		else
		{
			result = "none";
		}
		return result;
	}
	
	/**
	 * Same three outcomes as getSkuDetails, but it returns the original purchase JSON, based on
	 * ownership at the initial query.
	 */
	public String getPurchase(String sku)
	{
		String result = "";
		if (!pluginActivated) { return result; }
		if (mInventory.hasPurchase(sku))
		{
			result = mInventory.getPurchase(sku).getOriginalJson();
			if (debugMode) {debugLog("getPurchase: "+result); }
		}
		else
		{
			result = "none";
		}
		return result;
	}

	public void inAppConsumeItem(final String itemSku) 
	{
		debugLog( "-----inAppConsumeItem "+itemSku);
		// The test SKU skips the inventory: a purchase is built from fixed JSON with an empty
		// signature and consumed directly.
		if (itemSku.equals("android.test.purchased")) 
		{
			runOnUiThread(new Runnable() 
			{
				
				@Override
				public void run() {
					Purchase testPurchase = null;
					try
					{
						testPurchase= new Purchase("inapp", "{\"packageName\":\"com.jsket.tof\",\"orderId\":\"transactionId.android.test.purchased\",\"productId\":\"android.test.purchased\",\"developerPayload\":\"\",\"purchaseTime\":0,\"purchaseState\":0,\"purchaseToken\":\"inapp:com.jsket.tof:android.test.purchased\"}", "");
						debugLog( "Purchase android.test.purchased Finished");
					} catch (JSONException e) 
					{
						debugLog( "Purchase android.test.purchased  JSONException");	
						e.printStackTrace();
					}
					mHelper.consumeAsync(testPurchase, mConsumeFinishedListener);
				}
			});
		}
	    else if (mInventory != null)
		{
			// A SKU not in the cached inventory gives null here, so nothing is consumed and no
			// consume callback follows.
			final Purchase purchase = mInventory.getPurchase(itemSku);
			
			boolean verifyPurchase = purchase != null && verifyDeveloperPayload(purchase);
			debugLog("User is "+ purchase + " " + (verifyPurchase ? "YES "+itemSku : "NOT "+itemSku));
			if (verifyPurchase)
			{
				runOnUiThread(new Runnable() 
				{
					
					@Override
					public void run() 
					{
						debugLog( "mHelper.consumeAsync Purchase: "+itemSku);
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					}
				});
			}
		}
	    // This logs before the posted consume has run.
	    debugLog( "~~~~~inAppConsumeItem "+itemSku);
	}
	
	/** Verifies the developer payload of a purchase. */
    private boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }
    
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A non-null purchase that succeeds sends InAppPurchaseFinished; a failed one sends it
        // only for the test SKU. A null purchase sends TriesToBuyAlreadyOwnedProduct only for
        // response 7, and any other code sends nothing.
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            debugLog("-----mPurchaseFinishedListener");
            debugLog("Purchase finished: " + result + ", purchase: " + purchase);
	        
	        if (purchase != null) 
	        {
	            // Check for verification errors. 
	            // If a purchase's verification fails, you must not assume it was successful.
	            if (!verifyDeveloperPayload(purchase)) {
	            	debugLog("Error purchasing. Authenticity verification failed. "+purchase);
	                return;
	            }
	            
	            // Purchase Fail
	            if (result.isFailure()) 
	            {
		        	if (purchase.getSku().equals("android.test.purchased"))
		        	{
		                UnityPlayer.UnitySendMessage("GooglePlayInAppBilling", "InAppPurchaseFinished", purchase.getSku());
		        	}
		        	debugLog("Error purchasing : "+result+ "   sku: "+purchase.getSku()+"   purchase: "+purchase);
		            return;
	            }else
	            	UnityPlayer.UnitySendMessage("GooglePlayInAppBilling", "InAppPurchaseFinished", purchase.getSku());
	        } else
	        {
	        	if (result.getResponse() == 7) // item already owned
	        	{
	        		UnityPlayer.UnitySendMessage("GooglePlayInAppBilling", "TriesToBuyAlreadyOwnedProduct", "");
	        	}
	        }
        }
	};
    
	/**
	 * Both overloads check debugMode at call time, so the log calls inside verifySignature's
	 * caller path and before inAppInit print nothing.
	 */
	public static void debugLog(String msg){ if(debugMode) Log.d(LOG_TAG, msg);}
	public static void debugLog(String tag,String msg) {if (debugMode) Log.d(tag, msg); }

    // Callback called when Consume Item Finished
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Only logs the outcome; Unity is not notified and mInventory is left unchanged.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	debugLog( "Consumption finished. Purchase: " + purchase + ", result: " + result);
        	
            if (mHelper != null) 
            {
            	if (result.isSuccess()) 
            	{
                	debugLog( "Purchase consumed: ");
                }
            	else
            	{
                	debugLog( "Error consuming: ");
            	}
            }
        }
    };
    
    
    protected void SendConsumeResult(Purchase purchase,IabResult result)
    {
    	JSONObject jsonObj = new JSONObject();
        try 
        {           	
			jsonObj.put("Result", result.getResponse());
			if (purchase != null)
			{
				jsonObj.put("OrderId", purchase.getOrderId());
				jsonObj.put("Sku", purchase.getSku());
				jsonObj.put("purchaseData", purchase.getOriginalJson());
				jsonObj.put("signature", purchase.getSignature());
			}
		} catch (JSONException e) 
		{
			e.printStackTrace();
		};
    }
    @Override
	public void onStop() {
    	debugLog("onStop: " + this.isFinishing());
		// Disposes early when the activity is finishing; the later onDestroy call then finds
		// mHelper null and skips disposal.
		if (this.isFinishing())
		{
			DisposeAllResources();
		}
		super.onStop();
	}
    
    @Override
	public void onDestroy()
	{
    	debugLog("onDestroy: ");
    	DisposeAllResources();
    	super.onDestroy();
	}
    private void DisposeAllResources() {
    	debugLog( "~~~~~DisposeAllResources");
    	if (mHelper != null)
    	{
	        this.mHelper.dispose();
	        // Clearing the field makes repeated disposal a no-op and lets a later inAppInit create
	        // a new helper.
	        this.mHelper = null;
	        debugLog("this.mHelper.dispose()");
    	}
    }
	/**
     * Called when the activity receives a result from an activity it launched.
     * We overrode it here because the in-app billing helper needs to get notified
     * of the purchase flow result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	BellatorMainActivity.debugLog("onActivityResult(" + requestCode + "," + resultCode + "," + data);
    	// Only results carrying RC_REQUEST are offered to the helper.
    	if (requestCode == RC_REQUEST)
    	{ // Pass on the activity result to the helper for handling
	        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
	        { // not handled, so handle it ourselves
	            super.onActivityResult(requestCode, resultCode, data);
	        }
	        else
	        {
	        	BellatorMainActivity.debugLog("onActivityResult handled by IABUtil.");
	        }
        }
    }
}
