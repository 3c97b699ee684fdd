/*
 * Turns named app events into info-level log lines under the tag Analytics, through one shared
 * instance.
 */
package ru.zenrenix.taxophone.core.analytics;

import android.util.Log;

/**
 * Logs the app's events; no analytics service is attached.
 */
public class Analytics {

    private static final Analytics INSTANCE = new Analytics();

    public static Analytics getInstance() {
        return INSTANCE;
    }

    private void log(String event) {
        Log.i("Analytics", event);
    }

    public void logPaymentSuccess() {
        log("payment_success");
    }

    public void logOrderFinished() {
        log("order_finished");
    }

    public void logReferralSharingOpened() {
        log("referral_sharing_opened");
    }

    public void logOrderCancelled() {
        log("order_cancelled");
    }

    /**
     * The action is appended to the event name, so the action "later" logs "rate_app_later".
     */
    public void logRateAppAction(String action) {
        log("rate_app_" + action);
    }
}
