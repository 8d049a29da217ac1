/*
 * Drives the cocos2d JniHelper entry points under Robolectric and checks what each listener
 * receives. Each test calls a JniHelper method with a plain Activity. It then takes the screens
 * that follow from Host in the order they start, and hands the last screen's result back to the
 * cocos2d MainActivity so the listener fires. The field heard is where the results land: each
 * listener writes its arguments into it, comma-joined, and the assertions read the latest value.
 * Members and trades are checked against Host.server.
 */
package com.torretix.sdk.cocos2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.torretix.sdk.GoogleBillingActivity;
import com.torretix.sdk.GooglePurchaseActivity;
import com.torretix.sdk.Host;
import com.torretix.sdk.LoginActivity;
import com.torretix.sdk.MemberFBInviteActivity;
import com.torretix.sdk.MemberInviteActivity;
import com.torretix.sdk.MemberLoginActivity;
import com.torretix.sdk.PurchaseActivity;
import com.torretix.sdk.utils.MemberCenterService;
import com.torretix.sdk.utils.Util;

import gameserver.GameServer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JniHelperTest {

	/**
	 * A plain Activity rather than the cocos2d MainActivity, because JniHelper starts its own
	 * MainActivity on top of it, which Host.next then returns first.
	 */
	Activity game;
	/**
	 * Overwritten by whichever listener ran last, so every assertion on it must come after the
	 * callback it means to check.
	 */
	String heard;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** JniHelper.login through the member form, sent as player1 or closed. */
	private void login(boolean google, boolean send) throws Exception {
		// The listener joins all four values with commas, so a cancel with empty ids reads
		// "-11,,,".
		JniHelper.login(game, new LoginListener() {
			public void onLoginResult(String state, String uid, String aid, String otp) {
				heard = state + "," + uid + "," + aid + "," + otp;
			}
		}, google);
		// Screens must be taken in start order: MainActivity, then LoginActivity, which finishes
		// by itself and starts the member form.
		MainActivity main = Host.next();
		LoginActivity login = Host.next();
		Host.awaitFinish(login);
		MemberLoginActivity form = Host.next();
		// Sending types player1 / secret and presses login; finishing the form unsent is the
		// cancel path.
		if (send) {
			Host.type(form, "com_torretix_sdk_account", "player1");
			Host.type(form, "com_torretix_sdk_password", "secret");
			Host.view(form, "com_torretix_sdk_login").performClick();
		} else {
			form.finish();
		}
		Host.awaitFinish(form);
		// Delivers the form's result to main as the reply to LoginActivity's intent; only then
		// does onLoginResult run and set heard.
		Host.handBack(main, login.getIntent(), form);
	}

	/**
	 * Class name of the component an intent targets, used to compare started services and
	 * activities by name.
	 */
	private static String started(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void loginGivesIdsOrCancel() throws Exception {
		login(false, false);
		assertEquals("-11,,,", heard);
		// The second login passes google true, which the test expects Util.isGoogleLogin to report
		// afterwards; aid is the typed account.
		login(true, true);
		GameServer.Member member = Host.server.member("member", "player1");
		assertEquals("1," + member.uid + ",player1," + member.otp, heard);
		assertTrue(Util.isGoogleLogin(game));
	}

	@Test
	public void paymentGivesStateAndTrade() throws Exception {
		login(false, true);
		JniHelper.payment(game, "gem-30", new PaymentListener() {
			public void onPaymentResult(String state, String tradeId) {
				heard = state + "," + tradeId;
			}
		});
		MainActivity main = Host.next();
		PurchaseActivity purchase = Host.next();
		Host.followPaymentPage(purchase);
		Host.handBack(main, purchase.getIntent(), purchase);
		// heard is "state,tradeId"; the trade id is looked up in the server's trades to prove the
		// bought item was recorded.
		String[] answer = heard.split(",");
		assertEquals("1", answer[0]);
		assertEquals("gem-30", Host.server.trades.get(answer[1]).item);
	}

	@Test
	public void unpaidGooglePaymentFails() throws Exception {
		login(false, true);
		// Nothing pays for gem.30, so the billing buy screen answers canceled and the listener
		// hears -1.
		JniHelper.googlepayment(game, "gem.30", "order-1", new GooglePaymentListener() {
			public void onGooglePaymentResult(String state, String tradeId, String extraData) {
				heard = state;
			}
		});
		MainActivity main = Host.next();
		GooglePurchaseActivity purchase = Host.next();
		// GooglePurchaseActivity finishes by itself and starts GoogleBillingActivity; the billing
		// screen's result is the one handed back.
		Host.awaitFinish(purchase);
		GoogleBillingActivity billing = Host.next();
		Host.runBuyScreen(billing);
		Host.handBack(main, purchase.getIntent(), billing);
		assertEquals("-1", heard);
	}

	@Test
	public void logoutClearsSession() throws Exception {
		login(false, true);
		JniHelper.logout(game, new LogoutListener() {
			public void onLogoutResult() {
				heard = "logout";
			}
		}, false);
		// Logout opens a single screen that finishes by itself; the listener has fired once it is
		// gone.
		Host.awaitFinish(Host.next());
		assertEquals("logout", heard);
		assertFalse(Util.isLoggedin(game));
		// A null listener is passed, since only the screens are checked: after logout the flow
		// reaches the member form again, so no session survived.
		JniHelper.login(game, null, false);
		Host.next();
		Host.awaitFinish(Host.next());
		assertTrue(Host.next() instanceof MemberLoginActivity);
	}

	@Test
	public void playGamesGetsAchievementAndScoreOnlySignedIn() throws Exception {
		// Before sign-in the achievement screen closes without any Games call being recorded.
		JniHelper.achievements(game, "ach_first_win");
		Host.awaitFinish(Host.next());
		assertTrue(Games.calls.isEmpty());
		GoogleApiClient.signIn("g-1");
		JniHelper.achievements(game, "ach_first_win");
		Host.next();
		// After sign-in both calls are recorded in order; the score goes to the leaderboard named
		// by the leaderboard_id string resource.
		JniHelper.submitScore(game, 1200);
		Host.next();
		assertEquals(Arrays.asList("unlock ach_first_win", "submitScore " + Host.string("leaderboard_id") + " 1200"), Games.calls);
	}

	@Test
	public void serviceAndInviteScreensStart() throws Exception {
		// The shadow queues started and stopped service intents separately, so each queue is
		// checked once.
		JniHelper.startService(game);
		JniHelper.stopService(game);
		String service = MemberCenterService.class.getName();
		assertEquals(service, started(shadowOf(Host.app()).getNextStartedService()));
		assertEquals(service, started(shadowOf(Host.app()).getNextStoppedService()));
		JniHelper.userInvite(game);
		assertEquals(MemberInviteActivity.class.getName(), started(shadowOf(Host.app()).getNextStartedActivity()));
		JniHelper.fbInvite(game);
		assertEquals(MemberFBInviteActivity.class.getName(), started(shadowOf(Host.app()).getNextStartedActivity()));
	}
}
