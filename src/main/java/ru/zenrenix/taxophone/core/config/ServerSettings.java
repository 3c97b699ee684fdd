/*
 * Reads the stored switch for formatted prices. It stays off until something writes
 * "use_formatted_price".
 */
package ru.zenrenix.taxophone.core.config;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class ServerSettings {

    private static final ServerSettings INSTANCE = new ServerSettings();

    public static ServerSettings getInstance() {
        return INSTANCE;
    }

    public boolean useFormattedPrice() {
        return TaxophoneApplication.preferences().getBoolean("use_formatted_price", false);
    }
}
