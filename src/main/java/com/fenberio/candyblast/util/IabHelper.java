/*
 * startSetup binds the billing service and, once it connects, reports whether billing is
 * supported. Every other call uses mService directly, so it must wait for that callback, and
 * dispose undoes the binding. Despite the Async names, queryInventoryAsync, launchPurchaseFlow and
 * consumeAsync call the service and their listeners on the calling thread before returning. A
 * purchase takes two steps: launchPurchaseFlow remembers the request code and listener, then the
 * activity's result must be passed to handleActivityResult, which parses the returned JSON into a
 * Purchase.
 */
package com.fenberio.candyblast.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service (API version 3) and turns its answers into
 * IabResult, Inventory and Purchase objects for the listeners.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	static final String TAG = "IabHelper";
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	boolean mDebugLog = false;
	Context mContext;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	// the purchase check is the developer payload (see AppActivity), so the key is not used here
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.asInterface(service);
				// API version 3 is asked for, and the answer code goes to the listener unchanged,
				// so any nonzero code makes isFailure true.
				int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				logDebug("Billing supported: " + response);
				listener.onIabSetupFinished(new IabResult(response, "Setup"));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false no connection callback will come, so the failure is
		// reported here instead; on success the listener is called later from onServiceConnected.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void dispose() {
		// Guarded so that dispose called before startSetup, or called twice, skips unbinding.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		// A null continuation token asks for the list from its start; only the one returned list
		// is read.
		Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt(RESPONSE_CODE);
		ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		try {
			// The response check sits in the loop condition, so on a nonzero code a possibly null
			// list is never touched and an empty inventory goes out with that code; one unparsable
			// entry turns the result into 6 while keeping the entries parsed before it.
			for (int i = 0; response == BILLING_RESPONSE_RESULT_OK && i < dataList.size(); i++) {
				inv.addPurchase(new Purchase(dataList.get(i)));
			}
		} catch (JSONException e) {
			response = BILLING_RESPONSE_RESULT_ERROR;
		}
		listener.onQueryInventoryFinished(new IabResult(response, "Inventory refresh"), inv);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
		int response = buyIntentBundle.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
			return;
		}
		// Stored only after the store accepted the request, so handleActivityResult matches only
		// this latest launch; a refused buy calls the listener at once with a null Purchase.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		act.startActivityForResult(buyIntentBundle.getParcelable("BUY_INTENT"), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are left for the caller to handle.
		if (requestCode != mRequestCode) return false;

		// A cancelled screen gives 1 and a missing Intent gives 6; otherwise the Intent's
		// RESPONSE_CODE is used, or 6 if it has none. For example, RESULT_OK with RESPONSE_CODE 0
		// leads on to parsing INAPP_PURCHASE_DATA.
		int response = resultCode != Activity.RESULT_OK ? BILLING_RESPONSE_RESULT_USER_CANCELED
				: data == null ? BILLING_RESPONSE_RESULT_ERROR
				: data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
		Purchase purchase = null;
		try {
			if (response == BILLING_RESPONSE_RESULT_OK) {
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
			}
		} catch (JSONException e) {
			response = BILLING_RESPONSE_RESULT_ERROR;
		}
		// The message depends only on whether a Purchase was parsed, while the code carries the
		// reason.
		mPurchaseListener.onIabPurchaseFinished(new IabResult(response,
				purchase != null ? "Success" : "Problem purchasing item."), purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		// The store's code goes to the listener as is, together with the same Purchase object.
		int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
		listener.onConsumeFinished(purchase, new IabResult(response, "Consuming sku " + purchase.getSku()));
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}
}
