/*
 * Tests the Unity purchase flows: the card payment web page and Google purchase, including closing
 * screens or leaving them without a result. doPurchase opens a page whose loaded URL carries the
 * session, and Host.followPaymentPage completes it. Handing the page's result back to the game
 * sends PurchaseCallback, which Host.unityJson reads; its trade id is checked against
 * Host.server.trades.
 */
package com.torretix.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.torretix.sdk.Host;
import com.torretix.sdk.utils.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	MainActivity game;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		game = Host.startUnity();
	}

	@Test
	public void cardPurchase() throws Exception {
		// With a member logged in, the page URL carries that session's uid, otp and aid, then t,
		// and the item as facExtra.
		Host.memberLogin("player3");
		game.doPurchase("gold-100");
		Activity page = Host.next();
		String url = shadowOf((WebView) Host.view(page, "com_torretix_sdk_webview")).getLastLoadedUrl();
		assertTrue(url.contains("uid=" + Util.getUserId(game) + "&otp=" + Util.getOtp(game) + "&aid=player3&t="));
		assertTrue(url.contains("&facExtra=gold-100&"));

		Host.followPaymentPage(page);
		Host.handBack(game, page.getIntent(), page);
		JSONObject json = Host.unityJson("PurchaseCallback");
		assertEquals("1", json.getString("State"));
		// The trade id travels under the key TradeId1758 and must name a server trade for the
		// bought item.
		assertEquals("gold-100", Host.server.trades.get(json.getString("TradeId1758")).item);
	}

	@Test
	public void cardPurchaseClosedOrWithoutSession() throws Exception {
		// No member is logged in here: closing the page gives State -20, and the trade id is the
		// string "null".
		game.doPurchase("gold-100");
		Activity page = Host.next();
		Host.view(page, "com_torretix_sdk_close").performClick();
		Host.handBack(game, page.getIntent(), page);
		JSONObject json = Host.unityJson("PurchaseCallback");
		assertEquals("-20", json.getString("State"));
		assertEquals("null", json.getString("TradeId1758"));

		// Following the page to its end without a session gives State -2 instead of a trade.
		game.doPurchase("gold-100");
		page = Host.next();
		Host.followPaymentPage(page);
		Host.handBack(game, page.getIntent(), page);
		assertEquals("-2", Host.unityJson("PurchaseCallback").getString("State"));
	}

	@Test
	public void purchaseScreensLeftWithoutAResult() throws Exception {
		game.doPurchase("gold-100");
		// A canceled result with no data intent still reaches Unity as -20 with a "null" trade id.
		shadowOf(game).receiveResult(shadowOf(Host.app()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		JSONObject json = Host.unityJson("PurchaseCallback");
		assertEquals("-20 null", json.getString("State") + " " + json.getString("TradeId1758"));

		// The Google purchase callback also carries extraData, which is "null" when the screen is
		// canceled.
		game.doGooglePurchase("com.game.gem.30", "order-1");
		shadowOf(game).receiveResult(shadowOf(Host.app()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		json = Host.unityJson("PurchaseCallback");
		assertEquals("-20 null null", json.getString("State") + " " + json.getString("TradeId1758") + " " + json.getString("extraData"));
	}
}
