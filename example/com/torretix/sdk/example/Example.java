package com.torretix.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.cyrero.AndroidPlugin.AndroidPlugin;
import com.torretix.sdk.GooglePurchaseActivity;
import com.torretix.sdk.Host;
import com.torretix.sdk.LoginActivity;
import com.torretix.sdk.cocos2d.JniHelper;
import com.torretix.sdk.cocos2d.LoginListener;
import com.torretix.sdk.unity.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does a game engine's part, with Robolectric as the Android host: starts the game-server
 * stand-in, launches the Unity activity and calls it, uses the Unity plug-in from a thread of its
 * own, logs in through cocos2d's JniHelper, runs each screen the SDK starts and hands its result
 * back, and prints what Unity and the cocos2d listener receive. Run: mvn -B test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	private int printed;

	private void printUnityMessages() {
		for (; printed < UnityPlayer.messages.size(); printed++) {
			String[] m = UnityPlayer.messages.get(printed);
			System.out.println("Unity " + m[0] + "." + m[1] + ": " + m[2]);
		}
	}

	@Test
	public void run() throws Exception {
		Host.setUp();
		System.out.println("game server stand-in at " + Host.server.url("http://host/"));
		// Unity's player starts its activity
		MainActivity game = Host.startUnity();

		game.doLogin();
		LoginActivity login = Host.next();
		Host.awaitFinish(login);
		Activity form = Host.next();
		Host.type(form, "com_torretix_sdk_account", "player1");
		Host.type(form, "com_torretix_sdk_password", "secret");
		Host.view(form, "com_torretix_sdk_login").performClick();
		Host.awaitFinish(form);
		Host.handBack(game, login.getIntent(), form);
		printUnityMessages();

		// a Google Play purchase; the billing stand-in answers unpaid
		game.doGooglePurchase("com.game.gem.30", "order-1");
		GooglePurchaseActivity purchase = Host.next();
		Host.awaitFinish(purchase);
		Activity billing = Host.next();
		Host.runBuyScreen(billing);
		Host.handBack(game, purchase.getIntent(), billing);
		printUnityMessages();

		game.doFBShare("app-1", "Play with me", "My game", "A caption", "https://game.example/", "https://game.example/icon.png");
		Activity share = Host.next();
		Activity facebook = Host.next();
		((ViewGroup) ((ViewGroup) facebook.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
		Host.handBack(share, facebook.getIntent(), facebook);
		printUnityMessages();

		// Unity's scripting thread, with a looper of its own, calls the plug-in
		Thread scripting = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				AndroidPlugin.InitCodAndroidPlugin(Host.app());
				AndroidPlugin.SetClipboardStr("copied from the game");
				System.out.println("Plug-in GetClipboardStr: " + AndroidPlugin.GetClipboardStr());
				System.out.println("Plug-in GetRooted: " + AndroidPlugin.GetRooted());
				System.out.println("Plug-in GetIsImitator: " + AndroidPlugin.GetIsImitator());
			}
		});
		scripting.start();
		scripting.join();

		// cocos2d's glue calls JniHelper
		Activity cocosGame = Robolectric.buildActivity(Activity.class).setup().get();
		JniHelper.login(cocosGame, new LoginListener() {
			public void onLoginResult(String state, String uid, String aid, String otp) {
				System.out.println("cocos2d LoginListener: State " + state + ", uid " + uid + ", aid " + aid + ", otp " + otp);
			}
		}, false);
		Activity cocos = Host.next();
		login = Host.next();
		Host.awaitFinish(login);
		Host.handBack(cocos, login.getIntent(), login);
	}
}
