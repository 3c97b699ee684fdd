/*
 * Writes the payment side's saved values to the shared settings file, each through a new editor
 * that is applied at once. It keeps one payment id per order under a key built from the order id.
 */
package ru.zenrenix.taxophone.core.payment.internal.storage;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * What the payment part keeps between runs.
 */
public class PaymentPrefs {

    private static SharedPreferences.Editor edit() {
        return TaxophoneApplication.preferences().edit();
    }

    public static String formatTimestamp(long timestamp) {
        // Uses the device's default time zone and drops the seconds; Locale.US keeps the digits in
        // ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(timestamp));
    }

    public static void saveTimestamp(long timestamp) {
        edit().putLong("payment_timestamp", timestamp).apply();
    }

    public static void saveToken(String cardId) {
        edit().putString("card_token", cardId).apply();
    }

    public static void saveCardId(String cardId) {
        edit().putString("order_card_id", cardId).apply();
    }

    public static void saveOrderId(String orderId) {
        edit().putString("paid_order_id", orderId).apply();
    }

    public static void storePaymentJson(String json) {
        edit().putString("payment_info_json", json).apply();
    }

    public static void savePaymentId(String paymentId) {
        edit().putString("payment_id", paymentId).apply();
    }

    /**
     * The payment started for an order, until it failed.
     */
    public static void save(long orderId, String paymentId) {
        // Example: order 17 with payment p1 is stored under order_payment_17, and a second save
        // for that order overwrites the first.
        edit().putString("order_payment_" + orderId, paymentId).apply();
    }

    /**
     * Null when nothing was saved for the order, or after clear removed it.
     */
    public static String getPaymentId(long orderId) {
        return TaxophoneApplication.preferences().getString("order_payment_" + orderId, null);
    }

    public static void clear(long orderId) {
        edit().remove("order_payment_" + orderId).apply();
    }
}
