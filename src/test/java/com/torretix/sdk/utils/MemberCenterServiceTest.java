/*
 * Tests the floating member-center service: its chat-head icon and menu windows, dragging versus
 * tapping, each menu button's target, and which buttons hide. The start helper logs in a member,
 * sets that member's invited flag, lets the game request the service and then builds the service
 * from the captured intent, because Robolectric does not run started services itself. views()
 * lists the windows currently added, which shows what the service added or removed. Settings flags
 * and saved preferences, set before start, decide which buttons show.
 */
package com.torretix.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.torretix.sdk.*;
import com.torretix.sdk.unity.MainActivity;

import gameserver.GameServer;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MemberCenterServiceTest {

	MainActivity game;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// Runs AsyncTasks inline on the caller, so server requests made by the service are done
		// before the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		game = Robolectric.buildActivity(MainActivity.class).create().get();
	}

	/**
	 * The invited flag is set on the server member before the service is built; an invited member
	 * loses b6.
	 */
	ServiceController<MemberCenterService> start(String account, boolean invited) throws Exception {
		Host.memberLogin(account);
		Host.server.member("member", account).invited = invited;
		game.startMemberService();
		Intent started = shadowOf(Host.app()).getNextStartedService();
		assertEquals(MemberCenterService.class.getName(), started.getComponent().getClassName());
		// Building from the intent the game sent, rather than a fresh one, keeps its extras;
		// idling the main looper runs work the service posted while being created.
		ServiceController<MemberCenterService> service = Robolectric.buildService(MemberCenterService.class, started).create();
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	List<View> views() {
		// Windows the window manager currently holds, used to see the service's overlay views come
		// and go.
		return Shadow.<ShadowWindowManagerImpl>extract(Host.app().getSystemService(Context.WINDOW_SERVICE)).getViews();
	}

	String loaded(Activity page) {
		return shadowOf(Host.<WebView>view(page, "com_torretix_sdk_webview")).getLastLoadedUrl();
	}

	/**
	 * Asserts every given button is GONE when gone is true, and not GONE when it is false.
	 */
	void assertGone(boolean gone, View... buttons) {
		for (View button : buttons) {
			assertEquals(gone, button.getVisibility() == View.GONE);
		}
	}

	@Test
	public void startShowsIconAndMenuThenStopRemovesThem() throws Exception {
		// Created without a member logged in, the service stops itself and adds no window.
		assertTrue(shadowOf(Robolectric.buildService(MemberCenterService.class).create().get()).isStoppedBySelf());
		assertTrue(views().isEmpty());
		ServiceController<MemberCenterService> controller = start("menu1", false);
		MemberCenterService service = controller.get();
		List<View> icon = Arrays.asList(service.chatHead, service.menuBody);
		assertTrue(views().containsAll(icon));
		// t1 shows the logged-in account, and tapping the icon shows the menu and its popup.
		assertEquals("menu1", service.t1.getText().toString());
		service.chatHead.performClick();
		assertEquals(View.VISIBLE, service.menuBody.getVisibility());
		assertTrue(service.popup.isShowing());
		// stopMemberService only records the stop request; destroy runs the teardown that
		// dismisses the popup and removes both views.
		game.stopMemberService();
		assertEquals(MemberCenterService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		controller.destroy();
		assertFalse(service.popup.isShowing());
		assertTrue(Collections.disjoint(views(), icon));
	}

	/** The service run where the system refuses its overlay windows. */
	public static class Refused extends MemberCenterService {
		/**
		 * Passes every WindowManager call through to the real one except addView, which throws
		 * BadTokenException as when the system refuses an overlay window.
		 */
		@Override
		public Object getSystemService(String name) {
			Object service = super.getSystemService(name);
			return !WINDOW_SERVICE.equals(name) ? service : Proxy.newProxyInstance(getClassLoader(), new Class<?>[] { WindowManager.class },
					(proxy, method, args) -> {
						if (method.getName().equals("addView")) {
							throw new WindowManager.BadTokenException("permission denied for window type 2003");
						}
						return method.invoke(service, args);
					});
		}
	}

	@Test
	public void refusedIconStopsCleanly() throws Exception {
		// Destroy right after create must not throw even though none of its views were added.
		Host.memberLogin("menu4");
		// stopping it removes nothing it never added
		Robolectric.buildService(Refused.class).create().destroy();
	}

	/**
	 * Raw Y stays at rawY while setLocation moves the local point to (5, 5), so code reading raw
	 * coordinates sees rawY.
	 */
	void touch(View view, int action, float rawY) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, 5, rawY, 0);
		event.setLocation(5, 5);
		view.dispatchTouchEvent(event);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dragMovesTheIconAndOnlyATapOpensTheMenu() throws Exception {
		MemberCenterService service = start("menu5", false).get();
		// A drag from raw Y 100 to 300 leaves lastY at 250 and does not open the menu.
		touch(service.chatHead, MotionEvent.ACTION_DOWN, 100);
		touch(service.chatHead, MotionEvent.ACTION_MOVE, 300);
		touch(service.chatHead, MotionEvent.ACTION_UP, 300);
		assertEquals(250, service.lastY);
		assertEquals(View.GONE, service.menuBody.getVisibility());
		// Down and up at the same raw Y counts as a tap and opens the menu.
		touch(service.chatHead, MotionEvent.ACTION_DOWN, 300);
		touch(service.chatHead, MotionEvent.ACTION_UP, 300);
		assertEquals(View.VISIBLE, service.menuBody.getVisibility());
	}

	@Test
	public void buttonsOpenTheirScreens() throws Exception {
		// IsCasino is set before start so that b9 shows.
		Settings.IsCasino = true;
		MemberCenterService service = start("menu2", false).get();
		GameServer.Member member = Host.server.member("member", "menu2");
		String gameId = Host.string("E758_game_id");
		String[] pages = { "/Query/TradeList", "/QandA/", "/Support/Form/", "/Support/MyForm/ConfirMail" };
		View[] portal = { service.b1, service.b2, service.b3, service.b4 };
		// The first four buttons open WebViewActivity with a LoginWithOtp URL; h is the SHA-256 of
		// facId, gameId, otp, aid, uid and t followed by the fac key, and u is each button's page
		// path.
		for (int i = 0; i < 4; i++) {
			portal[i].performClick();
			Intent intent = shadowOf(Host.app()).getNextStartedActivity();
			assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
			String url = intent.getStringExtra("1758sdk_url");
			// t is read back from the URL itself, so the expected hash matches whatever t the
			// service used.
			String t = Uri.parse(url).getQueryParameter("t");
			String signed = Host.string("E758_fac_id") + gameId + member.otp + member.aid + member.uid + t;
			assertEquals("https://sdk.gameportal.example/Account/LoginWithOtp?facId=" + Host.string("E758_fac_id")
					+ "&gameId=" + gameId + "&uid=" + member.uid + "&otp=" + member.otp + "&aid=" + member.aid + "&t=" + t
					+ "&h=" + Util.sha256(signed + Host.string("E758_fac_key")) + "&u=" + pages[i], url);
		}
		// b5 and b9 open pages that load the discuss and casino board URLs with gameId and uid
		// appended.
		String memberPage = "?gameId=" + gameId + "&uid=" + member.uid;
		service.b5.performClick();
		assertEquals(Settings.DISCUSS_URL + memberPage, loaded(Host.next()));
		service.b9.performClick();
		assertEquals(Settings.CASINO_BOARD_URL + memberPage, loaded(Host.next()));
		Object[][] screens = { { service.b6, MemberInviteActivity.class }, { service.b7, com.torretix.sdk.cocos2d.MainActivity.class },
				{ service.b8, MemberFBInviteActivity.class } };
		for (Object[] screen : screens) {
			((View) screen[0]).performClick();
			Intent intent = shadowOf(Host.app()).getNextStartedActivity();
			assertEquals(((Class<?>) screen[1]).getName(), intent.getComponent().getClassName());
		}
		// With a stored purchase record whose trade sequence is T1, b10 opens CheckRestoreActivity
		// and starts a service carrying tradeSeq T1.
		Util.AddData(Host.app(), "T1", "o", "GPA.1", "{}", "sig", 2);
		service.b10.performClick();
		assertEquals(CheckRestoreActivity.class, Host.next().getClass());
		assertEquals("T1", shadowOf(Host.app()).getNextStartedService().getStringExtra("tradeSeq"));
	}

	@Test
	public void buttonsHiddenByTheRules() throws Exception {
		// With inviting off, b6 to b9 are all hidden.
		Settings.IsCanInvite = false;
		MemberCenterService service = start("menu3", false).get();
		assertGone(true, service.b6, service.b7, service.b8, service.b9);
		// With inviting, casino and the Google login flag all on, the four show again, yet an
		// invited member still loses b6.
		Settings.IsCanInvite = true;
		Settings.IsCasino = true;
		Util.setPString(Host.app(), "isGoogleLogin", "1");
		service = start("menu3", false).get();
		assertGone(false, service.b6, service.b7, service.b8, service.b9);
		assertGone(true, start("menu3", true).get().b6);
	}
}
