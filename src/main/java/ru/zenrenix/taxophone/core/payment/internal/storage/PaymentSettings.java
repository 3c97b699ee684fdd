/*
 * Gives read-only access to the payment settings in the app's shared preferences, one key per
 * getter. Every call reads the preferences anew, so a value written elsewhere shows on the next
 * call. A missing key gives false, 0 or the empty string, except the price format, which falls
 * back to a two-decimal pattern.
 */
package ru.zenrenix.taxophone.core.payment.internal.storage;

import android.content.SharedPreferences;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Payment settings, one each: off or empty unless set.
 */
public class PaymentSettings {

    /**
     * All keys live in TaxophoneApplication's one preferences object, the same one
     * PaymentRepository and AppSettings use.
     */
    private static SharedPreferences prefs() {
        return TaxophoneApplication.preferences();
    }

    public static String getGatewayName() {
        return prefs().getString("gateway_key", "");
    }

    public static String getGatewayMerchantId() {
        // Reads the key "gateway_secret".
        return prefs().getString("gateway_secret", "");
    }

    public static boolean isRequired() {
        return prefs().getBoolean("payment_required", false);
    }

    public static boolean isCashless() {
        return prefs().getBoolean("cashless", false);
    }

    public static boolean isCompleted() {
        return prefs().getBoolean("payment_completed", false);
    }

    public static String getGatewayLocale() {
        return prefs().getString("gateway_locale", "");
    }

    public static boolean isCashlessOnly() {
        return prefs().getBoolean("cashless_only", false);
    }

    /**
     * The most cards a user may add; 0 for no limit.
     */
    public static int getCardLimit() {
        return prefs().getInt("card_limit", 0);
    }

    public static String getCurrencyCode() {
        return prefs().getString("currency_code", "");
    }

    public static String getCurrency() {
        return prefs().getString("currency", "");
    }

    public static boolean isCardBased() {
        return prefs().getBoolean("card_based", false);
    }

    public static String getGatewayUrl() {
        return prefs().getString("gateway_url", "");
    }

    public static String getGatewayHost() {
        return prefs().getString("gateway_host", "");
    }

    public static String getPaymentModeName() {
        return prefs().getString("payment_mode_name", "");
    }

    public static boolean isEntityAllowed() {
        return prefs().getBoolean("entity_allowed", false);
    }

    public static boolean isCardLinked() {
        return prefs().getBoolean("card_linked", false);
    }

    public static String getPriceFormat() {
        // With the default, String.format(getPriceFormat(), 12.5) gives 12.50, with the decimal
        // separator of the default locale.
        return prefs().getString("price_format", "%.2f");
    }

    public static String getCardType() {
        return prefs().getString("card_type", "");
    }

    public static boolean isTokenExpired() {
        return prefs().getBoolean("token_expired", false);
    }

    public static boolean isBackground() {
        // Reads the key "background_sync".
        return prefs().getBoolean("background_sync", false);
    }
}
