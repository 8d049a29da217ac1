/*
 * Static helpers for the SDK: second-based timestamps, a local IP lookup, hex digests, a plain
 * HTTP GET, one private preferences file, and a comma-joined session string read from it by
 * position. They also keep a SQLite table of Google trades, where each write opens the database,
 * makes sure the table exists, runs one statement and closes it again. CheckResave reads the rows
 * whose status is 2 and starts GoogleConfirmIntentService once for each, passing the row's _id so
 * that the service can refer back to that row. purchaseTracker sends one transaction hit and one
 * item hit to Google Analytics for a purchase.
 */
package com.torretix.sdk.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

/**
 * Static helpers shared by the SDK screens: hashing, HTTP, preferences, the stored session
 * ("otp,aid,uid,hash" under user_info) and the store of Google trades waiting for a confirm.
 */
public class Util {

	/**
	 * Every preference read and write in this class goes through this one file, opened in private
	 * mode.
	 */
	private static final String PREFS_NAME = "com_torretix_sdk";
	private static final String DB_NAME = "E758TradeSQL";
	private static final String TABLE_NAME = "E758Trade";

	/**
	 * Integer division drops the milliseconds, so 5999 ms gives "5".
	 */
	public static String timestamp() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/**
	 * First address of a non-loopback interface, "" when there is none.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					// Skips loopback addresses and any address whose family differs from the one
					// asked for: true keeps only Inet4Address, false keeps only the others.
					if (addr.isLoopbackAddress() || (addr instanceof Inet4Address) != useIPv4) {
						continue;
					}
					String host = addr.getHostAddress();
					// Cuts an IPv6 zone suffix, so "fe80::1%wlan0" becomes "fe80::1"; an address
					// with no '%' is returned whole.
					int zone = host.indexOf('%');
					return zone < 0 ? host : host.substring(0, zone);
				}
			}
		} catch (Exception e) {
		}
		// Reached when no address matched or when listing the interfaces threw, since the catch
		// swallows every exception.
		return "";
	}

	public static String sha256(String s) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// Hashes the UTF-8 bytes, and hex turns the 32-byte digest into 64 lowercase hex
		// characters.
		return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8")));
	}

	public static String MD5(String s) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// Same as sha256, but the 16-byte digest becomes 32 hex characters.
		return hex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Formatter treats a negative byte as unsigned, so -1 prints as "ff" and every byte
			// gives exactly two characters.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/**
	 * HTTP GET, the body as text. A status that is not 2xx throws.
	 */
	public static String getJson(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Connecting and each read give up after 15 seconds and throw, so one call can wait for at
		// most about 15 seconds to connect, plus up to 15 seconds for each read.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		try {
			// For an error status, HttpURLConnection throws an IOException here, so callers get no
			// error body.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			// The body is always decoded as UTF-8, whatever charset the response declares.
			return out.toString("UTF-8");
		} finally {
			// The connection is disconnected in the finally block, so this also happens when
			// reading throws.
			conn.disconnect();
		}
	}

	public static void setPString(Context ctx, String key, String value) {
		// commit writes to disk before returning.
		ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static String getPString(Context ctx, String key) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	public static boolean getInstalledApp(Context ctx, String packageName) {
		try {
			ctx.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static String getUserInfo(Context ctx, int index) {
		String[] args = getPString(ctx, "user_info").split(",");
		// Fields are read by position, so "abc,12" gives "abc" for index 0, "12" for index 1 and
		// "" for index 2.
		return index < args.length ? args[index] : "";
	}

	public static String getOtp(Context ctx) {
		return getUserInfo(ctx, 0);
	}

	public static String getAccountId(Context ctx) {
		return getUserInfo(ctx, 1);
	}

	public static String getUserId(Context ctx) {
		return getUserInfo(ctx, 2);
	}

	public static boolean isLoggedin(Context ctx) {
		// Any non-empty user_info counts as logged in, even a value with fewer than three fields.
		return !getPString(ctx, "user_info").equals("");
	}

	public static boolean isGoogleLogin(Context ctx) {
		return !getPString(ctx, "isGoogleLogin").equals("");
	}

	public static boolean isFacebookLogin(Context ctx) {
		return !getPString(ctx, "isFacebookLogin").equals("");
	}

	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	private static SQLiteDatabase openTradeDb(Context ctx) {
		SQLiteDatabase db = ctx.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		// Running this on every open means no write or query needs a separate setup step. The
		// autoincrement _id is the id that AddData returns and that EditData and DeletData take.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " tradeSeq TEXT, gOrdId TEXT, orderId TEXT, purchaseData TEXT, dataSignature TEXT, status INTEGER)");
		return db;
	}

	private static ContentValues tradeValues(String tradeSeq, String gOrdId, String orderId, String purchaseData,
			String dataSignature, int status) {
		ContentValues values = new ContentValues();
		values.put("tradeSeq", tradeSeq);
		values.put("gOrdId", gOrdId);
		values.put("orderId", orderId);
		values.put("purchaseData", purchaseData);
		values.put("dataSignature", dataSignature);
		values.put("status", status);
		return values;
	}

	/**
	 * Stores a trade; status 1 is started, 2 is consumed and waiting for the server's confirm.
	 */
	public static long AddData(Context ctx, String tradeSeq, String gOrdId, String orderId, String purchaseData,
			String dataSignature, int status) {
		SQLiteDatabase db = openTradeDb(ctx);
		try {
			// SQLiteDatabase.insert returns the new _id, or -1 when the insert fails.
			return db.insert(TABLE_NAME, null, tradeValues(tradeSeq, gOrdId, orderId, purchaseData, dataSignature, status));
		} finally {
			db.close();
		}
	}

	public static void EditData(Context ctx, long id, String tradeSeq, String gOrdId, String orderId,
			String purchaseData, String dataSignature, int status) {
		SQLiteDatabase db = openTradeDb(ctx);
		try {
			// All six columns are overwritten, so callers must pass every value again, not only
			// the one that changed.
			db.update(TABLE_NAME, tradeValues(tradeSeq, gOrdId, orderId, purchaseData, dataSignature, status),
					"_id = ?", new String[] { String.valueOf(id) });
		} finally {
			db.close();
		}
	}

	public static void DeletData(Context ctx, long id) {
		SQLiteDatabase db = openTradeDb(ctx);
		try {
			// An id with no matching row deletes nothing and does not throw.
			db.delete(TABLE_NAME, "_id = ?", new String[] { String.valueOf(id) });
		} finally {
			db.close();
		}
	}

	/**
	 * Sends every consumed trade that the server has not confirmed yet to GoogleConfirmIntentService.
	 */
	public static void CheckResave(Context ctx) {
		SQLiteDatabase db = openTradeDb(ctx);
		try {
			Cursor c = db.query(TABLE_NAME, new String[] { "_id", "tradeSeq", "orderId", "purchaseData", "dataSignature" },
					"status = ?", new String[] { "2" }, null, null, null);
			while (c.moveToNext()) {
				Intent intent = new Intent(ctx, GoogleConfirmIntentService.class);
				// db_id carries the row's _id, so the service can edit or delete this exact row.
				intent.putExtra("db_id", c.getLong(0));
				intent.putExtra("tradeSeq", c.getString(1));
				intent.putExtra("orderId", c.getString(2));
				intent.putExtra("purchaseData", c.getString(3));
				intent.putExtra("dataSignature", c.getString(4));
				ctx.startService(intent);
			}
			c.close();
		} finally {
			db.close();
		}
	}

	public static void purchaseTracker(Activity activity, String store, String tradeId, int price, String sku,
			String name) {
		// The tracking id is looked up by the resource name ga_trackingId at run time, and a new
		// Tracker is built on each call.
		Tracker tracker = GoogleAnalytics.getInstance(activity).newTracker(activity.getString(
				activity.getResources().getIdentifier("ga_trackingId", "string", activity.getPackageName())));
		// The same price is sent as the transaction revenue and as the item price, and both hits
		// share tradeId.
		tracker.send(new HitBuilders.TransactionBuilder().setTransactionId(tradeId).setAffiliation(store)
				.setRevenue(price).build());
		tracker.send(new HitBuilders.ItemBuilder().setTransactionId(tradeId).setName(name).setSku(sku)
				.setPrice(price).build());
	}
}
