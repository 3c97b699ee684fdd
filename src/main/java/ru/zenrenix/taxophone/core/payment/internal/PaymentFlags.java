/*
 * Static lookups with no caching, so a setting written at any time shows on the next call.
 */
package ru.zenrenix.taxophone.core.payment.internal;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Payment switches, one setting each, off unless set.
 */
public class PaymentFlags {

    /**
     * Every switch lives in the one shared settings file, so its key must not clash with other
     * settings.
     */
    private static boolean flag(String key) {
        return TaxophoneApplication.preferences().getBoolean(key, false);
    }

    public static boolean isApplePayEnabled() {
        return flag("apple_pay_enabled");
    }

    public static boolean isWalletEnabled() {
        return flag("wallet_enabled");
    }

    public static boolean isCardBindingEnabled() {
        return flag("card_binding_enabled");
    }

    public static boolean isOrderCalcCompleted() {
        return flag("order_calc_completed");
    }

    public static boolean isCardMode() {
        return flag("card_mode");
    }
}
