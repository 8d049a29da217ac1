package com.torretix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.torretix.sdk.unity.MainActivity;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * Plays the parts of Android and of the game engine for the tests and the example: the server
 * and billing stand-ins, each screen the SDK starts run in turn, and its result handed back.
 */
public class Host {

	public static GameServer server;
	public static BillingService billing;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static String string(String name) {
		return app().getString(app().getResources().getIdentifier(name, "string", app().getPackageName()));
	}

	/** Starts the server once, points Settings at it, hands Google Play's billing in, clears the rest. */
	public static void setUp() throws Exception {
		if (server == null) {
			server = new GameServer(string("E758_fac_id"), string("E758_fac_key"));
		}
		server.facKey = string("E758_fac_key");
		server.inMaintain = false;
		server.refuseConfirms = false;
		for (Field f : Settings.class.getFields()) {
			if (f.getName().endsWith("_URL")) {
				f.set(null, server.url((String) f.get(null)));
			}
		}
		Settings.IsFloatMenuOpen = true;
		Settings.IsCasino = false;
		Settings.IsCanInvite = true;

		billing = new BillingService(app());
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), billing);
		Settings.PUBLIC_KEY = billing.getPublicKey();

		GoogleApiClient.signIn(null);
		UnityPlayer.messages.clear();
		Games.calls.clear();
		Tracker.sent.clear();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	public static void awaitFinish(Activity activity) throws Exception {
		await(() -> activity.isFinishing());
	}

	/** Launches Unity's activity as Unity's player would, the overlay permission granted. */
	public static MainActivity startUnity() {
		ShadowSettings.setCanDrawOverlays(true);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Builds and starts the screen the SDK started last, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next() throws Exception {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return (T) Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands what the finished screen returned to the screen that asked with this request. */
	public static void handBack(Activity requester, Intent request, Activity finished) {
		shadowOf(requester).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Logs the member in through the SDK's own login form. */
	public static void memberLogin(String account) throws Exception {
		MemberLoginActivity form = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
		type(form, "com_torretix_sdk_account", account);
		type(form, "com_torretix_sdk_password", "secret");
		view(form, "com_torretix_sdk_login").performClick();
		awaitFinish(form);
	}

	/** Follows the payment page's redirect into the page's WebView client, as the page would. */
	public static void followPaymentPage(Activity page) throws Exception {
		WebView web = view(page, "com_torretix_sdk_webview");
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		connection.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, connection.getHeaderField("Location"));
	}

	/** Runs Google Play's buy screen that the billing screen opened, and hands its answer back. */
	public static void runBuyScreen(Activity billing) throws Exception {
		await(() -> shadowOf(billing).getLastIntentSenderRequest() != null);
		Activity buy = next();
		shadowOf(billing).callOnActivityResult(shadowOf(billing).getLastIntentSenderRequest().requestCode,
				shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
		awaitFinish(billing);
	}

	public static <T extends View> T view(Activity activity, String id) {
		return (T) activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
	}

	public static void type(Activity activity, String id, String text) {
		Host.<TextView>view(activity, id).setText(text);
	}

	/** The last message Unity got for this method, or null. */
	public static String unity(String method) {
		String last = null;
		for (String[] m : UnityPlayer.messages) {
			if (m[1].equals(method)) {
				last = m[2];
			}
		}
		return last;
	}

	public static JSONObject unityJson(String method) throws Exception {
		return new JSONObject(unity(method));
	}
}
