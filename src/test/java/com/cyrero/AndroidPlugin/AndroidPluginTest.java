/*
 * Robolectric tests for AndroidPlugin and PhoneInfo. setUp gives the fake device an IMEI, a
 * Bluetooth address and the READ_PHONE_STATE permission before the plugin is initialised with the
 * application. Every plugin call runs through script on a new thread that has its own Looper, and
 * that thread is joined before the result is read. The tests check the clipboard round trip,
 * installed-package lookup, the root and emulator answers, and the device strings and UUID that
 * PhoneInfo reports.
 */
package com.cyrero.AndroidPlugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidPluginTest {

	static final String IMEI = "356938035643809";
	/**
	 * Field initialisers run again for each test instance, so every test gets the telephony shadow
	 * of that test's application.
	 */
	Application app = RuntimeEnvironment.getApplication();
	ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));

	@Before
	public void setUp() {
		// The permission, IMEI and Bluetooth state are set before InitCodAndroidPlugin is called.
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
		telephony.setDeviceId(IMEI);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("AC:5F:3E:12:34:56");
		AndroidPlugin.InitCodAndroidPlugin(app);
	}

	// on a thread with a looper of its own, as Unity's scripting thread calls it
	private static Object script(Callable<Object> call) throws Exception {
		// Wrapping the call in a FutureTask lets an exception thrown on the worker thread come
		// back out of get() as an ExecutionException.
		FutureTask<Object> task = new FutureTask<>(call);
		Thread thread = new Thread(() -> {
			// Looper.prepare must run on the worker thread before the call.
			Looper.prepare();
			task.run();
		});
		thread.start();
		// The thread is joined first, so get() returns at once and never blocks.
		thread.join();
		return task.get();
	}

	private static void build(String model, String hardware, String device) {
		// The fingerprint is built from the model and the device.
		ShadowBuild.setFingerprint("google/" + model + "/" + device + ":14/UQ1A.240205.004/11269751:user/release-keys");
		ShadowBuild.setModel(model);
		ShadowBuild.setHardware(hardware);
		ShadowBuild.setManufacturer("Google");
		ShadowBuild.setBrand("google");
		ShadowBuild.setDevice(device);
		ShadowBuild.setProduct(model);
	}

	@Test
	public void clipboardGivesTheLastTextSet() throws Exception {
		// The static clipboard is cleared so this test does not see a clipboard left by an earlier
		// test.
		ClipboardPlugin.mClipboard = null;
		// The expected text starts with "|", so the first read, before any set, must turn into an
		// empty string; the final true is the value that post returned.
		assertEquals("|abc 123|xyz|true", script(() -> {
			Object before = AndroidPlugin.GetClipboardStr();
			AndroidPlugin.SetClipboardStr("abc 123");
			Object first = AndroidPlugin.GetClipboardStr();
			AndroidPlugin.SetClipboardStr("xyz");
			// the thread's own looper still takes work
			return before + "|" + first + "|" + AndroidPlugin.GetClipboardStr() + "|" + new Handler(Looper.myLooper()).post(() -> {});
		}));
		// After the calls from the worker thread, the clipboard still works when it is called
		// straight from the main thread.
		AndroidPlugin.SetClipboardStr("from the main thread");
		assertEquals("from the main thread", AndroidPlugin.GetClipboardStr());
	}

	@Test
	public void installedAppIsFound() throws Exception {
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.game";
		shadowOf(app.getPackageManager()).installPackage(game);
		assertEquals(true, script(() -> AndroidPlugin.GetIsInstallApp("com.example.game")));
		assertEquals(false, script(() -> AndroidPlugin.GetIsInstallApp("com.example.other")));
	}

	@Test
	public void notRootedWithoutSu() throws Exception {
		// "0" is the not-rooted answer, checked on a device that has no su.
		assertEquals("0", script(AndroidPlugin::GetRooted));
	}

	@Test
	public void emulatorToldFromBuildValues() throws Exception {
		// setProperty returns the old value, which the finally block puts back so other tests see
		// the real kernel version.
		String kernel = System.setProperty("os.version", "5.10");
		try {
			// These are consistent values from a real phone, with model, hardware and device all
			// set to panther.
			build("panther", "panther", "panther");
			assertEquals(false, script(AndroidPlugin::GetIsImitator));
			// a phone with Bluetooth off, or without the right to read its IMEI, is still a phone
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
			telephony.setReadPhoneStatePermission(false);
			assertEquals(false, script(AndroidPlugin::GetIsImitator));
			// These are the build values of Google's x86 emulator, with ranchu as the hardware.
			build("sdk_gphone_x86", "ranchu", "generic_x86");
			assertEquals(true, script(AndroidPlugin::GetIsImitator));
		} finally {
			System.setProperty("os.version", kernel);
		}
	}

	@Test
	public void phoneInfoReadsTheDevice() throws Exception {
		String androidId = "9774d56d682e549c", simSerial = "8988692012345678901";
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		telephony.setSimSerialNumber(simSerial);
		telephony.setLine1Number("0912345678");
		telephony.setSubscriberId("466920123456789");
		telephony.setIsNetworkRoaming(true);
		telephony.setNetworkCountryIso("tw");
		telephony.setNetworkOperator("46692");
		telephony.setNetworkOperatorName("Carrier");
		telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		PhoneInfo info = new PhoneInfo();
		info.SetContext(app);
		// The expected string follows the order of the calls: setIsNetworkRoaming(true) gives
		// "Roaming" and PHONE_TYPE_GSM gives "GSM".
		assertEquals(String.join(" ", androidId, IMEI, simSerial, "0912345678 466920123456789 Roaming tw 46692 Carrier GSM AC:5F:3E:12:34:56"),
			script(() -> String.join(" ", info.GetAndroidId(), info.GetIMEI(), info.GetSIMSN(), info.GetLineNumber(), info.GetIMSI(),
				info.GetRoamingStatus(), info.GetCountry(), info.GetOperator(), info.GetISP(), info.GetPhoneType(), info.GetBluetoothAddress())));
		// The expected UUID uses androidId's hash as the high 64 bits, and the IMEI hash shifted
		// left 32 bits, ORed with the SIM serial hash, as the low 64 bits.
		assertEquals(new UUID(androidId.hashCode(), ((long) IMEI.hashCode() << 32) | simSerial.hashCode()).toString(), script(info::GetUUID));
	}
}
