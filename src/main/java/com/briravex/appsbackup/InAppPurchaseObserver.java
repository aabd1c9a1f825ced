/*
 * Tracks whether the pro item has been bought through the in-app billing helper, and broadcasts
 * both billing availability and pro state to the rest of the app. The constructor opens a helper
 * connection. When setup succeeds, the observer either launches a pending purchase or queries the
 * inventory. After the query (if no purchase is pending), or after a purchase finishes, it
 * disposes the helper again. The last result is cached with a time stamp, and a later hasPayedFor
 * call reconnects once that result is stale. Purchase results must be passed back through
 * onActivityResult with the fixed request code so the helper can finish the flow.
 */
package com.briravex.appsbackup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.utilities.IabHelper;
import com.android.vending.billing.utilities.IabResult;
import com.android.vending.billing.utilities.Inventory;
import com.android.vending.billing.utilities.Purchase;
import com.briravex.utilities.LogUtilities;

public class InAppPurchaseObserver {
	/**
	 * Extra key for the pro-state broadcast. It is the same string as BILLING_AVAILABILITY, so
	 * receivers tell the two broadcasts apart by action.
	 */
	public static final String PRO_VERSION_INSTALLED = "state";
	public static final String ACTION_PRO_VERSION_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".PRO_VERSION_STATE_CHANGED";
	
	public static final String BILLING_AVAILABILITY = "state";
	public static final String ACTION_BILLING_AVAILABILITY_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".BILLING_AVAILABILITY_STATE_CHANGED";
	
	public static final String PRO_PACKAGE_SUFFIX = ".pro";
	// The request code must be >= 0 or onActivityResult will never be called.
	public static final int LAUNCH_PURCHASE_ACTIVITY_REQUEST_CODE = 10001;
	private static final String TAG = "Billing";
	
	// How long (in milliseconds) a verification result is trusted before checking again
	private static final long HAS_PAYED_FOR_CACHE_TIME_IF_OK = 12 * 60 * 60 * 1000;
	/**
	 * Shorter window used while the item is not owned, so a locked state is rechecked after one
	 * hour (3,600,000 ms) instead of twelve hours (43,200,000 ms).
	 */
	private static final long HAS_PAYED_FOR_CACHE_TIME_IF_KO = 1 * 60 * 60 * 1000;
	
	private final String iProPackageName;
	private final Context iContext;
	private boolean iBillingSupported;
	/**
	 * Zero until the first successful query or purchase, so the first staleness check in
	 * hasPayedFor always finds the result expired.
	 */
	private long iHasPayedForCheckTime = 0;
	private boolean iHasPayedFor = false;
	private final InAppPurchaseEventsReceiver iInAppPurchaseEventsReceiver;
	private IabHelper iHelper;
	private Activity iActivity = null;
	/**
	 * Set while a purchase is requested. It keeps the helper alive after the inventory query and
	 * makes onConnected launch the purchase flow instead of querying.
	 */
	private boolean iBuyStarted = false;
	/**
	 * True only between a successful setup and the next disconnect. buyProVersion uses it to tell
	 * a finished setup from one still in progress.
	 */
	private boolean iConnected = false;
	
	/**
	 * Single listener handed to the helper for setup, inventory and purchase callbacks. It writes
	 * the observer's cached state and then hands control back to the synchronized methods.
	 */
	private class InAppPurchaseEventsReceiver
		 implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
        @Override
    	public void onIabSetupFinished(IabResult result) {
    		iBillingSupported = result.isSuccess();
    		LogUtilities.show(this, String.format("%s: %s", TAG, iBillingSupported?"Supported":("Not supported by device: "+result.toString())));
    		notifyBillingAvailabilityStateChanged();
    		// The helper may already have been cleared by disconnect before setup reports back, so
    		// the continuation is skipped in that case.
    		if (iBillingSupported && (iHelper != null)) onConnected();
        }

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			LogUtilities.show(this, String.format("%s: Query inventory finished %s errors", TAG, result.isSuccess()?"without":"with"));
            if (result.isSuccess()) {
            	iHasPayedForCheckTime = System.currentTimeMillis();
            	// The item identifier is the app package plus ".pro", e.g.
            	// "com.briravex.appsbackup" gives "com.briravex.appsbackup.pro".
            	iHasPayedFor = inventory.hasPurchase(iProPackageName);
				LogUtilities.show(this, String.format("%s: PRO features state: %s", TAG, iHasPayedFor?"Unlocked":"Locked"));
				notifyProVersionAvailabilityStateChanged();
            }
            // Runs on failure too, so a failed query still releases the helper unless a purchase
            // is waiting.
            onQueryInventoryLoaded();
		}

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			LogUtilities.show(this,
	           	  	String.format(
	           	  			"%s: Purchase finished: %s, purchase: %s",
	           	  			TAG,
	           	  			(result!=null)?result.toString():"-",
	           	  			(purchase!=null)?purchase.toString():"-"));
			if (result.isSuccess()) {
				iHasPayedForCheckTime = System.currentTimeMillis();
	        	// A successful purchase marks the app as owned only if the bought item is the pro
	        	// identifier.
	        	iHasPayedFor = purchase.getSku().equals(iProPackageName);
	        	if (iHasPayedFor) LogUtilities.show(this, String.format("%s: PRO package %s been buyed", TAG,iHasPayedFor?"has":"hasn't"));
	        	notifyProVersionAvailabilityStateChanged();
			}
			onPurchaseFinished();
		}
	}
	
	InAppPurchaseObserver(Context context) {
		iContext = context;
		iInAppPurchaseEventsReceiver = new InAppPurchaseEventsReceiver();
		iProPackageName = iContext.getPackageName() + PRO_PACKAGE_SUFFIX;
		connect();
	}
	
	/**
	 * Does nothing while a helper exists. The setup outcome arrives later in onIabSetupFinished,
	 * and a throw during creation or setup disposes whatever was built.
	 */
	private synchronized void connect() {
		if (iHelper == null) {
			try {
				iHelper =  new IabHelper(iContext, "YOUR_BASE64_ENCODED_PUBLIC_KEY")
						.enableDebugLogging(true);
				iHelper.startSetup(iInAppPurchaseEventsReceiver);
			} catch (Exception e) {
				LogUtilities.show(this, e);
				disconnect();
			}
		}
	}
	
	private synchronized void disconnect() {
		// Dispose errors are only logged. The finally block clears the reference so the next
		// connect builds a fresh helper.
		try { if (iHelper != null) iHelper.dispose(); } catch (Exception e) { LogUtilities.show(this, e); }
		finally { iHelper = null; iConnected = false; }
	}
	
	/**
	 * Marks the connection live, then either starts the requested purchase (a purchase is pending
	 * and an activity is still set) or refreshes ownership from the inventory.
	 */
	private synchronized void onConnected() {
		try {
        	iConnected = true; 
			if (iBuyStarted && (iActivity != null))
				buyProVersion();
			else iHelper.queryInventoryAsync(iInAppPurchaseEventsReceiver);
		} catch (Exception e) { LogUtilities.show(this, e); }
	}
	
	/**
	 * Keeps the connection open when a purchase was requested during the query, because the
	 * purchase flow still needs the helper.
	 */
	private synchronized void onQueryInventoryLoaded() {
		if (! iBuyStarted) disconnect();
	}
	
	private synchronized void onPurchaseFinished() {
		iBuyStarted = false;
		disconnect();
	}
	
	/**
	 * Stores the verification time in preferences only when the item is owned, then broadcasts the
	 * current state either way.
	 */
	private void notifyProVersionAvailabilityStateChanged() {
		if (iHasPayedFor) {
			ApplicationPreferences.putLong(iContext, "last-license-verification-time", System.currentTimeMillis());
		}
		iContext.sendBroadcast(new Intent(ACTION_PRO_VERSION_STATE_CHANGED).putExtra(PRO_VERSION_INSTALLED, iHasPayedFor));
    }
	
	private void notifyBillingAvailabilityStateChanged() {
		iContext.sendBroadcast(new Intent(ACTION_BILLING_AVAILABILITY_STATE_CHANGED).putExtra(BILLING_AVAILABILITY, iBillingSupported));
    }
	
	/**
	 * Assumes a connected helper and a non-null activity. The result comes back through the
	 * activity and onActivityResult.
	 */
	private synchronized void buyProVersion() {
		LogUtilities.show(this, String.format("%s: Launching purchase flow activity", TAG));
        iHelper.launchPurchaseFlow(iActivity, iProPackageName, LAUNCH_PURCHASE_ACTIVITY_REQUEST_CODE, iInAppPurchaseEventsReceiver, null);
	}
	
	/**
	 * Returns false if billing was not reported as supported or an exception was thrown. With no
	 * helper, it connects and onConnected later launches the flow. With a connected helper, it
	 * launches now. If setup is still running, it only records the request, and onConnected picks
	 * it up.
	 */
	public synchronized boolean buyProVersion(Activity activity) {
		if (iBillingSupported) {
			try {
				iActivity = activity;
				iBuyStarted = true;
				if (iHelper == null) connect();
				else if (iConnected) buyProVersion();
				return true;
			} catch (Exception e) { LogUtilities.show(this, e); iBuyStarted = false; return false; }
		} else return false;
	}
	
	/**
	 * Returns true only for the purchase request code while a helper exists and that helper
	 * reports it handled the result.
	 */
	public synchronized boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == LAUNCH_PURCHASE_ACTIVITY_REQUEST_CODE) {
			iBuyStarted = false;
			if (iHelper != null) return iHelper.handleActivityResult(requestCode, resultCode, data);
			else return false;
		} else return false;
	}
	
	/**
	 * Drops the activity so a later onConnected queries the inventory instead of launching the
	 * flow. The requested flag is left as it is.
	 */
	public synchronized void cancelBuyProVersion() {
		iActivity = null;
	}
	
	public boolean isBillingSupported() {
		return iBillingSupported;
	}
	
	/**
	 * Removes only the stored verification time; the in-memory cache and its time stamp are
	 * unchanged.
	 */
	public void clearCache() {
		ApplicationPreferences.removeKey(iContext, "last-license-verification-time");
	}
	
	/**
	 * Returns the cached value right away and, if it is stale, starts a background refresh whose
	 * result arrives by broadcast. For example, with the item owned and last checked at time T,
	 * calls after T + 43,200,000 ms trigger connect.
	 */
	public boolean hasPayedFor() {
        long freshness = iHasPayedFor ? HAS_PAYED_FOR_CACHE_TIME_IF_OK : HAS_PAYED_FOR_CACHE_TIME_IF_KO;
		if (iHasPayedForCheckTime + freshness < System.currentTimeMillis()) {
			connect();
        }
        return iHasPayedFor;
	}
}
