/*
 * A single shared instance reads the taxi id from shared preferences and gives an empty string
 * when none is stored.
 */
package ru.zenrenix.taxophone.core.taxi;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class TaxiServiceManager {

    private static final TaxiServiceManager INSTANCE = new TaxiServiceManager();

    public static TaxiServiceManager getInstance() {
        return INSTANCE;
    }

    public String getTaxiId() {
        return TaxophoneApplication.preferences().getString("taxi_id", "");
    }
}
