// Stand-in for the Play Billing client (1.x API), which is not served here: an unpaid store.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
