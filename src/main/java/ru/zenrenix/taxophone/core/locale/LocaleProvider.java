/*
 * Gives the locale of the application's current resource configuration. It is read afresh on each
 * call, so a configuration change shows at once.
 */
package ru.zenrenix.taxophone.core.locale;

import java.util.Locale;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class LocaleProvider {

    private static final LocaleProvider INSTANCE = new LocaleProvider();

    public static LocaleProvider getInstance() {
        return INSTANCE;
    }

    /**
     * The locale the app's resources are shown in.
     */
    public Locale getLocale() {
        return TaxophoneApplication.instance().getResources().getConfiguration().locale;
    }
}
