/*
 * Stand-in for Google Pay (Play services Wallet), which no public registry serves. There is no
 * Google Pay sheet here: a payment-data request is answered with "no payment" (cancelled) unless
 * a test handed in, with answerNextRequest, the PaymentData JSON the user would have chosen.
 */
package com.google.android.gms.wallet;

import android.content.Context;

import com.google.android.gms.tasks.Task;

public class PaymentsClient {

    private static String nextPaymentDataJson;

    private final Context context;
    private final Wallet.WalletOptions options;

    PaymentsClient(Context context, Wallet.WalletOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * The answer comes at once: the test-given payment data, or none.
     */
    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        // The request and options are ignored. The real client shows the Google Pay sheet and
        // completes the task later.
        String json = nextPaymentDataJson;
        nextPaymentDataJson = null;
        return new Task<>(json != null ? new PaymentData(json) : null);
    }

    /**
     * For tests only: the answer to the next payment-data request.
     */
    public static void answerNextRequest(String paymentDataJson) {
        nextPaymentDataJson = paymentDataJson;
    }
}
