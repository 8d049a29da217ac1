/*
 * Tests the Unity share and invite flows: Facebook share and invite, LINE share, and the
 * invite-code screen. The Facebook helper finds the FacebookActivity the screen started, presses
 * one of its buttons by index and hands the result back, then checks the screen finished. Outcomes
 * are read from the messages Host sends to Unity, from the intents that were started, and from the
 * server's member records.
 */
package com.torretix.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.torretix.sdk.Host;
import com.torretix.sdk.utils.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareInviteTest {

	MainActivity game;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		game = Host.startUnity();
	}

	/** Runs the Facebook screen that the screen started, presses its button, hands the result back. */
	FacebookActivity facebook(Activity screen, int button) throws Exception {
		FacebookActivity facebook = Host.next();
		ViewGroup layout = (ViewGroup) ((ViewGroup) facebook.findViewById(android.R.id.content)).getChildAt(0);
		layout.getChildAt(button).performClick();
		Host.handBack(screen, facebook.getIntent(), facebook);
		// Each share or invite screen must finish once it has Facebook's result.
		assertTrue(screen.isFinishing());
		return facebook;
	}

	@Test
	public void facebookShare() throws Exception {
		game.doFBShare("app-1", "Play with me", "Game", "Caption", "https://game.example/", "https://game.example/i.png");
		facebook(Host.next(), 1);
		// Success sends FBShareOk with an empty message; cancel sends FBShareFaild with "Cancel".
		assertEquals("", Host.unity("FBShareOk"));

		game.doFBShare("app-1", "Play with me", "Game", "Caption", "https://game.example/", "https://game.example/i.png");
		facebook(Host.next(), 2);
		assertEquals("Cancel", Host.unity("FBShareFaild"));
	}

	@Test
	public void facebookInvite() throws Exception {
		game.doFBInvited("5", "fb-42");
		// The invite screen hands amount and fbUserId to Facebook as JSON in the intent's "data"
		// extra.
		JSONObject data = new JSONObject(facebook(Host.next(), 1).getIntent().getStringExtra("data"));
		assertEquals("5", data.getString("amount"));
		assertEquals("fb-42", data.getString("fbUserId"));
		assertEquals("", Host.unity("FBInviteOk"));
	}

	@Test
	public void lineShare() throws Exception {
		// The text is percent-encoded as UTF-8 with space as %20, so 世 becomes %E4%B8%96, and
		// opened as a line.me VIEW link; the share screen then finishes.
		game.doLineShare("hello 世界");
		Activity share = Host.next();
		Intent view = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://line.me/R/msg/text/?hello%20%E4%B8%96%E7%95%8C", view.getDataString());
		assertTrue(share.isFinishing());
	}

	@Test
	public void inviteCode() throws Exception {
		Host.memberLogin("inviter");
		// The later login wins, so invitee is the session that enters codes.
		Host.memberLogin("invitee");
		game.doInvite();
		Activity invite = Host.next();
		TextView message = Host.view(invite, "com_torretix_sdk_message");
		// An empty code is refused on the screen itself, so the message is set without waiting.
		Host.view(invite, "com_torretix_sdk_invite_send").performClick();
		assertEquals(Host.string("com_torretix_sdk_empty_field"), message.getText().toString());

		// An unknown code is refused by the server after the click, hence the wait, and the member
		// stays uninvited.
		Host.type(invite, "com_torretix_sdk_invite_code", "nobody");
		Host.view(invite, "com_torretix_sdk_invite_send").performClick();
		Host.await(() -> message.getText().toString().equals("invite code not found"));
		assertFalse(Host.server.member("member", "invitee").invited);

		// A valid code finishes the screen and sends a LoginCallback for the current session, and
		// the server marks the member invited.
		Host.type(invite, "com_torretix_sdk_invite_code", "inviter");
		Host.view(invite, "com_torretix_sdk_invite_send").performClick();
		Host.awaitFinish(invite);
		Host.handBack(game, invite.getIntent(), invite);
		JSONObject json = Host.unityJson("LoginCallback");
		assertEquals("1", json.getString("State"));
		assertEquals("invitee", json.getString("aid"));
		assertEquals(Util.getOtp(game), json.getString("otp"));
		assertTrue(Host.server.member("member", "invitee").invited);
	}
}
