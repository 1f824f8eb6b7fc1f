/*
 * Hosts the game's Cocos2d-x activity and links it to Google Play in-app billing, sharing, rating
 * and an exit prompt. onCreate stores the instance in a static field so that static methods can
 * reach it, then starts billing setup. When setup succeeds, the inventory is queried, and an owned
 * gem item whose payload matches is consumed. buyGems starts a purchase, whose result returns
 * through onActivityResult to the helper and then to the purchase listener, which consumes the
 * item. The consume listener grants gems through native code and hides the wait screen. onDestroy
 * disposes the helper and nulls it, and every callback checks for that null before going on.
 */
package com.fenberio.candyblast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fenberio.candyblast.util.IabHelper;
import com.fenberio.candyblast.util.IabResult;
import com.fenberio.candyblast.util.Inventory;
import com.fenberio.candyblast.util.Purchase;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

	/**
	 * Set in onCreate; the static share, rate and back methods dereference it, so they depend on
	 * onCreate having run.
	 */
	static AppActivity s_instance = null;
	String _mailBody;
	private IabHelper mHelper;
	/**
	 * Passed to launchPurchaseFlow; the same code comes back in onActivityResult, which hands it
	 * to the helper.
	 */
	static final int RC_REQUEST = 10001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		s_instance = this;

		// 初始化工具类
		initNativeUtil();
		// 设置IAP
		setUpBillHelp();
	}

	private void initNativeUtil() {
		NativeUtils.configure(this);
	}

	private void setUpBillHelp() {
		// Created before setup starts and stays non-null until onDestroy clears it.
		mHelper = new IabHelper(AppActivity.this, GameUtil.base64EncodedPublicKey);
		if (BuildConfig.DEBUG) {
			mHelper.enableDebugLogging(true);
		}

		// Setup is asynchronous; the inventory query only begins from this callback and only after
		// success.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result)
			{
				if (!result.isSuccess()) {
					complain("Problem setting up in-app billing");
					return;
				}

				// The activity may have been destroyed while setup ran; onDestroy nulls mHelper,
				// so null here means stop.
				if (mHelper == null) {
					return;
				}

				LogCatDebug("Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	/**
	 * Checks SKUs in the fixed order 200, 420, 1200, 2500, 5200 and consumes only the first owned
	 * one with a matching payload, then returns; for example, owning both 420 and 2500 consumes
	 * only 420 on this pass. The wait screen is cleared here only when nothing was consumed;
	 * otherwise the consume listener clears it.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener
	= new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory)
		{
			LogCatDebug("Query inventory finished.");

			if (mHelper == null) return;

			if (result.isFailure()) {
				complain("Failed to query inventory");
				return;
			}
			LogCatDebug("Query inventory was successful.");
			Purchase gasPurchase;
			gasPurchase = inventory.getPurchase(GameUtil.SKU_GEMS_200);
			if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
				LogCatDebug("We have gas. Consuming it.");
				mHelper.consumeAsync(inventory.getPurchase(GameUtil.SKU_GEMS_200), mConsumeFinishedListener);
				return;
			}
			gasPurchase = inventory.getPurchase(GameUtil.SKU_GEMS_420);
			if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
				mHelper.consumeAsync(inventory.getPurchase(GameUtil.SKU_GEMS_420), mConsumeFinishedListener);
				return;
			}
			gasPurchase = inventory.getPurchase(GameUtil.SKU_GEMS_1200);
			if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
				mHelper.consumeAsync(inventory.getPurchase(GameUtil.SKU_GEMS_1200), mConsumeFinishedListener);
				return;
			}
			gasPurchase = inventory.getPurchase(GameUtil.SKU_GEMS_2500);
			if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
				mHelper.consumeAsync(inventory.getPurchase(GameUtil.SKU_GEMS_2500), mConsumeFinishedListener);
				return;
			}
			gasPurchase = inventory.getPurchase(GameUtil.SKU_GEMS_5200);
			if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
				mHelper.consumeAsync(inventory.getPurchase(GameUtil.SKU_GEMS_5200), mConsumeFinishedListener);
				return;
			}
			setWaitScreen(false);
			LogCatDebug("Initial inventory query finished; enabling main UI.");
		}
	};

	/**
	 * On failure or a payload mismatch, this shows a notice and hides the wait screen. On success,
	 * only an SKU passing checkSKU is consumed, and that consume's listener hides the wait screen;
	 * an SKU failing the check leaves the wait screen as it was.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
	= new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			LogCatDebug("Purchase finished: " + result + ", purchase: "
					+ purchase);

			if (mHelper == null) return;

			if (result.isFailure()) {
				complain("Error purchasing," + result);
				setWaitScreen(false);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing,"
						+ "authenticity verification failed.");
				setWaitScreen(false);
				return;
			}

			LogCatDebug("Purchase successful.");
			// 如果skuname为金币，那么现在就可以消耗它并且保存金币信息
			if (checkSKU(purchase.getSku())) {
				// 消耗金币商品
				LogCatDebug("Purchase is gas. Starting gas consumption.");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};

	/**
	 * Compares against the fixed GameUtil.PayLoad, so buyGems callers must pass that same string
	 * for a purchase to be accepted and consumed.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		// 购买的负载必须与发起购买时传入的负载一致
		return payload.equals(GameUtil.PayLoad);
	}

	/**
	 * For coins_200 the test is a suffix match, so any SKU ending in that text passes; the other
	 * four require exact equality.
	 */
	private boolean checkSKU(String skuName) {
		if (skuName.endsWith(GameUtil.SKU_GEMS_200) ||
				skuName.equals(GameUtil.SKU_GEMS_420) ||
				skuName.equals(GameUtil.SKU_GEMS_1200) ||
				skuName.equals(GameUtil.SKU_GEMS_2500) ||
				skuName.equals(GameUtil.SKU_GEMS_5200)) {
			return true;
		} else {
			return false;
		}
	}

	// Callback for when a consumption is finished
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
	 new IabHelper.OnConsumeFinishedListener() {
	 // Maps the SKU to a gem count by exact equality; for example, coins_1200 calls
	 // jnigetGems(1200), and an SKU matching none grants nothing. Whether consumption succeeded or
	 // failed, the wait screen is hidden afterwards.
	 public void onConsumeFinished(Purchase purchase, IabResult result) {
	 LogCatDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);
	            
	 // if we were disposed of in the meantime, quit.
	 if (mHelper == null) return;
	            
	 if (result.isSuccess()) {
	 // successfully consumed, so we grant the matching amount of gems
	 LogCatDebug("Consumption successful. Provisioning.");
	 if (purchase.getSku().equals(GameUtil.SKU_GEMS_200)) {
	 JniNativeClass.jnigetGems(200);
	 }
	 else if (purchase.getSku().equals(GameUtil.SKU_GEMS_420)) {
	 	JniNativeClass.jnigetGems(420);
	 	}
	 else if (purchase.getSku().equals(GameUtil.SKU_GEMS_1200)) {
	 JniNativeClass.jnigetGems(1200);
	 }
	 else if (purchase.getSku().equals(GameUtil.SKU_GEMS_2500)) {
	 JniNativeClass.jnigetGems(2500);
	 }
	 else if (purchase.getSku().equals(GameUtil.SKU_GEMS_5200)) {
	 JniNativeClass.jnigetGems(5200);
	 }
	 }
	 else {
	 complain("Error while consuming," + result);
	 }
	 setWaitScreen(false);
	 LogCatDebug("End consumption flow.");
	 }
	 };
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disposing and nulling makes pending billing callbacks return early through their null
		// checks.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	/**
	 * Static, so no instance is needed; it only forwards the flag to native code.
	 */
	public static void setWaitScreen(boolean set) {
		JniNativeClass.waitScene(set);
	}

	void complain(String message) {
		alert("Notice", message);
	}

	/**
	 * Builds and shows the dialog directly on the calling thread, with one neutral button that
	 * just closes it.
	 */
	void alert(String title, String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setTitle(title);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		LogCatDebug("Showing alert dialog: " + message);
		bld.create().show();
	}

	private void LogCatDebug( String info ){
	}

	static final String TAG = "cocos2d-x debug info";
	
	/**
	 * Requires mHelper to exist, so it must be called between onCreate and onDestroy; payloadStr
	 * must equal GameUtil.PayLoad, or the purchase listener rejects the result.
	 */
	public void buyGems(String skuname, String payloadStr){
		mHelper.launchPurchaseFlow(this, skuname,
				RC_REQUEST, mPurchaseFinishedListener, payloadStr);
		
	}
	/**
	 * Returns the instance stored in onCreate, or null before that.
	 */
	public static Object getJavaActivity(){
		return s_instance;
	}
	
	
	/**
	 * The body is stored on the instance before posting, and the Runnable reads it on the UI
	 * thread. Subject and text both add the app name from resources, and the text ends with a
	 * store link built from this class's package name.
	 */
	public static void shareThisGame(String mailBody) {
		s_instance._mailBody = mailBody;
		s_instance.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				//set the subject of your email
				String subject = "Check out " + s_instance.getResources().getString(R.string.app_name) + " !";
				i.putExtra(Intent.EXTRA_SUBJECT, subject);
				//set the content of the email message
				String desc = s_instance._mailBody + " in " + s_instance.getResources().getString(R.string.app_name) + ". Play together with me! \nhttp://play.google.com/store/apps/details?id="+AppActivity.class.getPackage().getName();
				i.putExtra(Intent.EXTRA_TEXT, desc);
				//start the email app with the chooser

				s_instance.startActivity(Intent.createChooser(i, "Select email application."));
			} 
		});
	}
	/**
	 * The rating link comes from GameUtil and is opened with a plain view intent on the UI thread.
	 */
	public static void rateGame() {
		s_instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//to rate the game
				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse( GameUtil.rating_url ));
				s_instance.startActivity(it);
			}
		});
	}

	/**
	 * The positive button finishes the activity and then ends the process with System.exit(0); the
	 * negative button only dismisses.
	 */
	public static void backThisGame() {
		s_instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog dialog = new AlertDialog.Builder(s_instance)
				.setTitle(s_instance.getResources().getText(R.string.dialog_title))
				.setMessage(s_instance.getResources().getText(R.string.dialog_message))
				.setPositiveButton(s_instance.getResources().getText(R.string.dialog_positive),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						s_instance.finish();
						System.exit(0);
					}
				}).setNegativeButton(s_instance.getResources().getText(R.string.dialog_negative),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				}).create();
				dialog.show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		 LogCatDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		 // After onDestroy the result is dropped entirely, not even passed to super.
		 if (mHelper == null) return;

		 // pass on the activity result to the helper for handling
		 if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			 // not handled, so handle it ourselves (here's where you'd
			 // perform any handling of activity results not related to in-app
			 // billing...
			 super.onActivityResult(requestCode, resultCode, data);
		 }
		 else {
			 LogCatDebug("onActivityResult handled by IABUtil.");
		 }
	}
	
}
