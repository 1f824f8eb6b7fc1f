/*
 * Parses one purchase record from the store's JSON, keeping the sku, token and payload, plus the
 * raw text for toString.
 */
package com.fenberio.candyblast.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	String mSku;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		// A missing payload gives a default instead of throwing, while a missing productId or
		// purchaseToken throws JSONException, which IabHelper turns into an error result.
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.getString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
