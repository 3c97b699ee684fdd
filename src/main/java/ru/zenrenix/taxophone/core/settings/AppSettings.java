/*
 * Holds app-wide settings read from shared preferences, each getter with a default for a missing
 * key; only disableRateAppRequest writes. The server URL here also selects the PromoState
 * instance, and sign-in state comes from SessionManager's token.
 */
package ru.zenrenix.taxophone.core.settings;

import android.content.SharedPreferences;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.session.SessionManager;

public class AppSettings {

    private static final AppSettings INSTANCE = new AppSettings();

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.preferences();
    }

    /**
     * Base URL of the payment aggregator's API.
     */
    public String getPaymentApiUrl() {
        return prefs().getString("payment_api_url", "http://localhost:8080/aggregator/");
    }

    /**
     * Base URL of the taxi service's backend.
     */
    public String getServerUrl() {
        // A changed value makes PromoState.getInstance build a new instance on its next call.
        return prefs().getString("server_url", "http://localhost:8080/backend/");
    }

    public boolean isPaymentEnabled() {
        return prefs().getBoolean("payment_enabled", false);
    }

    public String getVtmKey() {
        return prefs().getString("vtm_key", "");
    }

    public String getPhone() {
        return prefs().getString("phone", "");
    }

    /**
     * Signed in: the session has a token.
     */
    public boolean isAuthorized() {
        return !SessionManager.getInstance().getToken().isEmpty();
    }

    public boolean isRateAppEnabled() {
        return prefs().getBoolean("rate_app_enabled", false);
    }

    /**
     * Writing false keeps isRateAppEnabled false until something writes true again.
     */
    public void disableRateAppRequest() {
        prefs().edit().putBoolean("rate_app_enabled", false).apply();
    }

    public boolean isReferralSharingEnabled() {
        return prefs().getBoolean("referral_sharing_enabled", false);
    }
}
