/*
 * Bridges Unity game code to the SDK's Android screens. The do* methods start login, invite,
 * purchase, share and Facebook invite activities under fixed request codes. onActivityResult turns
 * results for codes 1, 2 and 5 into JSON strings sent to the Unity object "E758SDKController" as
 * LoginCallback or PurchaseCallback; codes 3, 4, 6 and the overlay-permission code 10 produce no
 * callback. The floating member service and Facebook app-event logging follow the pause/resume
 * cycle. onCreate must run before any do* method because it fills mActivity and mContext.
 */
package com.torretix.sdk.unity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.torretix.sdk.FbInviteActivity;
import com.torretix.sdk.FbLoginActivity;
import com.torretix.sdk.FbShareActivity;
import com.torretix.sdk.GooglePurchaseActivity;
import com.torretix.sdk.LineShareActivity;
import com.torretix.sdk.LoginActivity;
import com.torretix.sdk.MemberInviteActivity;
import com.torretix.sdk.PurchaseActivity;
import com.torretix.sdk.utils.MemberCenterService;
import com.torretix.sdk.utils.Util;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {

    /**
     * Both point at this activity once onCreate runs; until then they are null and every do*
     * launcher would throw.
     */
    Activity mActivity = null;
    Context mContext = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mContext = this;

        // 檢查是否在新版手機上啟用覆蓋畫面
        checkAlertView();
    }

    /**
     * 檢查是否在新版手機上啟用覆蓋畫面
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkAlertView() {
        // Overlay permission needs a runtime grant only from API 23 (M) on, so older versions skip
        // the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.canDrawOverlays(this))
            {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                // Request code 10 has no branch in onActivityResult, so the user's choice on the
                // settings page produces no callback.
                this.startActivityForResult(intent, 10);
            }
        }
    }

    // 啟動登入,註冊頁面
    public void doLogin() {

        Intent intent = new Intent(mContext, LoginActivity.class);

        // Request code 1 is shared with doInvite and doFBLogin, so all three land in the login
        // branch of onActivityResult.
        mActivity.startActivityForResult(intent, 1);
    }

    /**
     * 登出
     */
    public void logout()
    {
        // Logout is local only: it blanks the stored user_info and the Google and Facebook login
        // markers and signs out of the Facebook SDK. It starts no activity and sends no Unity
        // callback.
        Util.setPString(mContext, "user_info", "");
        LoginManager.getInstance().logOut();
        Util.setPString(mContext, "isGoogleLogin", "");
        Util.setPString(mContext, "isFacebookLogin", "");
    }

    // 邀請碼
    public void doInvite() {
        Intent intent = new Intent(mContext, MemberInviteActivity.class);
        mActivity.startActivityForResult(intent, 1);
    }

    // FB登入
    public void doFBLogin(String fbUserId, String fbToken) {
        Intent intent = new Intent(mContext, FbLoginActivity.class);
        Bundle bundle = new Bundle();
        // Token and user id go to FbLoginActivity, and its result comes back under code 1 like a
        // normal login.
        bundle.putString("fbToken", fbToken);
        bundle.putString("fbUserId", fbUserId);
        intent.putExtras(bundle);
        mActivity.startActivityForResult(intent, 1);
    }

    // 啟動計費頁面
    public void doPurchase(String facExtra) {

        Intent intent = new Intent(mContext, PurchaseActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("facExtra", facExtra);
        intent.putExtras(bundle);
        // Code 2 routes the result to the purchase branch, which reads ReturnMsgNo as a String
        // extra.
        mActivity.startActivityForResult(intent, 2);

    }

    // google 計費
    public void doGooglePurchase(String gPrdId, String ordId) {

        Intent intent = new Intent(mContext, GooglePurchaseActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("gPrdId", gPrdId);
        bundle.putString("gOrdId", ordId);
        intent.putExtras(bundle);
        // Code 5 keeps Google purchases apart from code 2, because their result carries
        // ReturnMsgNo as an int and adds OrdId and gameOrdId.
        mActivity.startActivityForResult(intent, 5);

    }

    // 分享FB
    public void doFBShare(String appId, String ShareMessage, String ShareName, String ShareCaption, String ShareLink,
            String ShareIcon) {
        Intent intent = new Intent(mContext, FbShareActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("appId", appId);
        bundle.putString("ShareMessage", ShareMessage);
        bundle.putString("ShareName", ShareName);
        bundle.putString("ShareCaption", ShareCaption);
        bundle.putString("ShareLink", ShareLink);
        bundle.putString("ShareIcon", ShareIcon);

        intent.putExtras(bundle);
        mActivity.startActivityForResult(intent, 3);

    }

    // FB邀请
    public void doFBInvited(String amount, String fbUserId) {
        Intent intent = new Intent(mContext, FbInviteActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("amount", amount);
         bundle.putString("fbUserId", fbUserId);
        intent.putExtras(bundle);
        mActivity.startActivityForResult(intent, 6);

    }

    // Line分享
    public void doLineShare(String ShareMessage) {

        Intent intent = new Intent(mContext, LineShareActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("ShareMessage", ShareMessage);
        intent.putExtras(bundle);
        mActivity.startActivityForResult(intent, 4);

    }

    //啟動懸浮選單服務
    public void startMemberService()
    {
        // Runs only when Settings.IsFloatMenuOpen is set; onResume repeats this check inline.
        if(com.torretix.sdk.Settings.IsFloatMenuOpen) {
            startService(new Intent(getApplication(), MemberCenterService.class));
        }
    }

    //關閉懸浮選單服務
    public void stopMemberService()
    {
        if(com.torretix.sdk.Settings.IsFloatMenuOpen) {
            // Any exception from stopService is swallowed, so onPause always goes on to the
            // app-events call.
            try {
                stopService(new Intent(getApplication(), MemberCenterService.class));
            }
            catch (Exception e)
            {
            }

        }
    }

    // 註冊登入回跳+計費彈跳
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 註冊登入回跳
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {

                // A missing ReturnMsgNo defaults to -99, and any value other than 1 sends no
                // callback at all.
                Integer ReturnMsgNo = data.getIntExtra("ReturnMsgNo", -99);
                if (ReturnMsgNo == 1) {

                    String otp = data.getStringExtra("E758_otp");
                    String uid = data.getStringExtra("E758_uid");
                    String aid = data.getStringExtra("E758_aid");
                    // A missing extra is concatenated as the text null, e.g. an absent uid gives
                    // "uid" : "null"; State "1" marks success.
                    String json ="{ \"StateMsg\":\"Success\", \"uid\" : \""+uid+"\",\"aid\" : \""+aid+"\", \"otp\" : \""+otp+"\", \"State\" : \""+"1"+"\"}";
                    UnityPlayer.UnitySendMessage("E758SDKController", "LoginCallback", json);

                }

            }
            if (resultCode == RESULT_CANCELED) {

                // A cancel always reports State "-11" with empty uid, aid and otp, whether or not
                // data exists.
                String json ="{ \"StateMsg\":\"Success\", \"uid\" : \""+""+"\",\"aid\" : \""+""+"\", \"otp\" : \""+""+"\", \"State\" : \""+"-11"+"\"}";
                UnityPlayer.UnitySendMessage("E758SDKController", "LoginCallback", json);
            }
        }

        // 計費回跳
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                String ReturnMsgNo = data.getStringExtra("ReturnMsgNo");
                String OrdId = data.getStringExtra("E758_tradeSeq");
                // extraData is always empty on this path. State is whatever string ReturnMsgNo
                // holds, so a missing extra gives State "null".
                String gameOrdId = "";
                String json ="{ \"StateMsg\":\"Success\", \"TradeId1758\" : \""+OrdId+"\",\"extraData\" : \""+gameOrdId+"\", \"State\" : \""+ReturnMsgNo+"\"}";
                UnityPlayer.UnitySendMessage("E758SDKController", "PurchaseCallback", json);
            }
            if (resultCode == RESULT_CANCELED) {
                // Missing extras, or no result intent at all, fall back to State "-20" and the literal id "null".
                if (data == null) data = new Intent();
                String ReturnMsgNo = (data.getStringExtra("ReturnMsgNo") != null? data.getStringExtra("ReturnMsgNo"):"-20");
                String OrdId = (data.getStringExtra("E758_tradeSeq") != null ? data.getStringExtra("E758_tradeSeq"):"null");
                String gameOrdId = "";
                String json ="{ \"StateMsg\":\"Success\", \"TradeId1758\" : \""+OrdId+"\",\"extraData\" : \""+gameOrdId+"\", \"State\" : \""+ReturnMsgNo+"\"}";
                UnityPlayer.UnitySendMessage("E758SDKController", "PurchaseCallback", json);

            }

        }

        // Google計費回跳
        if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                // ReturnMsgNo is an int extra here and is turned into text, so a missing value
                // reports State "-99".
                String ReturnMsgNo = String.valueOf(data.getIntExtra("ReturnMsgNo", -99));
                String OrdId = data.getStringExtra("OrdId");
                String gameOrdId = data.getStringExtra("gameOrdId");
                String json ="{ \"StateMsg\":\"Success\", \"TradeId1758\" : \""+OrdId+"\",\"extraData\" : \""+gameOrdId+"\", \"State\" : \""+ReturnMsgNo+"\"}";
                UnityPlayer.UnitySendMessage("E758SDKController", "PurchaseCallback", json);
            }
            if (resultCode == RESULT_CANCELED) {
                // With no result intent, State becomes "-20" and both ids become the text "null".
                if (data == null) data = new Intent();
                String ReturnMsgNo = String.valueOf(data.getIntExtra("ReturnMsgNo", -20));
                String OrdId = (data.getStringExtra("OrdId") != null ? data.getStringExtra("OrdId"):"null");
                String gameOrdId = (data.getStringExtra("gameOrdId") != null ? data.getStringExtra("gameOrdId"):"null");
                String json ="{ \"StateMsg\":\"Success\", \"TradeId1758\" : \""+OrdId+"\",\"extraData\" : \""+gameOrdId+"\", \"State\" : \""+ReturnMsgNo+"\"}";
                UnityPlayer.UnitySendMessage("E758SDKController", "PurchaseCallback", json);

            }

        }

    } // END of onActivityResult

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the service on pause and restarting it on resume ties the floating menu to the
        // foreground; Facebook app events are deactivated and activated in the same pairing.
        stopMemberService();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same flag check as startMemberService, written inline rather than calling it.
        if(com.torretix.sdk.Settings.IsFloatMenuOpen){
            startService(new Intent(getApplication(), MemberCenterService.class));
        }
        AppEventsLogger.activateApp(this);
    }
}
