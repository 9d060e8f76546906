// Stand-in for the Play Billing client (1.x API), which is not served here: an unpaid store.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
