/*
 * Runs one Google Play in-app purchase for a product id passed in the launching intent, then
 * reports the outcome to the caller through setResult. onCreate reads the extras and starts
 * IabHelper setup. The setup callback launches the purchase flow, the purchase callback consumes
 * the item, and the consume callback writes the purchase to local storage through Util.EditData
 * before nTradeConfirmTask confirms it with the server and deletes the row on success. The
 * callbacks share SKU_ID, gOrdId, tradeSeq and db_id as activity fields, and they treat a null
 * mHelper as the sign that onDestroy has run. TradeReInitialTask and TradeReConfirmTask form a
 * second chain: register a trade with the server, store it, confirm it, and delete the stored row
 * only when confirmation returns code 1.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.torretix.sdk.utils.IabHelper;
import com.torretix.sdk.utils.IabResult;
import com.torretix.sdk.utils.Purchase;
import com.torretix.sdk.utils.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingActivity extends Activity {

    String TAG = "com_torretix_sdk";
    Activity mActivity;
    Context mContext;
    IabHelper mHelper;
    /**
     * SKU_ID, gOrdId and tradeSeq are filled from the launch extras gPrdId, gOrdId and TradeSeq.
     * Each stays empty when the bundle is absent or the key is missing, and an empty SKU_ID is
     * still passed to launchPurchaseFlow.
     */
    String SKU_ID = "";
    String gOrdId = "";
    String tradeSeq  = "";
    /**
     * Row id of this trade in local storage, used as the key for both EditData and DeletData. It
     * keeps -1 only when no extras bundle arrives, because Bundle.getLong returns 0 for a missing
     * key.
     */
    long db_id = -1; //for sqlite

    public String db_name = "E758TradeSQL";
    public String table_name = "E758Trade";
    SQLiteDatabase db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;
        mContext = this;

        // Runs before the new purchase begins, so whatever it does with stored trades happens
        // ahead of this one.
        Util.CheckResave(mContext);

        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            this.SKU_ID = b.getString("gPrdId", "");
            this.gOrdId = b.getString("gOrdId", "");
            this.tradeSeq = b.getString("TradeSeq", "");
            this.db_id = b.getLong("db_id");
        }

        //***google billing***//
        mHelper = new IabHelper(this, Settings.PUBLIC_KEY);

        // Setup completes asynchronously, so the purchase flow can only be launched from inside
        // this callback.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result)
            {
                Log.d(TAG, "Setup finished.");

                // On setup failure the caller gets RESULT_CANCELED with ReturnMsgNo -1, and no
                // purchase is attempted.
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("ReturnMsgNo", -1);
                    setResult(Activity.RESULT_CANCELED, returnIntent);
                    mActivity.finish();
                }else{
                    // IAB is set up, start the purchase flow.
                    if (mHelper == null) return;
                    // The request code 90001 is what onActivityResult later hands back to the
                    // helper along with the Play result.
                    mHelper.launchPurchaseFlow(mActivity, SKU_ID, 90001, mPurchaseFinishedListener, "");
                }
            }
        });
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            // onDestroy sets mHelper to null after disposing it, so a late callback returns here
            // instead of using a disposed helper.
            if (mHelper == null) return;

            // A successful purchase whose SKU differs from SKU_ID matches neither branch, so
            // nothing further happens on that path.
            if (result.isFailure()) {
                // Play Billing uses response 7 for an item already owned. This branch neither sets
                // a result nor finishes the activity itself.
                if (result.getResponse()==7){
                    // item保留在google play尚未消化
                    Log.d(TAG, "We have item. Consuming it.");
                    mHelper.showPreviousPurchases(getPackageName());
                }else{
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("ReturnMsgNo", -1);
                    setResult(Activity.RESULT_CANCELED, returnIntent);
                    mActivity.finish();
                }
            } else if (purchase.getSku().equals(SKU_ID)) {
                // 消耗掉商品數量
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // Only a successful consume moves on to storage and server confirmation; any failure
            // ends with RESULT_CANCELED and ReturnMsgNo -2.
            if (result.isSuccess()) {
                // 從 ID 取得訂單資料
                String orderId = purchase.getOrderId();
                // The original JSON and its signature are what the server confirmation request
                // carries as order and ordersign.
                final String purchaseData = purchase.getOriginalJson();
                final String dataSignature = purchase.getSignature();

                /***Save to DB before confirm***/
                Util.EditData(mContext, db_id, tradeSeq, gOrdId, orderId, purchaseData, dataSignature, 2);

                Log.w("ReSave", "Consume Success Edit Db" + db_id);

                // Confirmation starts only after the row is written, so a consumed purchase stays
                // on record under db_id even if confirmation fails. The task deletes the row only
                // when the server returns code 1.
                new nTradeConfirmTask(tradeSeq, orderId, purchaseData, dataSignature).execute();

            }
            else {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("ReturnMsgNo", -2);
                setResult(RESULT_CANCELED, returnIntent);
                mActivity.finish();
            }

        }
    };

    /*http confirm, delete from db on success*/
    private class nTradeConfirmTask extends AsyncTask<Void, Void, String> {
        String tradeId;
        String orderId;
        String purchaseData;
        String dataSignature;
        /**
         * Shown on the UI thread in onPreExecute and dismissed in onPostExecute before any result
         * is set.
         */
        private ProgressDialog loading_Dialog;
        nTradeConfirmTask(String tradeId, String orderId, String purchaseData, String dataSignature) {
            this.orderId = orderId;
            this.tradeId = tradeId;
            this.purchaseData = purchaseData;
            this.dataSignature = dataSignature;
        }

        @Override protected void onPreExecute(){
            // Titles are looked up by resource name. If a name is not found, getIdentifier yields
            // 0 and getString throws Resources.NotFoundException.
            loading_Dialog = ProgressDialog.show(mActivity, getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading_t", "string", getPackageName()))
                    , getResources().getString(getResources().getIdentifier("com_torretix_sdk_loading","string", getPackageName())), true);
        }

        @Override protected String doInBackground(Void... params) {
            String _sign = "";
            String _timestamp = Util.timestamp();
            // The request signature is the MD5 of tradeId, timestamp and "buy" joined together;
            // for example, tradeId T1 and timestamp 1700 hash "T11700buy". If hashing throws,
            // _sign stays empty and the request is still sent.
            try{_sign = Util.MD5(tradeId + _timestamp + "buy");}catch (NoSuchAlgorithmException|UnsupportedEncodingException e) {}

            String ret = "";

            try {
                // Only purchaseData is URL-encoded, and the field itself is overwritten with the
                // encoded form; orderId and dataSignature are appended as they are.
                purchaseData = URLEncoder.encode(purchaseData, "UTF-8");

                String URI = Settings.GOOGLE_CONFIRM_URL
                        +"?tradeid="+tradeId+"&receipt="+orderId+"&order="+purchaseData+"&ordersign="+dataSignature+"&ts="+_timestamp+"&sign="+_sign;
                // Any exception while building or sending the request leaves ret empty, which
                // onPostExecute treats as a connection failure.
                ret = Util.getJson(URI);
            } catch (IOException ex) {
                ret = "";
            } catch (Exception ex){
                ret = "";
            }

            return ret;
        }

        @Override protected void onPostExecute(String result) {

            if (loading_Dialog.isShowing()) {
                loading_Dialog.dismiss();
            }

            // Every server outcome uses RESULT_OK, so the caller must tell success from failure by
            // ReturnMsgNo: 1 for success, -1 for no response, -2 for a nonzero code, -9 for
            // unparsable JSON.
            if (result.equals("")){

                Intent returnIntent = new Intent();
                returnIntent.putExtra("ReturnMsgNo", -1);
                returnIntent.putExtra("ReturnMsg", "google trade confirm error");
                setResult(RESULT_OK, returnIntent);
                mActivity.finish();
                return;

            }

            try {
                JSONObject jsonRootObject = new JSONObject(result);
                // getInt throws JSONException when code is missing or not numeric, which leads to
                // the -9 result.
                int ReturnMsgNo = jsonRootObject.getInt("code");
                if (ReturnMsgNo == 1){
                    //確認成功.if success delete from DB
                    Util.DeletData(mContext, db_id);
                    Log.w("ReSave", "Confirm Success Delete from db" + db_id);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("ReturnMsgNo", 1);
                    returnIntent.putExtra("OrdId", tradeId);
                    returnIntent.putExtra("gameOrdId", gOrdId);
                    setResult(RESULT_OK, returnIntent);
                    mActivity.finish();

                }else{
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("ReturnMsgNo", -2);
                    returnIntent.putExtra("ReturnMsg", "google trade confirm error");
                    setResult(RESULT_OK, returnIntent);
                    mActivity.finish();

                }

            } catch (JSONException e) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("ReturnMsgNo", -9);
                returnIntent.putExtra("ReturnMsg", "system error");
                setResult(RESULT_OK, returnIntent);
                mActivity.finish();

            }

        }
    }

    /**
     * Confirms a stored trade without any UI. The Long result carries either the row id on success
     * or a negative code: -253 for a server refusal, -254 for bad JSON, -255 for an IO error, -256
     * for anything else.
     */
    private class TradeReConfirmTask extends AsyncTask<Void, Void, Long> {
        long id;
        String tradeId;
        String orderId;
        String purchaseData;
        String dataSignature;

        TradeReConfirmTask(long id, String tradeId, String orderId, String purchaseData, String dataSignature) {
            this.orderId = orderId;
            this.tradeId = tradeId;
            this.purchaseData = purchaseData;
            this.dataSignature = dataSignature;
            this.id = id;
        }

        @Override protected void onPreExecute(){
        }

        @Override
        protected Long doInBackground(Void... params) {

            String _timestamp = Util.timestamp();
            String _sign = "";
            // Signed the same way as nTradeConfirmTask: MD5 of tradeId, timestamp and "buy".
            try{_sign = Util.MD5(tradeId + _timestamp + "buy");}catch (NoSuchAlgorithmException|UnsupportedEncodingException e) {}

            try {
                purchaseData = URLEncoder.encode(purchaseData, "UTF-8");
                String URI = Settings.GOOGLE_CONFIRM_URL
                        +"?tradeid="+tradeId+"&receipt="+orderId+"&order="+purchaseData+"&ordersign="+dataSignature+"&ts="+_timestamp+"&sign="+_sign;
                String ret = Util.getJson(URI);

                try {
                    JSONObject jsonRootObject = new JSONObject(ret);
                    int ReturnMsgNo = jsonRootObject.getInt("code");
                    // Code 1 falls through to return the row id, which onPostExecute then deletes.
                    if (ReturnMsgNo == 1){
                        //delete only success

                    }else{
                        // confirm error
                        return ((long) -253);
                    }

                } catch (JSONException e) {

                    // json error
                    return ((long) -254);
                }


            } catch (IOException ex) {
                // return conn. err
                return ((long) -255);

            } catch (Exception ex){
                // return system err
                return ((long) -256);
            }

            return this.id;
        }

        @Override protected void onPostExecute(Long returnid) {

            // The row is deleted only for a positive id, so a confirmed trade whose id is 0 or
            // below is logged as an error and kept.
            if (returnid > 0){
                Util.DeletData(mContext, returnid);
                Log.d("ReSave", "ReSaveSuccess" + returnid.toString());

            }else{
                Log.w("ReSave", "ReSaveErr" + returnid.toString());
            }

        }
    }

    /**
     * Registers a trade with the initial URL for the stored purchase, saves the server's tradeid
     * into the row, then chains TradeReConfirmTask.
     */
    private class TradeReInitialTask extends AsyncTask<Void, Void, String> {
        String gOrderId;
        long id;
        String orderId;
        String purchaseData;
        String dataSignature;
        TradeReInitialTask(long id, String gOrderId, String orderId, String purchaseData, String dataSignature) {
            this.orderId = orderId;
            this.purchaseData = purchaseData;
            this.dataSignature = dataSignature;
            this.gOrderId = gOrderId;
            this.id = id;
        }

        @Override protected void onPreExecute(){
        }

        @Override protected String doInBackground(Void... params) {
            String uid = Util.getUserId(mContext);
            String timestamp = Util.timestamp(); //timestamp
            Util.getIPAddress(true);
            String _sign = "";
            // This signature covers package name, user id, the activity's SKU_ID, timestamp and
            // "buy", in that order.
            try{_sign = Util.MD5(getPackageName()+uid+SKU_ID+timestamp+"buy");}catch (NoSuchAlgorithmException|UnsupportedEncodingException e) {}
            String ret = "";

            try {
                // The o parameter comes from the constructor's gOrderId, while i uses the activity
                // field SKU_ID rather than a value stored with the purchase.
                String url = Settings.GOOGLE_TradeInitial_URL
                        +"?p=" + getPackageName()
                        + "&u=" + uid
                        + "&i=" + SKU_ID
                        + "&o=" + gOrderId
                        + "&ts=" + timestamp
                        + "&sign=" + _sign;
                ret = Util.getJson(url);
            } catch (IOException ex) {
                // http err
            } catch (Exception ex){
                // system err
            }

            return ret;

        }

        @Override protected void onPostExecute(String result) {

            // An empty response sets RESULT_OK with -1 and returns without finishing the activity.
            if (result.equals("")){

                Intent returnIntent = new Intent();
                returnIntent.putExtra("ReturnMsgNo", -1);
                returnIntent.putExtra("ReturnMsg", "google trade initial error");
                setResult(RESULT_OK, returnIntent);
                return;

            }

            int price = 0;

            try {
                // The price is the last dot-separated segment of SKU_ID: for example,
                // "pack.gold.30" gives 30. Any parse failure leaves it at 0.
                price = Integer.parseInt(SKU_ID.split("\\.")[SKU_ID.split("\\.").length - 1]);
            }catch (Exception e) {}

            try {
                JSONObject jsonRootObject = new JSONObject(result);

                int ReturnMsgNo = jsonRootObject.getInt("code");
                if (ReturnMsgNo == 1){
                    //success

                }else{
                    // err
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("ReturnMsgNo", -2);
                    returnIntent.putExtra("ReturnMsg", "google trade initial error");
                    setResult(RESULT_OK, returnIntent);

                }

                // getString throws JSONException when tradeid is absent, which sends control to
                // the -9 branch.
                String tradeid = jsonRootObject.getString("tradeid");

                /*tracker*/
                Util.purchaseTracker(mActivity, "Google", tradeid, price, SKU_ID, SKU_ID);

                //Save to DB
                Util.EditData(mContext, this.id, tradeid, this.gOrderId, this.orderId, this.purchaseData, this.dataSignature, 2);
                Log.w("ReSave", "ReInitial Success Edit to DB" + this.id);

                // Confirmation needs the server-issued tradeid, so it can only start after this
                // response is parsed.
                new TradeReConfirmTask(this.id, tradeid, this.orderId, this.purchaseData, this.dataSignature).execute();

            } catch (JSONException e) {
                // system error
                Intent returnIntent = new Intent();
                returnIntent.putExtra("ReturnMsgNo", -9);
                returnIntent.putExtra("ReturnMsg", "system error");
                setResult(RESULT_OK, returnIntent);

            }

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper != null) {
            // The helper needs the Play purchase result to finish launchPurchaseFlow. Results it
            // does not claim go to the default handler, and nothing is forwarded once mHelper is
            // null.
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // 如果沒有處理，執行預設動作
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the helper after dispose is what makes the listeners' null checks stop any later
        // callback work.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }
    @Override
    public void onStart() {
        super.onStart();

        // Report activity start to Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop the analytics tracking
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

}
