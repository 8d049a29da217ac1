/*
 * Runs a floating member-center button as system overlay windows. onCreate stops the service
 * unless the user is logged in and either the "com.android.chrome" package is reported installed
 * or Util.hasKitKat returns true. It then adds a collapsed icon at the left screen edge and a
 * hidden menu layout to the WindowManager. Dragging moves the icon vertically and stores its
 * height in lastY. A tap shows the full icon, places the menu beside it and opens a popup whose
 * dismissal collapses both again. Menu buttons open activities, four of them a WebViewActivity
 * with a signed login URL, and a background request decides whether the invite button stays
 * visible.
 */
package com.torretix.sdk.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.torretix.sdk.CasinoBoardActivity;
import com.torretix.sdk.CheckRestoreActivity;
import com.torretix.sdk.MemberDiscussActivity;
import com.torretix.sdk.MemberFBInviteActivity;
import com.torretix.sdk.MemberInviteActivity;
import com.torretix.sdk.Settings;
import com.torretix.sdk.WebViewActivity;
import com.torretix.sdk.cocos2d.MainActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class MemberCenterService extends Service implements View.OnClickListener {

	/**
	 * Set true when an ACTION_DOWN comes within 300 ms of the previous one, false otherwise.
	 */
	boolean mHasDoubleClicked = false; 
	long lastPressTime;
	/**
	 * bBmp is the full icon shown while the menu is open; sBmp is the cropped, rotated icon shown
	 * while collapsed.
	 */
	Bitmap bBmp,sBmp;
	public static int ID_NOTIFICATION = 2018;
	Context mContext;
	String _gameId, _facId, _facKey;
	/**
	 * Last vertical position of the icon window; the drag, expand, collapse and menu placement
	 * code all read it, so the icon and menu reopen at the height where the user left them.
	 */
	int lastY = 50;
	/**
	 * Replaced in onCreate by a fraction of the screen width; 100 is only the value before that.
	 */
	int iconWidth = 100;
	WindowManager windowManager;
	/**
	 * Layout of the icon window; expand and collapse assign a new object here rather than changing
	 * the old one.
	 */
	WindowManager.LayoutParams params;
	ImageView chatHead;
	LinearLayout menuBody;
	PopupWindow popup;
	Button b1, b2, b3, b4, b5, b6, b7, b8, b9, b10;
	TextView t1, t2;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;

		// Stopping before any view is created leaves chatHead null, which onDestroy uses to skip
		// all removal.
		if (!Util.isLoggedin(mContext)) {
			stopSelf();
			return;
		}

		if (!Util.getInstalledApp(mContext, "com.android.chrome") && !Util.hasKitKat()) {
			stopSelf();
			return;
		}

		windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displaymetrics = getApplicationContext().getResources().getDisplayMetrics();
		int dWidth = displaymetrics.widthPixels;
		int dHeight = displaymetrics.heightPixels;

		// Example: a 1080 px wide portrait screen gives 1080/7 = 154, so the collapsed window is
		// 77 x 154 px; a 1920 px wide landscape screen gives 1920/9 = 213.
		if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
			iconWidth=dWidth/9;
		}else{
			iconWidth=dWidth/7;
		}

		// getIdentifier returns 0 for a missing name and getString(0) throws, so the host app must
		// define these three string resources.
		int resId = getResources().getIdentifier("E758_game_id", "string", getPackageName());
		_gameId = this.getString(resId);
		resId = getResources().getIdentifier("E758_fac_id", "string", getPackageName());
		_facId = this.getString(resId);
		resId = getResources().getIdentifier("E758_fac_key", "string", getPackageName());
		_facKey = this.getString(resId);


		resId = getResources().getIdentifier("gin_3", "drawable", getPackageName());
		bBmp = BitmapFactory.decodeResource(getResources(),resId);

		// collapsed icon: upper part of the full icon, rotated by 90 degrees
		Bitmap tp= Bitmap.createBitmap(bBmp, 0, 0, bBmp.getWidth(),bBmp.getHeight()/2 +30);

		Matrix mat = new Matrix();
		mat.postRotate(90);

		// For a 200 x 200 icon, tp is 200 x 130 (half the height plus 30 px), and the 90 degree
		// rotation turns it into 130 x 200, tall and narrow like the collapsed window; an icon
		// under 60 px tall would make the crop exceed the bitmap and throw.
		sBmp=Bitmap.createBitmap(tp, 0, 0, tp.getWidth(), tp.getHeight(), mat, true);


		chatHead = new ImageView(this);

		chatHead.setImageBitmap(sBmp);
		// TYPE_SYSTEM_ALERT draws over other apps, and FLAG_NOT_FOCUSABLE keeps key input with the
		// app underneath.
		params = new WindowManager.LayoutParams(
				iconWidth/2, 
				iconWidth, 
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSPARENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;        
		params.x = 0;
		params.y = lastY;
		// paramsF holds the params object that existed when this listener was made.
		chatHead.setOnTouchListener(new View.OnTouchListener() {
			private WindowManager.LayoutParams paramsF = params;
			private int initialX;
			private int initialY;
			private float initialTouchX;
			private float initialTouchY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					long pressTime = System.currentTimeMillis();

					// If double click...
					if (pressTime - lastPressTime <= 300) {

						mHasDoubleClicked = true;
					} else {     // If not double click....
						mHasDoubleClicked = false;
					}
					lastPressTime = pressTime;

					// The window position and raw finger position at touch-down are the base that
					// later moves are measured from.
					initialX = paramsF.x;
					initialY = paramsF.y;
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					// a drag is consumed here, so that only a tap opens the menu
					if (Math.abs(event.getRawY() - initialTouchY) > ViewConfiguration.get(mContext).getScaledTouchSlop())
						return true;
					break;
				case MotionEvent.ACTION_MOVE:
					paramsF.x = 0;
					// Only vertical travel counts and x stays pinned to the edge; example: a start
					// y of 50 and a finger moved 120 px down put the icon at y 170, with no
					// clamping to the screen.
					paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
					windowManager.updateViewLayout(chatHead, paramsF);
					lastY=paramsF.y;
					break;
				}
				// Returning false passes events on to the view's own handling, which turns a short
				// down/up into the click below; only an ACTION_UP that ends a drag is swallowed.
				return false;
			}

		});

		chatHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Expanding swaps in the full bitmap and a square iconWidth window, moved 5 px off
				// the edge at the saved height.
				chatHead.setImageBitmap(bBmp);

				params = new WindowManager.LayoutParams(
						iconWidth, 
						iconWidth, 
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSPARENT);
				params.gravity = Gravity.TOP | Gravity.LEFT;        
				params.x = 5;
				params.y = lastY;
				windowManager.updateViewLayout(chatHead, params);
				initiatePopupWindow(chatHead);
			}
		});

		try {
			// If the system refuses the overlay, the failure is only logged, and the service keeps
			// running with no visible icon.
			windowManager.addView(chatHead, params);
		} catch (Exception ex) {
			Log.e("MemberCenter", ex.getMessage());
		}

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The menu is a second overlay window; the layout must contain every button and text id
		// looked up below, or findViewById returns null and the setup calls after it throw.
		menuBody = (LinearLayout) layoutInflater.inflate(
				getResources().getIdentifier("com_torretix_sdk_menu", "layout", getPackageName()), null);

		b1 = (Button) menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_b1", "id", getPackageName()));
		b2 = (Button) menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_b2", "id", getPackageName()));
		b3 = (Button) menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_b3", "id", getPackageName()));
		b4 = (Button) menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_b4", "id", getPackageName()));
		b5 = (Button) menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_b5", "id", getPackageName()));
		b6 = (Button) menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_b6", "id", getPackageName()));
		b7 = (Button) menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_b7", "id", getPackageName()));
		b8 = (Button) menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_b8", "id", getPackageName()));
		b9 = (Button) menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_b9", "id", getPackageName()));
		b10 = (Button) menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_b10", "id", getPackageName()));

		t1 = (TextView) menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_t1", "id", getPackageName()));
		t2 = (TextView) menuBody.findViewById(getResources().getIdentifier("com_torretix_sdk_menu_t2", "id", getPackageName()));

		t1.setText(Util.getAccountId(this));
		t2.setText("Lv1");
		// All ten buttons send their clicks to this service's onClick, which tells them apart by
		// resource id.
		b1.setOnClickListener(this);
		b2.setOnClickListener(this);
		b3.setOnClickListener(this);
		b4.setOnClickListener(this);
		b5.setOnClickListener(this);
		b6.setOnClickListener(this);
		b7.setOnClickListener(this);
		b8.setOnClickListener(this);
		b9.setOnClickListener(this);
		b10.setOnClickListener(this);

		LayoutParams params_txt = new LayoutParams
			(LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.TYPE_SYSTEM_ALERT,
					LayoutParams.FLAG_NOT_FOCUSABLE|LayoutParams.FLAG_LAYOUT_NO_LIMITS|LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
					PixelFormat.TRANSPARENT);
		params_txt.gravity = Gravity.TOP | Gravity.LEFT;        
		// The menu is added hidden and only shown when the icon is tapped.
		menuBody.setVisibility(View.GONE);
		try {
			windowManager.addView(menuBody, params_txt);
		} catch (Exception ex) {
			Log.e("MemberCenter", ex.getMessage());
		}

		//check user Invited
		CheckUserInvited ud = new CheckUserInvited();
		// Started after the buttons are bound, because onPostExecute changes b6.
		ud.execute();



		// Buttons are hidden by login type and by settings flags; b6 can also be hidden later by
		// CheckUserInvited, and either path is enough to hide it.
		if (!Util.isGoogleLogin(mContext))
			b7.setVisibility(View.GONE);
		
		if(!Settings.IsCasino)
			b9.setVisibility(View.GONE);

		if(!Settings.IsCanInvite){
			b8.setVisibility(View.GONE);
			b6.setVisibility(View.GONE);
		}

	}

	/**
	 * Asks the server whether the user was already invited; any failure counts as true, so the
	 * invite button stays visible only when the server explicitly answers false.
	 */
	private class CheckUserInvited extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean bValue = true;
			String userId = Util.getUserId(mContext);
			String timeStamp = Util.timestamp();
			String hash = "";
			try {
				// The hash covers facId, userId, timestamp and facKey in that order; facKey itself
				// is not put in the URL, and a failed digest leaves hash empty.
				hash = Util.sha256(_facId + userId + timeStamp + _facKey);
			} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			}

			try {
				String url = Settings.MEMBER_IS_INVITED_URL + "?facId=" + _facId
						+ "&userId=" + userId + "&timestamp=" + timeStamp
						+ "&hash=" + hash;
				String retSrc = Util.getJson(url);
				JSONObject json_data = new JSONObject(retSrc);
				bValue = json_data.getBoolean("IsUserInvited");
			} catch (IOException e) {
				bValue = true;
			} catch (Exception e) {
				bValue = true;
			}
			return bValue;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread and can only hide b6, never show it again.
			if(result){
				b6.setVisibility(View.GONE);
			}
		}
	}

	private void initiatePopupWindow(View anchorView) {
		// Places the menu to the right of the expanded icon at the same height; example: iconWidth
		// 154 and lastY 170 put its top-left corner at (154, 170).
		LayoutParams params_txt = (LayoutParams) menuBody.getLayoutParams();
		params_txt.x = iconWidth;
		params_txt.y = lastY;
		menuBody.setVisibility(View.VISIBLE);
		windowManager.updateViewLayout(menuBody, params_txt);


		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View ll = layoutInflater.inflate(
				getResources().getIdentifier("com_torretix_sdk_menu_body", "layout", getPackageName()), null);

		// The focusable popup, with a background set and outside touches enabled, closes on a
		// touch outside it, and the listener below then collapses the overlay.
		popup = new PopupWindow(ll, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setOutsideTouchable(true);
		// Restores exactly the collapsed layout built in onCreate, at the current lastY, and hides
		// the menu again.
		popup.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				chatHead.setImageBitmap(sBmp);
				params = new WindowManager.LayoutParams(
						iconWidth/2, 
						iconWidth, 
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSPARENT);
				params.gravity = Gravity.TOP | Gravity.LEFT;        
				params.x = 0;
				params.y = lastY;
				windowManager.updateViewLayout(chatHead, params);

				LayoutParams params_txt = (LayoutParams) menuBody.getLayoutParams();
				menuBody.setVisibility(View.GONE);
				windowManager.updateViewLayout(menuBody, params_txt);

			}
		});

		popup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		



		// The anchor view only supplies a window token; the popup is placed at the screen's
		// top-left corner.
		popup.showAtLocation(anchorView, Gravity.TOP | Gravity.LEFT, 0, 0);
	}


	/**
	 * Builds an ongoing notification whose tap starts this service again; posting with the same
	 * ID_NOTIFICATION replaces any earlier one.
	 */
	public void createNotification() {
		PendingIntent notificationIntent = PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(), MemberCenterService.class), 0);

		Notification notification = new Notification(getResources().getIdentifier("gin", "drawable", getPackageName()), "Click to start launcher", System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;

		notification.contentIntent = notificationIntent;

		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(ID_NOTIFICATION, notification);
	}

	@Override
	public void onClick(View v) {
		String uid = Util.getUserId(mContext);		
		String aid = Util.getAccountId(mContext);
		String otp = Util.getOtp(mContext);
		String timeStamp = Util.timestamp();
		// The four web buttons send every input of this hash except facKey, plus the hash itself,
		// so the server can recompute it; a failed digest leaves hash empty.
		String hashSource = _facId + _gameId + otp + aid + uid + timeStamp
				+ _facKey;
		String hash = "";
		try {
			hash = Util.sha256(hashSource);
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}

		// Ids are resolved by name at click time, and each test stands alone, so a view runs only
		// the branch whose id it has.
		if (v.getId() == getResources().getIdentifier("com_torretix_sdk_menu_b1", "id", getPackageName())) {			
			Intent intent = new Intent(this, WebViewActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Service context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("showClose", true);
			// Query values are joined without URL encoding; buttons b1 to b4 differ only in the
			// path given as u.
			intent.putExtra("1758sdk_url",
					"https://sdk.gameportal.example/Account/LoginWithOtp?facId=" + _facId 
					+ "&gameId=" + _gameId
					+ "&uid=" + uid
					+ "&otp=" + otp
					+ "&aid=" + aid
					+ "&t=" + timeStamp 
					+ "&h=" + hash 
					+ "&u=/Query/TradeList");
			startActivity(intent);
		}
		if (v.getId() == getResources().getIdentifier("com_torretix_sdk_menu_b2", "id", getPackageName())) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("showClose", true);
			intent.putExtra("1758sdk_url",
					"https://sdk.gameportal.example/Account/LoginWithOtp?facId=" + _facId 
					+ "&gameId=" + _gameId
					+ "&uid=" + uid
					+ "&otp=" + otp
					+ "&aid=" + aid
					+ "&t=" + timeStamp 
					+ "&h=" + hash 
					+ "&u=/QandA/");
			startActivity(intent);

		}
		if (v.getId() == getResources().getIdentifier("com_torretix_sdk_menu_b3", "id", getPackageName())) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("showClose", true);
			intent.putExtra("1758sdk_url",
					"https://sdk.gameportal.example/Account/LoginWithOtp?facId=" + _facId 
					+ "&gameId=" + _gameId
					+ "&uid=" + uid
					+ "&otp=" + otp
					+ "&aid=" + aid
					+ "&t=" + timeStamp 
					+ "&h=" + hash 
					+ "&u=/Support/Form/");
			startActivity(intent);
		}
		if (v.getId() == getResources().getIdentifier("com_torretix_sdk_menu_b4", "id", getPackageName())) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("showClose", true);
			intent.putExtra("1758sdk_url",
					"https://sdk.gameportal.example/Account/LoginWithOtp?facId=" + _facId 
					+ "&gameId=" + _gameId
					+ "&uid=" + uid
					+ "&otp=" + otp
					+ "&aid=" + aid
					+ "&t=" + timeStamp 
					+ "&h=" + hash 
					+ "&u=/Support/MyForm/ConfirMail");
			startActivity(intent);
		}
		if (v.getId() == getResources().getIdentifier("com_torretix_sdk_menu_b5", "id", getPackageName())) {
			Intent intent = new Intent(this, MemberDiscussActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		if (v.getId() == getResources().getIdentifier("com_torretix_sdk_menu_b6", "id", getPackageName())) {
			Intent intent = new Intent(this, MemberInviteActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		if (v.getId() == getResources().getIdentifier("com_torretix_sdk_menu_b7", "id", getPackageName())) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle bundle = new Bundle();
			// b7 opens MainActivity with a "type" extra of 7 for it to act on.
			bundle.putInt("type", 7);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		if (v.getId() == getResources().getIdentifier("com_torretix_sdk_menu_b8", "id", getPackageName())) {
			Intent intent = new Intent(this, MemberFBInviteActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		if (v.getId() == getResources().getIdentifier("com_torretix_sdk_menu_b9", "id", getPackageName())) {
			Intent intent = new Intent(this, CasinoBoardActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		if (v.getId() == getResources().getIdentifier("com_torretix_sdk_menu_b10", "id", getPackageName())) {
			Intent intent = new Intent(this, CheckRestoreActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// chatHead is null when onCreate stopped early, so nothing was added and nothing needs
		// removing.
		if (chatHead != null) {
			// The popup is dismissed first because its dismiss listener updates both overlay
			// views, which must still be attached at that point.
			if (popup != null)
				popup.dismiss();
			// a view that the system refused in onCreate has no parent and is not removed
			if (chatHead.getParent() != null)
				windowManager.removeView(chatHead);
			if (menuBody.getParent() != null)
				windowManager.removeView(menuBody);
		}
	}

}
