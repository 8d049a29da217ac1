package com.torretix.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.torretix.sdk.Host;
import com.torretix.sdk.LoginActivity;
import com.torretix.sdk.MemberLoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	MainActivity game;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		ShadowSettings.setCanDrawOverlays(true);
		game = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void memberLoginThenReLogin() throws Exception {
		game.doLogin();
		LoginActivity login = Host.next();
		Host.awaitFinish(login);
		MemberLoginActivity form = Host.next();
		Host.type(form, "com_torretix_sdk_account", "player1");
		Host.type(form, "com_torretix_sdk_password", "secret");
		Host.view(form, "com_torretix_sdk_login").performClick();
		Host.awaitFinish(form);
		Host.handBack(game, login.getIntent(), form);
		JSONObject json = Host.unityJson("LoginCallback");
		assertEquals("1", json.getString("State"));
		assertEquals("player1", json.getString("aid"));
		assertEquals(Host.server.member("member", "player1").otp, json.getString("otp"));
	}
}
