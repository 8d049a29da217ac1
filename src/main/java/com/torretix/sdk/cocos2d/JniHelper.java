/*
 * Starts the cocos2d-side SDK screens from a game activity. Each entry point packs a Bundle whose
 * int "type" selects the action (1 login, 2 payment, 3 logout, 4 Google payment, 5 achievements, 6
 * score), adds its arguments and launches MainActivity with it. The calls that take a listener
 * first hand it to a MainActivity instance through its setter, then build the intent from that
 * instance's class. The service and invite calls bypass MainActivity.
 */
package com.torretix.sdk.cocos2d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torretix.sdk.MemberFBInviteActivity;
import com.torretix.sdk.MemberInviteActivity;
import com.torretix.sdk.Settings;
import com.torretix.sdk.utils.MemberCenterService;

public class JniHelper {
    /**
     * 登入，用於開始登入 SDK
     * @param listener 用來接收登入結果
     */
    public static void login(Activity gameActivity, LoginListener listener, Boolean google) {
        // The intent carries only this instance's class; Android constructs the activity that
        // actually runs.
        MainActivity tmp = new MainActivity();
        tmp.setLoginListener(listener);				//將 listener 設定給 MainActivity
        Intent intent = new Intent(gameActivity, tmp.getClass());
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        // putBoolean unboxes the Boolean, so a null google argument throws NullPointerException
        // here.
        bundle.putBoolean("Google", google);
        intent.putExtras(bundle);
        gameActivity.startActivity(intent);
    }

    public static void payment(Activity gameActivity, String facExtra, PaymentListener listener) {
        MainActivity tmp = new MainActivity();
        tmp.setPaymentListener(listener);
        Intent intent = new Intent(gameActivity, tmp.getClass());
        Bundle bundle = new Bundle();
        // Type 2 carries only facExtra; the listener goes through setPaymentListener, not the
        // bundle.
        bundle.putInt("type", 2);
        bundle.putString("facExtra", facExtra);
        intent.putExtras(bundle);
        gameActivity.startActivity(intent);
    }

    //google
    public static void googlepayment(Activity gameActivity, String gPrdId, String ordId, GooglePaymentListener listener) {
        MainActivity tmp = new MainActivity();
        tmp.setGooglePaymentListener(listener);
        Intent intent = new Intent(gameActivity, tmp.getClass());
        Bundle bundle = new Bundle();
        // The order id is stored under "gOrdId" rather than the parameter name, so the receiver
        // must read that key.
        bundle.putInt("type", 4);
        bundle.putString("gPrdId", gPrdId);
        bundle.putString("gOrdId",ordId);
        intent.putExtras(bundle);
        gameActivity.startActivity(intent);
    }

    /**
     * 登出，用於開始登出 SDK
     * @param listener 用來接收登出結果
     */
    public static void logout(Activity gameActivity, LogoutListener listener, Boolean google) {
        MainActivity tmp = new MainActivity();
        tmp.setLogoutListener(listener);
        Intent intent = new Intent(gameActivity, tmp.getClass());
        Bundle bundle = new Bundle();
        // Same layout as login, differing only in type 3; a null google throws here as well.
        bundle.putInt("type", 3);
        bundle.putBoolean("Google", google);
        intent.putExtras(bundle);
        gameActivity.startActivity(intent);
    }

    // for GP/GC
    public static void achievements(Activity gameActivity, String achievements_name) {
        // No listener is involved, so the intent names MainActivity.class directly instead of
        // going through an instance.
        Intent intent = new Intent(gameActivity, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 5);
        bundle.putString("achievements_name", achievements_name);
        intent.putExtras(bundle);
        gameActivity.startActivity(intent);
    }

    public static void submitScore(Activity gameActivity, int score) {
        Intent intent = new Intent(gameActivity, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 6);
        // The score travels as an int under "submitScore", next to type 6.
        bundle.putInt("submitScore", score);
        intent.putExtras(bundle);
        gameActivity.startActivity(intent);
    }

    public static void startService(Activity gameActivity) {
        // When Settings.IsFloatMenuOpen is false, both service calls do nothing; the intent
        // targets MemberCenterService through the application context.
        if(Settings.IsFloatMenuOpen) {
            gameActivity.startService(new Intent(gameActivity.getApplication(), MemberCenterService.class));
        }
    }
    public static void stopService(Activity gameActivity) {
        if(Settings.IsFloatMenuOpen) {
            gameActivity.stopService(new Intent(gameActivity.getApplication(), MemberCenterService.class));
        }
    }

    public static void userInvite(Activity gameActivity) {
        // The bundle is empty, so MemberInviteActivity gets no arguments from here; fbInvite does
        // the same for MemberFBInviteActivity.
        Intent intent = new Intent(gameActivity, MemberInviteActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        gameActivity.startActivity(intent);
    }

    public static void fbInvite(Activity gameActivity) {
        Intent intent = new Intent(gameActivity, MemberFBInviteActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        gameActivity.startActivity(intent);
    }

}
