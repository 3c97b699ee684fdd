/*
 * Stand-in for Google Pay (Play services Wallet), which no public registry serves: the payment
 * data the user chose, as the Google Pay JSON.
 */
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {

    /**
     * The real PaymentData travels as a Parcelable extra under this key; here it is a JSON string.
     */
    static final String EXTRA = "com.google.android.gms.wallet.PaymentData";

    private final String json;

    PaymentData(String json) {
        this.json = json;
    }

    public static PaymentData getFromIntent(Intent data) {
        String json = data != null ? data.getStringExtra(EXTRA) : null;
        return json != null ? new PaymentData(json) : null;
    }

    public String toJson() {
        return json;
    }
}
