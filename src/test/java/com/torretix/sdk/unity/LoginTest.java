/*
 * Tests the Unity MainActivity's login flows: the member form, re-login from a saved session, the
 * maintenance and blacklisted-app dialogs, Facebook login, server refusals and the overlay
 * permission request. Each flow begins with doLogin or doFBLogin, steps through the screens
 * Host.next returns, and hands the finishing screen's result back to the game. Host.unityJson then
 * reads the JSON sent to Unity under LoginCallback. The field login keeps the LoginActivity from
 * the latest doLogin so its intent can be used for the handback.
 */
package com.torretix.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.widget.TextView;

import com.torretix.sdk.AnnActivity;
import com.torretix.sdk.Host;
import com.torretix.sdk.LoginActivity;
import com.torretix.sdk.MemberLoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	MainActivity game;
	/**
	 * Set by every doLogin call; later handbacks reply to this screen's intent.
	 */
	LoginActivity login;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		game = Host.startUnity();
	}

	/** doLogin, then the screen that LoginActivity started when it finished. */
	<T extends Activity> T doLogin() throws Exception {
		game.doLogin();
		login = Host.next();
		Host.awaitFinish(login);
		return Host.next();
	}

	MemberLoginActivity submit(MemberLoginActivity form, String account, String password) throws Exception {
		Host.type(form, "com_torretix_sdk_account", account);
		Host.type(form, "com_torretix_sdk_password", password);
		Host.view(form, "com_torretix_sdk_login").performClick();
		return form;
	}

	/**
	 * Waits for the message view to get text, because the server's answer arrives after the click
	 * rather than during it.
	 */
	String formMessage(MemberLoginActivity form) throws Exception {
		Host.await(() -> Host.<TextView>view(form, "com_torretix_sdk_message").length() > 0);
		return Host.<TextView>view(form, "com_torretix_sdk_message").getText().toString();
	}

	/**
	 * Full form login with password "secret", ending with the form's result handed back to the
	 * game.
	 */
	void formLogin(String account) throws Exception {
		MemberLoginActivity form = submit(doLogin(), account, "secret");
		Host.awaitFinish(form);
		Host.handBack(game, login.getIntent(), form);
	}

	@Test
	public void formLoginThenReLogin() throws Exception {
		// An empty password is caught on the form with the empty_field message, and no member
		// reaches the server.
		MemberLoginActivity form = submit(doLogin(), "newcomer", "");
		assertEquals(Host.string("com_torretix_sdk_empty_field"), formMessage(form));
		assertNull(Host.server.member("member", "newcomer"));

		// The same form, resubmitted with a password, creates the member; State is 1, aid is the
		// account and uid matches the server's record.
		submit(form, "newcomer", "secret");
		Host.awaitFinish(form);
		Host.handBack(game, login.getIntent(), form);
		JSONObject json = Host.unityJson("LoginCallback");
		assertEquals("1", json.getString("State"));
		assertEquals("newcomer", json.getString("aid"));
		assertEquals(String.valueOf(Host.server.member("member", "newcomer").uid), json.getString("uid"));
		String firstOtp = json.getString("otp");

		// With the session saved, login skips the form and shows AnnActivity; handing back
		// LoginActivity's own result yields a fresh otp that equals the server's and differs from
		// the first.
		assertTrue(doLogin() instanceof AnnActivity);
		Host.handBack(game, login.getIntent(), login);
		json = Host.unityJson("LoginCallback");
		assertEquals("1", json.getString("State"));
		assertEquals(Host.server.member("member", "newcomer").otp, json.getString("otp"));
		assertFalse(firstOtp.equals(json.getString("otp")));
	}

	@Test
	public void logoutShowsTheFormAgain() throws Exception {
		formLogin("player1");
		game.logout();
		assertTrue(doLogin() instanceof MemberLoginActivity);
	}

	@Test
	public void maintenanceAndCheatToolDialogs() throws Exception {
		// In maintenance the dialog quotes the end time; pressing its positive button finishes
		// LoginActivity and Unity hears State -11.
		Host.server.inMaintain = true;
		Host.server.maintainEndTime = "2027-01-01 08:00";
		game.doLogin();
		login = Host.next();
		Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("2027-01-01 08:00"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.awaitFinish(login);
		Host.handBack(game, login.getIntent(), login);
		assertEquals("-11", Host.unityJson("LoginCallback").getString("State"));

		// Once this package is installed, the next login shows the black_list_app message instead
		// of proceeding.
		PackageInfo cheat = new PackageInfo();
		cheat.packageName = "cn.mm.gk";
		shadowOf(Host.app().getPackageManager()).installPackage(cheat);
		game.doLogin();
		Host.next();
		assertEquals(Host.string("black_list_app"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void facebookLogin() throws Exception {
		// The Facebook login screen finishes by itself; uid and otp come from the server's
		// facebook member fb-42.
		game.doFBLogin("fb-42", "token");
		Activity fbLogin = Host.next();
		Host.awaitFinish(fbLogin);
		Host.handBack(game, fbLogin.getIntent(), fbLogin);
		JSONObject json = Host.unityJson("LoginCallback");
		assertEquals("1", json.getString("State"));
		assertEquals(String.valueOf(Host.server.member("facebook", "fb-42").uid), json.getString("uid"));
		assertEquals(Host.server.member("facebook", "fb-42").otp, json.getString("otp"));
	}

	@Test
	public void serverRefusals() throws Exception {
		// A key that differs from the server's makes it answer "hash error"; the form shows it and
		// stays open.
		Host.server.facKey = "another key";
		MemberLoginActivity form = submit(doLogin(), "player2", "secret");
		assertEquals("hash error", formMessage(form));
		assertFalse(form.isFinishing());

		// The same key mismatch makes Facebook login fail, reported as State -11.
		game.doFBLogin("fb-43", "token");
		Activity fbLogin = Host.next();
		Host.awaitFinish(fbLogin);
		Host.handBack(game, fbLogin.getIntent(), fbLogin);
		assertEquals("-11", Host.unityJson("LoginCallback").getString("State"));
	}

	@Test
	public void overlayPermission() throws Exception {
		// The default setup requests nothing; only when drawing overlays is denied does creating
		// MainActivity open the overlay-permission settings screen.
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		ShadowSettings.setCanDrawOverlays(false);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(Host.app()).getNextStartedActivity().getAction());
	}
}
