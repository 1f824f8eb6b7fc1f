/*
 * Stand-in for the Play Store's in-app billing service (API 3): only the calls IabHelper makes.
 * Unpaid, it refuses purchases; paid (tests only), a purchase is owned until consumed, and its
 * screen is a plain Intent carrying its own result.
 */
package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class IInAppBillingService {
	/** Set only by tests: the store takes payment. */
	public static boolean paid = false;

	static final IInAppBillingService s_store = new IInAppBillingService();
	final Map<String, String> mOwned = new LinkedHashMap<String, String>();
	int mLastToken = 0;

	/**
	 * Ignores the binder and returns one shared instance, unlike the real service, where
	 * asInterface wraps the given binder.
	 */
	public static IInAppBillingService asInterface(IBinder binder) {
		return s_store;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle owned = new Bundle();
		owned.putInt("RESPONSE_CODE", 0);
		owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwned.values()));
		return owned;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle buy = new Bundle();
		if (!paid) {
			buy.putInt("RESPONSE_CODE", 1);
			return buy;
		}
		Map<String, String> purchase = new HashMap<String, String>();
		purchase.put("productId", sku);
		purchase.put("developerPayload", developerPayload);
		purchase.put("purchaseToken", "token" + ++mLastToken);
		String json = new JSONObject(purchase).toString();
		// The purchase is owned as soon as its buy intent is requested, whereas the real store
		// records it only after payment completes.
		mOwned.put(purchase.get("purchaseToken"), json);
		buy.putInt("RESPONSE_CODE", 0);
		buy.putParcelable("BUY_INTENT", new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json));
		return buy;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? 0 : 8;
	}
}
