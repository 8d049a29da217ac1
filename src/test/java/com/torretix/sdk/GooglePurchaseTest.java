/*
 * Robolectric tests that drive doGooglePurchase on Unity's MainActivity through the SDK's start
 * screen, its billing screen and Google Play's buy screen. Host is reset before each test, which
 * gives a fresh billing service and clears Unity's messages and analytics hits. Each test then
 * reads the PurchaseCallback JSON that Unity received, and checks it against the server's trades,
 * the rows of the E758Trade table and the analytics hits sent.
 */
package com.torretix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.vending.billing.BillingService;
import com.google.android.gms.analytics.Tracker;
import com.torretix.sdk.unity.MainActivity;
import com.torretix.sdk.utils.GoogleConfirmIntentService;
import com.torretix.sdk.utils.Util;
import com.unity3d.player.UnityPlayer;

import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseTest {

	static final String SKU = "com.game.gem.30";
	MainActivity game;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		game = Host.startUnity();
	}

	/** doGooglePurchase through each screen; Unity's answer, or null when the buy screen's result is kept. */
	private JSONObject purchase(boolean handBackBuy) throws Exception {
		// Messages are cleared so that unityJson reads only the answer to this purchase.
		UnityPlayer.messages.clear();
		game.doGooglePurchase(SKU, "order-1");
		GooglePurchaseActivity start = Host.next();
		Host.awaitFinish(start);
		Activity finished = start;
		// If the start screen opened nothing more, its own result is the one handed back to the
		// game.
		if (shadowOf(Host.app()).peekNextStartedActivity() != null) {
			GoogleBillingActivity billing = Host.next();
			ShadowActivity shadow = shadowOf(billing);
			// Waits until the billing screen either finishes by itself or opens Google Play's buy
			// intent.
			Host.await(() -> billing.isFinishing() || shadow.getLastIntentSenderRequest() != null);
			if (!billing.isFinishing()) {
				BillingService.BuyActivity buy = Host.next();
				if (!handBackBuy) {
					// Here the billing screen never gets the buy screen's result, and null tells
					// the caller that no answer reached Unity.
					return null;
				}
				// The request code of the last intent sender request is passed back, so the
				// billing screen can match the result to the request it made.
				shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, shadowOf(buy).getResultCode(),
						shadowOf(buy).getResultIntent());
				Host.awaitFinish(billing);
			}
			finished = billing;
		}
		// The game gets the result of the last screen that finished, under the request of the
		// start screen.
		Host.handBack(game, start.getIntent(), finished);
		return Host.unityJson("PurchaseCallback");
	}

	private String statuses() {
		SQLiteDatabase db = Host.app().openOrCreateDatabase("E758TradeSQL", 0, null);
		Cursor rows = db.rawQuery("SELECT status FROM E758Trade", null);
		String statuses = "";
		while (rows.moveToNext()) {
			// Statuses are appended in query order, so rows with status 2 and then 1 give "21",
			// and an empty table gives "".
			statuses += rows.getInt(0);
		}
		rows.close();
		db.close();
		return statuses;
	}

	private String lastTrade() {
		String last = null;
		// Keeps the last key in the map's iteration order, or null when the server has no trades.
		for (String id : Host.server.trades.keySet()) {
			last = id;
		}
		return last;
	}

	@Test
	public void paidPurchaseIsConsumedConfirmedAndDeleted() throws Exception {
		Host.memberLogin("player1");
		Host.billing.pay(SKU);
		JSONObject json = purchase(true);
		assertEquals("1", json.getString("State"));
		assertEquals(lastTrade(), json.getString("TradeId1758"));
		assertEquals("order-1", json.getString("extraData"));
		assertTrue(Host.server.trades.get(lastTrade()).confirmed);
		// An empty string means the confirmed trade's row was deleted from the table.
		assertEquals("", statuses());
		assertEquals("[transaction, item]", Tracker.sent.stream().map(hit -> hit.get("type")).collect(Collectors.toList()).toString());
	}

	@Test
	public void refusedPurchasesEndInFailureStates() throws Exception {
		// Without a member login, the purchase ends with State -2.
		assertEquals("-2", purchase(true).getString("State"));
		Host.memberLogin("player1");
		String initialUrl = Settings.GOOGLE_TradeInitial_URL;
		// The initial trade URL is pointed at a path that does not exist, which gives -1, and the
		// URL is restored in the finally block.
		Settings.GOOGLE_TradeInitial_URL = initialUrl + "-missing";
		try {
			assertEquals("-1", purchase(true).getString("State"));
		} finally {
			Settings.GOOGLE_TradeInitial_URL = initialUrl;
		}
		// Nothing was paid this time, so the purchase fails with -1.
		assertEquals("-1", purchase(true).getString("State"));
		String otherKey = new BillingService(Host.app()).getPublicKey();
		Host.setUp();
		// The key from a separate BillingService instance replaces the key of the service that
		// signs the payment, and the purchase then ends with -1.
		Settings.PUBLIC_KEY = otherKey;
		Host.billing.pay(SKU);
		assertEquals("-1", purchase(true).getString("State"));
	}

	@Test
	public void ownedSkuIsConsumedAndConfirmed() throws Exception {
		Host.memberLogin("player1");
		Host.billing.pay(SKU);
		// The first run is stopped before the buy result is handed back, and the second run for
		// the same SKU still ends with State 1.
		assertNull(purchase(false));
		JSONObject json = purchase(true);
		assertEquals("1", json.getString("State"));
		assertEquals(lastTrade(), json.getString("TradeId1758"));
	}

	@Test
	public void refusedConfirmIsResentOnlyForConsumedTrades() throws Exception {
		Host.memberLogin("player1");
		Host.billing.pay(SKU);
		Host.server.refuseConfirms = true;
		assertEquals("-2", purchase(true).getString("State"));
		// A refused confirm leaves the row at status 2, ready to be resent.
		assertEquals("2", statuses());
		Host.server.refuseConfirms = false;
		// A status 1 row is added to show that CheckResave skips it.
		Util.AddData(Host.app(), "", "", "", "", "", 1);
		// Services started earlier are cleared, so only the ones CheckResave starts are counted.
		shadowOf(Host.app()).clearStartedServices();
		Util.CheckResave(Host.app());
		Intent resend = shadowOf(Host.app()).getNextStartedService();
		// Exactly one service is started, the one for the single status 2 row.
		assertNull(shadowOf(Host.app()).getNextStartedService());
		Robolectric.buildService(GoogleConfirmIntentService.class, resend).create().startCommand(0, 1);
		// Only the added status 1 row remains, so the resent trade's row has been deleted.
		Host.await(() -> statuses().equals("1"));
		assertTrue(Host.server.trades.get(lastTrade()).confirmed);
	}
}
