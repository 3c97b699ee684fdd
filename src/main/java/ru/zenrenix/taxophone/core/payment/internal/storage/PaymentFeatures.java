/*
 * Static readers over the shared settings file, one key per feature, read afresh on each call with
 * no caching. Nothing here writes the values; they hold whatever another part of the app stored,
 * and the defaults apply when a key is absent.
 */
package ru.zenrenix.taxophone.core.payment.internal.storage;

import android.content.SharedPreferences;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Payment features of the taxi service, one setting each: off, empty or 0 unless set.
 */
public class PaymentFeatures {

    /**
     * Looked up on each call, so the application must have been created first.
     */
    private static SharedPreferences prefs() {
        return TaxophoneApplication.preferences();
    }

    /**
     * SharedPreferences throws ClassCastException when a key was stored with another type, for
     * example a boolean key written as a string.
     */
    public static boolean isEnabled() {
        return prefs().getBoolean("payments_feature_enabled", false);
    }

    public static boolean isRecurringEnabled() {
        return prefs().getBoolean("recurring_enabled", false);
    }

    public static boolean isPaymentCheckEnabled() {
        return prefs().getBoolean("payment_check_enabled", false);
    }

    public static boolean isCardOnlyAvailable() {
        return prefs().getBoolean("card_only_available", false);
    }

    public static boolean isDefaultCardUsable() {
        return prefs().getBoolean("default_card_usable", false);
    }

    public static boolean isAutoPayEnabled() {
        return prefs().getBoolean("auto_pay_enabled", false);
    }

    public static boolean isPaymentDisabled() {
        return prefs().getBoolean("payment_disabled", false);
    }

    public static boolean isPrepaidMode() {
        return prefs().getBoolean("prepaid_mode", false);
    }

    /**
     * An empty string, not null, means unset, so test with isEmpty rather than a null check.
     */
    public static String getTerminalId() {
        return prefs().getString("terminal_id", "");
    }

    public static boolean isCardEnabled() {
        return prefs().getBoolean("card_enabled", false);
    }

    public static boolean isOrderAllowed() {
        return prefs().getBoolean("order_allowed", false);
    }

    public static String getMerchantName() {
        return prefs().getString("merchant_name", "");
    }

    public static String getPaymentUrl() {
        return prefs().getString("payment_url", "");
    }

    public static String getMerchantId() {
        return prefs().getString("merchant_id", "");
    }

    public static boolean isDebugMode() {
        return prefs().getBoolean("debug_mode", false);
    }

    public static boolean isTipsEnabled() {
        return prefs().getBoolean("tips_enabled", false);
    }

    public static String getCurrency() {
        return prefs().getString("feature_currency", "");
    }

    /**
     * Stored as a float and widened to double, so 0.1 comes back as about 0.10000000149, not
     * exactly 0.1.
     */
    public static double getBaseFee() {
        return prefs().getFloat("base_fee", 0f);
    }

    public static String getServiceName() {
        return prefs().getString("service_name", "");
    }

    public static String getPaymentDescription() {
        return prefs().getString("payment_description", "");
    }

    /**
     * Here 0 means unset, the same value as a real limit of 0, so the two cannot be told apart.
     * The same holds for getMaxPaymentSum and getMinTip.
     */
    public static double getMinPaymentSum() {
        return prefs().getFloat("min_payment_sum", 0f);
    }

    public static double getMinTip() {
        return prefs().getFloat("min_tip", 0f);
    }

    public static double getMaxPaymentSum() {
        return prefs().getFloat("max_payment_sum", 0f);
    }
}
