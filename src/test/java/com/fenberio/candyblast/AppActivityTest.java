/*
 * Drives AppActivity under Robolectric against the stub billing store and checks three things:
 * lines the game prints to standard output, which listenToGame captures into game; the latest
 * alert dialog's message; and the intents the activity starts. buy turns payment on before
 * starting the activity, so getBuyIntent hands back a screen.
 */
package com.fenberio.candyblast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	PrintStream stdout = System.out;
	ByteArrayOutputStream game = new ByteArrayOutputStream();

	@Before
	public void listenToGame() {
		System.setOut(new PrintStream(game, true));
	}

	@After
	public void restore() {
		// Puts the real stream back and resets paid, which is static and would otherwise carry
		// into the next test.
		System.setOut(stdout);
		IInAppBillingService.paid = false;
	}

	AppActivity start() {
		return Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/** Buys on a paid store; returns the purchase screen. */
	Intent buy(String sku, String payload) {
		IInAppBillingService.paid = true;
		AppActivity activity = start();
		activity.buyGems(sku, payload);
		// The stub's buy intent itself carries RESPONSE_CODE 0 and the purchase JSON, so tests
		// pass the same Intent back as the result data.
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	String notice() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// getLatestAlertDialog is null when no dialog has been shown, which assertNull(notice())
		// relies on.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void startHidesWaitScreenWithNoNotice() {
		start();
		assertTrue(game.toString().contains("wait screen hidden"));
		assertNull(notice());
	}

	@Test
	public void shareOpensEmailChooser() {
		Activity activity = start();
		AppActivity.shareThisGame("I scored 900");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals("Select email application.", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals("Check out Candy Blast !", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// (?s) lets .* span the line breaks between the score text and the store link.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).matches("I scored 900 in Candy Blast(?s).*id=com.fenberio.candyblast"));
	}

	@Test
	public void rateOpensStorePage() {
		Activity activity = start();
		AppActivity.rateGame();
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.fenberio.candyblast", rate.getDataString());
	}

	@Test
	public void exitDialogNegativeDismisses() {
		Activity activity = start();
		AppActivity.backThisGame();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit", shadowOf(dialog).getTitle().toString());
		assertEquals("Do you want to quit the game?", notice());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the queued dismiss before the dialog is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void closeReleasesStore() {
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		// Exactly one binding after setup comes from the billing setup; destroying the activity
		// must leave none.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		controller.destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void restoreUnconsumedPurchaseAtStart() {
		// No result is delivered, so the purchase stays owned and unconsumed; the second
		// activity's inventory query finds it and grants 420 gems.
		buy("coins_420", GameUtil.PayLoad);
		start();
		assertTrue(game.toString().contains("gems +420"));
	}

	@Test
	public void buyGrantsGems() {
		Intent screen = buy("coins_200", GameUtil.PayLoad);
		// receiveResult reaches the activity's onActivityResult with the request code of the
		// launched screen and the stub's own Intent as data.
		shadowOf(AppActivity.s_instance).receiveResult(screen, Activity.RESULT_OK, screen);
		assertTrue(game.toString().contains("gems +200"));
		assertNull(notice());
	}

	@Test
	public void failedPurchasesShowNotice() {
		// Without paid the stub answers 1, so the flow stops inside launchPurchaseFlow and never
		// opens a screen.
		start().buyGems("coins_1200", GameUtil.PayLoad);
		assertTrue(notice().startsWith("Error purchasing,IabResult"));

		Intent screen = buy("coins_2500", GameUtil.PayLoad);
		// A cancelled screen becomes response 1 in handleActivityResult.
		shadowOf(AppActivity.s_instance).receiveResult(screen, Activity.RESULT_CANCELED, null);
		assertTrue(notice().startsWith("Error purchasing,IabResult"));

		// A payload other than GameUtil.PayLoad passes the store but must fail the activity's
		// check, so no gems are granted.
		screen = buy("coins_5200", "someone else's");
		shadowOf(AppActivity.s_instance).receiveResult(screen, Activity.RESULT_OK, screen);
		assertEquals("Error purchasing,authenticity verification failed.", notice());
		assertFalse(game.toString().contains("gems +5200"));
	}
}
