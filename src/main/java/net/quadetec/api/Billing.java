/*
 * Connects a Unity activity to Google Play in-app billing through a BillingClient, starts
 * purchases and reports owned purchases back to caller-supplied listeners. Start launches the
 * purchase flow on the UI thread and sets a purchase-pending flag kept in SharedPreferences.
 * onPurchasesUpdated then refreshes the inventory, and each owned purchase is reported as a JSON
 * string with a Base64 receipt, followed by SKU details for m_ItemList. When the inventory is
 * empty, a purchase-history query clears the flag and checks the inventory again. OnBillingEvent
 * must run before Init, and Init before any other call, because callbacks use the listeners and
 * the activity without null checks.
 */
package net.quadetec.api;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayerActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the client's purchase listener, so completed or failed purchase flows arrive
 * in onPurchasesUpdated.
 */
public class Billing implements PurchasesUpdatedListener {
    /**
     * Receives one call per SKU returned by the details query run after purchases are reported.
     */
    public interface BillingSKUListener {
        public void onBillingSKUComplete(String strSKU, String strTitle, String strPrice);
    }

    /**
     * Failures carry a numeric code as a string: -1005 for cancel or no client, -100 for setup,
     * -101 for launch, otherwise the billing response code.
     */
    public interface BillingEventListener {
        public void onBillingComplete(String strSKU, String strBillingInfo);
        public void onBillingFail(String strErrorCode, String strErrorDesc);
    }

    static final String TAG = "Unity_Billing";
    private BillingEventListener m_BillingEventListener;    // 빌링 이벤트 리스너
    private BillingSKUListener m_BillingSKUListener;

    private BillingClient m_hBillingClient = null;
    String m_strPublicKey = "EMPTY_KEY";
    /**
     * Held in a field because the Runnable posted by Start reads it later on the UI thread.
     */
    String m_strCurrentSKU = "NONE";

    // List of Item List
    public List<String> m_ItemList = new ArrayList<String>();

    UnityPlayerActivity m_MainActivity = null;

    /**
     * Makes only the first empty inventory check query history unconditionally; later empty checks
     * need the pending flag set.
     */
    boolean m_bFirstConsumeCheck = true;
    /**
     * Latest owned-purchases result; it stays null until the first inventory check, and
     * StartConsume does nothing while it is null.
     */
    private Purchase.PurchasesResult m_Inventory = null;

    /**
     * The purchases argument is never read; on success the inventory is queried again instead, so
     * already-owned items are reported too.
     */
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (m_hBillingClient == null) {
            m_BillingEventListener.onBillingFail("-1005", "fail");
            return;
        }

        Log.d(TAG, "onPurchaseUpdated : " + Integer.toString(responseCode));

        if (responseCode != BillingClient.BillingResponse.OK) {
            SetPurchaseState(false);

            complain("Error purchasing: " + Integer.toString(responseCode));
            // A user cancel uses the same -1005 code as a missing client.
            if (responseCode == BillingClient.BillingResponse.USER_CANCELED) { m_BillingEventListener.onBillingFail("-1005", "-1005"); }
            else {
                if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                    Log.d(TAG, "DUPLICATED BILLING");
                    // Here force is false, so history is queried even though the flag was just
                    // cleared.
                    CheckAndQueryPurchaseHistory(false);
                }
                m_BillingEventListener.onBillingFail(Integer.toString(responseCode), "Your payment has been canceled.\n(CODE:" + Integer.toString(responseCode) + ")");
            }

            return;
        } else {
            Log.d(TAG, "Purchase successful.");
        }

        CheckInventory();
    }

    public void OnBillingEvent(BillingEventListener event, BillingSKUListener listener) {
        m_BillingEventListener = event;
        m_BillingSKUListener = listener;

        Log.d(TAG, "Set Billing Event" + m_BillingEventListener.toString());
    }

    public void Init(UnityPlayerActivity activity, String strPublicKey) {
        m_strPublicKey = strPublicKey;
        Log.d(TAG, m_strPublicKey);
        m_MainActivity = activity;

        m_hBillingClient = BillingClient.newBuilder(activity).setListener(this).build();
        Log.d(TAG, "Starting setup.");

        m_hBillingClient.startConnection(new BillingClientStateListener() {
            // Only failures are reported; a successful setup produces no callback to the
            // listeners.
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode != BillingClient.BillingResponse.OK) {
                    try {
                        complain("Problem setting up in-app billing: " + responseCode);
                        m_BillingEventListener.onBillingFail("-100",Integer.toString(responseCode));
                    } catch (IllegalStateException e) {
                        if (m_hBillingClient != null) { m_hBillingClient.endConnection(); }
                    }
                }
            }

            // A lost connection is ignored, so nothing reconnects until Init is called again.
            public void onBillingServiceDisconnected() {
            }
        });

    }


    public void CheckInventory() {
        if (m_hBillingClient == null) {
            Log.d(TAG, "m_hBillingClient is null");
            return;
        }
        Log.d(TAG, "Check Inventory");
        // queryPurchases returns synchronously, so the whole inventory handling runs on the
        // calling thread.
        onQueryInventoryFinished(m_hBillingClient.queryPurchases(BillingClient.SkuType.INAPP));
    }

    public void Destroy() {

        if (m_hBillingClient != null) {
            m_hBillingClient.endConnection();
        }
        // With the client null, later purchase updates report -1005 and inventory checks return
        // early.
        m_hBillingClient = null;

    }

    private void AutoConsumeCheck() {
        Log.d(TAG, "Start Auto Consume Check!");
        // m_Inventory is always set just before this call by onQueryInventoryFinished.
        List<Purchase> purchaseAll = m_Inventory.getPurchasesList();
        if (purchaseAll == null || purchaseAll.size() == 0) {
            if (m_bFirstConsumeCheck) {
                Log.d(TAG, "FirstConsumeCheck");
                m_bFirstConsumeCheck = false;
                CheckAndQueryPurchaseHistory(false);
            } else {
                CheckAndQueryPurchaseHistory(true);
            }
            return;
        }

        for (Purchase item : purchaseAll) {
            // Purchases are only reported here, not consumed; consumption waits for StartConsume.
            m_BillingEventListener.onBillingComplete(item.getSku(), GetBillingResult(item));
        }

        SkuDetailsParams.Builder skuParams = SkuDetailsParams.newBuilder();
        skuParams.setSkusList(m_ItemList).setType(BillingClient.SkuType.INAPP);

        // The response code is not checked; only a null list is skipped.
        m_hBillingClient.querySkuDetailsAsync(skuParams.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        if(skuDetailsList == null) { return; }
                        for (SkuDetails item : skuDetailsList) {
                            m_BillingSKUListener.onBillingSKUComplete(item.getSku(), item.getTitle(), item.getPrice());
                        }
                    }
                });
    }

    public void StartConsume(String sku){
        Log.d(TAG, "StartConsume:" + sku);
        if (null != m_Inventory) {
            if (hasPurchase(sku)) {
                Log.d(TAG, "consumeAsync : " + sku);
                ConsumeResponseListener csmListener = new ConsumeResponseListener() {
                    // The consume result is only logged; the listeners are not notified.
                    public void onConsumeResponse(int responseCode, String outToken) {
                        Log.d(TAG, "Consuming Complete !");
                    }
                };
                // The list is searched a second time, so a null result is still guarded.
                Purchase purchase = getPurchase(sku);
                if(purchase == null){ return; }
                m_hBillingClient.consumeAsync(purchase.getPurchaseToken(), csmListener);
            }
        }
    }

    private boolean hasPurchase(String sku) {
        List<Purchase> p = m_Inventory.getPurchasesList();
        if(p == null){ return false; }
        for(Purchase item : p){
            if(item.getSku().equals(sku)){ return true; }
        }
        return false;
    }

    private Purchase getPurchase(String sku) {
        List<Purchase> p2 = m_Inventory.getPurchasesList();
        // Reached only after hasPurchase found the SKU in this same list, so the list is non-null
        // and the loop returns a match.
        for(Purchase item : p2){
            if(item.getSku().equals(sku)){ return item; }
        }
        return null;
    }

    public void onQueryInventoryFinished(Purchase.PurchasesResult inventory) {

        Log.d(TAG, "Query inventory finished.");

        if (m_hBillingClient == null) {
            return;
        }

        if(null != inventory){
            m_Inventory = inventory;
            AutoConsumeCheck();
        } else {
            // A null result forces a history query, which runs only while the pending flag is set.
            CheckAndQueryPurchaseHistory(true);
            Log.d(TAG, "Inventory is null");
        }

    }

    public void CheckAndQueryPurchaseHistory(boolean force) {
        // force=false always queries; force=true queries only when the flag is set. Example: after
        // a purchase the flag is ON, so an empty inventory queries history, the callback clears
        // the flag, and the repeated empty check then stops here.
        boolean bStatus = GetPurchaseState() || !force;
        Log.d(TAG, "CheckAndQueryPurchaseHistory - Check");
        if (bStatus) {
            Log.d(TAG, "CheckAndQueryPurchaseHistory - Start");
            m_hBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchaseHistoryRecordList) {
                    // Clearing the flag before re-checking the inventory stops the
                    // empty-inventory, history, inventory cycle after one round.
                    SetPurchaseState(false);
                    CheckInventory();
                    Log.d(TAG, "CheckAndQueryPurchaseHistory - End");
                }
            });
        }
    }

    // 결재 시작
    public void Start(String strItem) {
        // A second Start before the posted Runnable runs would replace this SKU for both launches.
        m_strCurrentSKU = strItem;
        m_MainActivity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, m_strCurrentSKU);
                    try {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSku(m_strCurrentSKU).setType(BillingClient.SkuType.INAPP)
                                .setAccountId("account").build();

                        m_hBillingClient.launchBillingFlow(m_MainActivity, flowParams);
                        // The flag is set only when the launch does not throw; a launch failure
                        // leaves it unchanged.
                        SetPurchaseState(true);

                    } catch (IllegalStateException e) {
                        m_BillingEventListener.onBillingFail("-101", "Unknown Error!");
                    }
                }
            }
        );
    }

    private void SetPurchaseState(boolean state) {
        // Mode 0 keeps the file private to the app; the flag is stored as ON, or as an empty
        // string when cleared.
        SharedPreferences pref = m_MainActivity.getSharedPreferences("RABBIT_SETTINGS", 0);
        SharedPreferences.Editor editor = pref.edit();

        String strTemp = "ON";
        if(!state) {
            strTemp = "";
        }

        Log.d(TAG, "PurchaseState " + strTemp);

        editor.putString("PURCHASE_STATE", strTemp);
        editor.apply();
    }

    private boolean GetPurchaseState() {
        SharedPreferences pref = m_MainActivity.getSharedPreferences("RABBIT_SETTINGS", 0);
        SharedPreferences.Editor editor = pref.edit();

        // A missing key defaults to the same value SetPurchaseState writes when clearing, so both
        // read as false.
        String strTemp = pref.getString("PURCHASE_STATE", "");
        if("".equals(strTemp)) {
            Log.d(TAG, "PurchaseState Result false");
            return false;
        }
        Log.d(TAG, "PurchaseState Result true");
        return true;
    }

    private String GetBillingResult(Purchase pList) {
        String strResult = "";
        String strPayload = "";
        // The receipt JSON is Base64-encoded without line breaks, and the signature is passed
        // through unchanged.
        String strReceipt = pList.getOriginalJson();
        String strSignature = pList.getSignature();
        String strProduct = pList.getSku();

        try {
            strResult = Base64.encodeToString(strReceipt.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            strResult = strReceipt;
            e.printStackTrace();
        }

        JSONObject json = null;

        try {
            json = new JSONObject();
            // The type is always "1" and the payload is always empty.
            json.put("m_strType", "1");
            json.put("m_strItem", strProduct);
            json.put("m_strPayload", strPayload);
            json.put("m_strReceipt", strResult);
            json.put("m_strSignature", strSignature);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // json is assigned before any put can throw, so it is non-null here.
        return json.toString();
    }

    void complain(String message) {
        Log.e(TAG, "**** Billing Error: " + message);
    }
}
