/*
 * Holds one billing connection and one pending purchase at a time. startSetup binds the service
 * and fills mService, and launchPurchaseFlow records the request code and listener. The host
 * activity must then forward its onActivityResult to handleActivityResult, so the answer reaches
 * that listener through deliverPurchase and its signature check. consumeAsync and
 * showPreviousPurchases also call mService, so they must come after setup has connected. dispose
 * unbinds the service and drops it together with the listener.
 */
package com.torretix.sdk.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing (version 3) over Google Play's billing service: binds the service, launches the
 * buy screen, verifies each purchase's signature with the game's public key, and consumes.
 */
public class IabHelper {

    /**
     * Billing service responses are zero or positive; the IABHELPER codes below are negative so
     * the two sets never collide.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    static final String TAG = "IabHelper";
    static final String ITEM_TYPE_INAPP = "inapp";

    Context mContext;
    /**
     * Base64 of the X.509-encoded RSA public key, decoded again for each verification.
     */
    String mSignatureBase64;
    /**
     * Set when the service connects, and cleared on disconnect or dispose.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Lets handleActivityResult ignore results of other requests that the host activity receives.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context ties the service binding to the app rather than to the activity
        // passed in.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds Google Play's billing service; the listener hears whether in-app billing is supported.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, mService stays null until the system connects again.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    // API version 3 and item type inapp, the same values every later call passes.
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response,
                            response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up."));
                }
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package restricts the bind intent to Google Play's store package; Android
        // requires an explicit intent for bindService from API 21.
        serviceIntent.setPackage("com.android.vending");
        // If no service matches or the bind fails, the listener hears response 3 right away on the
        // calling thread, not through onServiceConnected.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Opens Google Play's buy screen for the SKU; handleActivityResult hands its answer to the
     * listener. A SKU that is already owned (response 7) goes to the listener as a failure.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) {
        // Stored before the call so handleActivityResult can match the answer; a later launch
        // replaces the pending one.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        try {
            // extraData is handed to Google Play with the purchase and comes back inside the
            // purchase data.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The answer arrives in the activity's onActivityResult under the same requestCode; 0
            // means no extra intent flags or options.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false for another request code; else hands the buy screen's answer to the purchase
     * listener, a purchase only once its signature is verified.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // RESPONSE_CODE defaults to 0 when absent, so data that carries no code is read as OK.
        int response = data == null ? 0 : data.getIntExtra("RESPONSE_CODE", 0);
        // Order matters: cancel is checked first, then missing data, then the code. A canceled
        // flow therefore always reports -1005, whatever data it holds.
        if (resultCode == Activity.RESULT_CANCELED) {
            mPurchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (data == null) {
            mPurchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            mPurchaseListener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else {
            deliverPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        }
        return true;
    }

    /**
     * Shared by handleActivityResult and showPreviousPurchases, so owned purchases pass the same
     * signature check as new ones.
     */
    private void deliverPurchase(String purchaseData, String dataSignature) {
        if (!verifyPurchase(purchaseData, dataSignature)) {
            mPurchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                    "Signature verification failed."), null);
            return;
        }
        try {
            // The Purchase constructor parses the JSON; if it throws, the listener gets -1002 and
            // a null purchase instead.
            mPurchaseListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                    new Purchase(purchaseData, dataSignature));
        } catch (Exception e) {
            mPurchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
    }

    /**
     * True when the signature is Google Play's SHA1withRSA signature of the data under the game's
     * public key.
     */
    boolean verifyPurchase(String purchaseData, String dataSignature) {
        // A missing data string or signature fails at once, before the key is touched.
        if (purchaseData == null || dataSignature == null) {
            return false;
        }
        try {
            // Any exception while decoding the key or verifying, such as a key that does not
            // decode, counts as a failed check.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers these exact UTF-8 bytes, so the purchase data must be passed as
            // received and not rebuilt from parsed JSON.
            sig.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(dataSignature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification error: " + e);
            return false;
        }
    }

    /**
     * Consumes the purchase off the main thread; the listener is called on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Bound to the main looper, so the listener runs on the main thread whichever thread
        // called consumeAsync.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // Consumes by the purchase token; once consumed, the item can be bought again.
                    int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                } catch (Exception e) {
                    // Any exception, not only RemoteException, is reported as -1001.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming");
                }
                final IabResult consumeResult = result;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, consumeResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Hands each purchase the member already owns to the waiting purchase listener.
     */
    public void showPreviousPurchases(String packageName) {
        try {
            Bundle owned = mService.getPurchases(3, packageName, ITEM_TYPE_INAPP, null);
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // A null data list skips the loop. Otherwise each owned purchase is checked and
            // delivered in turn, so the purchase listener may be called several times.
            for (int i = 0; dataList != null && i < dataList.size(); i++) {
                deliverPurchase(dataList.get(i), signatureList.get(i));
            }
        } catch (RemoteException e) {
            // Errors go to the purchase listener set by the last launchPurchaseFlow.
            mPurchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying purchases"), null);
        }
    }

    public void dispose() {
        // Unbinds only when a binding was made; a setup that failed left mServiceConn null.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        // After dispose, every call that uses mService needs a fresh startSetup.
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }
}
