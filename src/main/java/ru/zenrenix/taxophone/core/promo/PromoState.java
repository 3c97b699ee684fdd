/*
 * Tracks whether there are new promotions. There is one instance per backend server URL, and each
 * new instance starts loading that server's discounts on an IO thread. The viewed time exists
 * twice: in memory, set by markDiscountsViewed, and in preferences, written by saveState.
 * hasNewDiscounts reads only the saved one.
 */
package ru.zenrenix.taxophone.core.promo;

import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.core.logging.ErrorLogger;
import ru.zenrenix.taxophone.core.settings.AppSettings;

/**
 * What the user has seen of the promotions, kept in settings. Its state is the time the discounts
 * were last viewed. The discounts it knows of are the current server's: loaded when it is first
 * used there, and again each time they are shown.
 */
public class PromoState {

    private static PromoState instance;

    private final String serverUrl;
    /**
     * Empty until the first load finishes, so hasNewDiscounts answers false until then. It is
     * volatile because the load assigns it on a background thread.
     */
    private volatile JsonArray discounts = new JsonArray();
    private long discountsViewedAt = prefs().getLong("discounts_viewed_at", 0);

    private PromoState(String serverUrl) {
        this.serverUrl = serverUrl;
        // The emitted value is ignored because loadDiscounts already assigns the field; errors
        // only go to the log.
        loadDiscounts().subscribeOn(Schedulers.io()).subscribe(loaded -> { }, ErrorLogger.getInstance()::log);
    }

    public static synchronized PromoState getInstance() {
        String serverUrl = AppSettings.getInstance().getServerUrl();
        // A server change discards the old instance together with its discounts and its in-memory
        // viewed time.
        if (instance == null || !instance.serverUrl.equals(serverUrl)) {
            instance = new PromoState(serverUrl);
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.preferences();
    }

    /**
     * The discounts the server offers now; they become the ones this state knows of.
     */
    public Single<JsonArray> loadDiscounts() {
        // Nothing runs until subscribed, and the assignment happens on whatever scheduler the
        // subscriber uses.
        return Single.fromCallable(() -> {
            discounts = ZenreNixApi.data(ZenreNixApi.getInstance().getDiscounts()).getAsJsonArray();
            return discounts;
        });
    }

    public void markDiscountsViewed() {
        discountsViewedAt = System.currentTimeMillis();
    }

    public long getCurrentState() {
        return discountsViewedAt;
    }

    public void saveState(long viewedAt) {
        prefs().edit().putLong("discounts_viewed_at", viewedAt).apply();
    }

    public void markGuidesViewed() {
        prefs().edit().putBoolean("guides_viewed", true).apply();
    }

    /**
     * Whether a discount it knows of is dated after the saved time the discounts were viewed.
     */
    public boolean hasNewDiscounts() {
        long viewedAt = prefs().getLong("discounts_viewed_at", 0);
        for (JsonElement discount : discounts) {
            // The dates are compared as plain longs: with a saved time of 1000 and dates 900 and
            // 1500, the second is later, so the result is true.
            if (discount.getAsJsonObject().get("date").getAsLong() > viewedAt) {
                return true;
            }
        }
        return false;
    }
}
