/*
 * Constants the activity reads: the billing public key, a store rating link built from the
 * activity's package name, five gem SKUs and the fixed purchase payload.
 */
package com.fenberio.candyblast;

public class GameUtil {
	public static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	public static String rating_url = "market://details?id="+AppActivity.class.getPackage().getName();

	//IAP商品
	public static final String SKU_GEMS_1200 = "coins_1200";
	public static final String SKU_GEMS_200 = "coins_200";
	public static final String SKU_GEMS_2500 = "coins_2500";
	public static final String SKU_GEMS_420 = "coins_420";
	public static final String SKU_GEMS_5200 = "coins_5200";
	
	//购买的loadPayString
	public static final String PayLoad = "qxtimepay";
}
