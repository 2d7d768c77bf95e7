/* Stand-in for Play Billing 1.x: hears whether the connection to the store was set up. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
