/*
 * Robolectric tests that run UnityDordeRexActivity against InAppBillingService and read what it
 * tells the game from standard output, where UnityPlayer.UnitySendMessage prints. Each test starts
 * the activity, with or without the billing binding, and drives billing calls. It then waits for
 * the expected message, because billing work finishes on worker threads and reaches the main
 * looper later.
 */
package com.dorderex.TinyGun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnityDordeRexActivityTest {
	private static final String COINS = "tinygun.coins", NOADS = "tinygun.noads", VIP = "tinygun.vip";
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;
	private final Application app = RuntimeEnvironment.getApplication();
	private final InAppBillingService play = new InAppBillingService(app);
	private ActivityController<UnityDordeRexActivity> controller;
	private UnityDordeRexActivity activity;

	@Before
	public void setUp() {
		// Autoflush makes each printed message visible in out at once; tearDown restores the real
		// stream.
		System.setOut(new PrintStream(out, true));
		// Only COINS has details, so a price query for any other id comes back empty.
		play.catalog.put(COINS, "{\"productId\":\"tinygun.coins\",\"price\":\"$0.99\",\"price_amount_micros\":990000}");
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
	}

	private void start(boolean playStore) {
		if (playStore) {
			// Makes binding with IabHelper's exact intent deliver play; when this is skipped,
			// setup reports failure.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
					new ComponentName("com.android.vending", "InAppBillingService"), play);
		}
		controller = Robolectric.buildActivity(UnityDordeRexActivity.class).setup();
		activity = controller.get();
		// Runs queued main-thread tasks so that setup has finished before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		// Polls at most 500 times at 10 ms each, about 5 seconds, idling the main looper each
		// round so that posted job results are delivered. It returns quietly on timeout and leaves
		// the assertion to fail.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void assertSent(String message) throws InterruptedException {
		await(() -> out.toString().contains(message));
		assertTrue(out.toString(), out.toString().contains(message));
	}

	/** Starts buying sku and gives the purchase screen's intent, which the screen hands back as its result. */
	private Intent buy(String sku) throws InterruptedException {
		activity.CAIAPBuy(sku);
		// The purchase screen opens only after a worker thread has fetched the buy intent, so this
		// waits for it.
		await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	@Test
	public void startsWithUnityPlayerAndBilling() {
		start(true);
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
		assertTrue(out.toString().contains("google 内购初始化完毕"));
	}

	@Test
	public void withoutPlayStoreSetupFailsAndPriceQuerySendsEmpty() throws Exception {
		start(false);
		assertTrue(out.toString().contains("google 内购初始化失败"));
		activity.CAIAPQueryPrice(COINS);
		assertSent("DordeRexIAPMessenger.CB_QueryFinish()");
	}

	@Test
	public void queryGoodsConsumableKnowsConsumeIds() {
		start(true);
		assertTrue(activity.QueryGoodsConsumable(COINS));
		assertFalse(activity.QueryGoodsConsumable(NOADS));
	}

	@Test
	public void priceQueriesRunInTurnAndUnknownProductSendsEmpty() throws Exception {
		start(true);
		activity.CAIAPQueryPrice(COINS);
		activity.CAIAPQueryPrice("tinygun.unknown");
		// The price 0.99 comes from price_amount_micros 990000. The unknown id gets an empty
		// message because the catalog lacks it.
		assertSent("DordeRexIAPMessenger.CB_QueryFinish({\"ItemID\":\"tinygun.coins\",\"Price\":0.99,\"PriceString\":\"$0.99\"})\n");
		assertSent("DordeRexIAPMessenger.CB_QueryFinish()");
	}

	@Test
	public void unpaidPurchaseSendsEmptyAndOtherRequestCodesAreNotClaimed() throws Exception {
		start(true);
		Intent screen = buy(NOADS);
		// This result carries a request code the purchase did not use, so it must not finish the
		// transaction.
		activity.onActivityResult(1, Activity.RESULT_OK, screen);
		assertFalse(out.toString().contains("CB_TransactionFinish"));
		// Delivered with the purchase screen's own request code. NOADS was never paid, so the
		// intent holds response 1 and the transaction finishes empty.
		shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, screen);
		assertSent("CB_TransactionFinish()");
	}

	@Test
	public void paidConsumableIsConsumedThenSentAndOthersAtOnce() throws Exception {
		start(true);
		for (String sku : new String[] {COINS, NOADS}) {
			// Paying first makes the buy intent carry success and the purchase JSON.
			play.pay(sku);
			Intent screen = buy(sku);
			shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, screen);
			assertSent("CB_TransactionFinish(" + sku + ")");
		}
	}

	@Test
	public void restoreSendsOwnedAndConsumesConsumables() throws Exception {
		String[] owned = {COINS, NOADS, VIP};
		for (String sku : owned) {
			play.pay(sku);
			// Calling getBuyIntent directly records each item as owned, as if it was bought before
			// the app started.
			play.getBuyIntent(3, app.getPackageName(), sku, "inapp", "");
		}
		start(true);
		activity.CAIAPRestorePurchases();
		for (String sku : owned) assertSent("CB_TransactionFinish(" + sku + ")");
	}

	@Test
	public void destroyUnbindsOnceTheRunningQueryHasEnded() throws Exception {
		start(true);
		activity.CAIAPQueryPrice(COINS);
		// Destroying while the query runs must not unbind yet; the single unbinding should follow
		// once the query's result is sent.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
		assertSent("CB_QueryFinish({");
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
