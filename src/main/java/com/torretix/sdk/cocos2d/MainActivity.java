/*
 * onCreate dispatches on type. Types 1, 2 and 4 open an SDK screen for a result, type 3 clears the
 * session on the spot, and the rest connect a GoogleApiClient whose onConnected does the work.
 * onActivityResult turns each screen's extras into the listener's strings, chosen by request code
 * 1, 2 or 5, and then finishes. The listeners are static, so one set once serves later launches
 * until it is replaced.
 */
package com.torretix.sdk.cocos2d;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.torretix.sdk.GooglePurchaseActivity;
import com.torretix.sdk.LoginActivity;
import com.torretix.sdk.PurchaseActivity;
import com.torretix.sdk.utils.Util;

/**
 * cocos2d-facing twin of unity.MainActivity. JniHelper starts it with a "type" extra: 1 login, 2
 * payment, 3 logout, 4 Google payment, 5 unlock an achievement, 6 submit a score; the member menu
 * starts it with 7 to show the achievements. Each result goes to the listener the game handed in,
 * with the values Unity's JSON carries, then the activity finishes.
 */
public class MainActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code for the Play Games sign-in resolution, distinct from 1, 2, 5 and 7, so
     * onActivityResult can tell it from the SDK screens.
     */
    private static final int RC_SIGN_IN = 7000;

    // Static: JniHelper sets them on an instance that is never started.
    static LoginListener loginListener;
    static LogoutListener logoutListener;
    static PaymentListener paymentListener;
    static GooglePaymentListener googlePaymentListener;

    /**
     * Kept from onCreate because onConnected runs later and must know which Play Games action to
     * perform.
     */
    int type;
    GoogleApiClient mGoogleApiClient;

    public void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    public void setLogoutListener(LogoutListener listener) {
        logoutListener = listener;
    }

    public void setPaymentListener(PaymentListener listener) {
        paymentListener = listener;
    }

    public void setGooglePaymentListener(GooglePaymentListener listener) {
        googlePaymentListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        type = bundle.getInt("type");

        if (type == 1) {
            // The isGoogleLogin flag is stored only when extra Google is true; otherwise any
            // earlier value is left as it was.
            if (bundle.getBoolean("Google")) {
                Util.setPString(this, "isGoogleLogin", "1");
            }
            startActivityForResult(new Intent(this, LoginActivity.class), 1);
        } else if (type == 2) {
            // All extras, type included, go on to the purchase screen, which reads facExtra from
            // them.
            startActivityForResult(new Intent(this, PurchaseActivity.class).putExtras(bundle), 2);
        } else if (type == 3) {
            // as unity.MainActivity.logout
            Util.setPString(this, "user_info", "");
            // Logs out of Facebook as well as clearing the stored session and both login flags.
            LoginManager.getInstance().logOut();
            Util.setPString(this, "isGoogleLogin", "");
            Util.setPString(this, "isFacebookLogin", "");
            if (logoutListener != null) {
                logoutListener.onLogoutResult();
            }
            finish();
        } else if (type == 4) {
            // Request code 5, not 4, is what onActivityResult checks for a Google payment.
            startActivityForResult(new Intent(this, GooglePurchaseActivity.class).putExtras(bundle), 5);
        } else {
            // 5, 6 and 7 run once Play Games is connected
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                    .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                    .build();
            // The outcome arrives in onConnected or onConnectionFailed, and each of them finishes
            // the activity or hands it on to a result.
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Bundle bundle = getIntent().getExtras();
        if (type == 5) {
            Games.Achievements.unlock(mGoogleApiClient, bundle.getString("achievements_name"));
        } else if (type == 6) {
            // The leaderboard id comes from the game's leaderboard_id string, and the score from
            // extra submitScore read as an int.
            Games.Leaderboards.submitScore(mGoogleApiClient,
                    getString(getResources().getIdentifier("leaderboard_id", "string", getPackageName())),
                    bundle.getInt("submitScore"));
        } else if (type == 7) {
            // The activity stays open here. The achievements screen's return lands in
            // onActivityResult, where no listener matches request 7, so it just finishes.
            startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), 7);
            return;
        }
        finish();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (result.hasResolution()) {
            try {
                // Returning here keeps the activity alive while the resolution runs; a successful
                // sign-in reconnects from onActivityResult.
                result.startResolutionForResult(this, RC_SIGN_IN);
                return;
            } catch (IntentSender.SendIntentException e) {
            }
        }
        finish();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // nothing
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful sign-in retries the connection. A failed or canceled one falls through and
        // finishes, since no listener matches RC_SIGN_IN.
        if (requestCode == RC_SIGN_IN && resultCode == RESULT_OK) {
            mGoogleApiClient.connect();
            return;
        }
        // A null data intent is replaced by an empty one, so the extra lookups below fall back to
        // their defaults.
        Intent result = data != null ? data : new Intent();

        if (requestCode == 1 && loginListener != null) {
            // -99 marks a missing ReturnMsgNo, so a login screen that ends RESULT_OK without one
            // reports State "-99".
            int ReturnMsgNo = result.getIntExtra("ReturnMsgNo", -99);
            if (resultCode != RESULT_OK) {
                // Any non-OK result, such as the member backing out, reports "-11" with empty ids.
                loginListener.onLoginResult("-11", "", "", "");
            } else if (ReturnMsgNo == 1) {
                loginListener.onLoginResult("1", result.getStringExtra("E758_uid"),
                        result.getStringExtra("E758_aid"), result.getStringExtra("E758_otp"));
            } else {
                loginListener.onLoginResult(String.valueOf(ReturnMsgNo), "", "", "");
            }
        }

        if (requestCode == 2 && paymentListener != null) {
            // The card purchase returns ReturnMsgNo as a String. A page closed by the member
            // carries no extras, so State becomes "-20" and the trade id the text "null".
            String ReturnMsgNo = result.getStringExtra("ReturnMsgNo");
            String OrdId = result.getStringExtra("E758_tradeSeq");
            paymentListener.onPaymentResult(ReturnMsgNo != null ? ReturnMsgNo : "-20", OrdId != null ? OrdId : "null");
        }

        if (requestCode == 5 && googlePaymentListener != null) {
            String OrdId = result.getStringExtra("OrdId");
            String gameOrdId = result.getStringExtra("gameOrdId");
            // Here ReturnMsgNo is read as an int, defaulting to -20, and then turned into a
            // String; missing ids become the text "null".
            googlePaymentListener.onGooglePaymentResult(String.valueOf(result.getIntExtra("ReturnMsgNo", -20)),
                    OrdId != null ? OrdId : "null", gameOrdId != null ? gameOrdId : "null");
        }

        finish();
    }
}
