/*
 * A single shared instance reads the profile email from the app's shared preferences and gives an
 * empty string when none is stored.
 */
package ru.zenrenix.taxophone.core.profile;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class ProfileManager {

    private static final ProfileManager INSTANCE = new ProfileManager();

    public static ProfileManager getInstance() {
        return INSTANCE;
    }

    public String getEmail() {
        return TaxophoneApplication.preferences().getString("profile_email", "");
    }
}
