/*
 * A single shared instance reads the session token from shared preferences. An empty string means
 * no session, which AppSettings.isAuthorized relies on.
 */
package ru.zenrenix.taxophone.core.session;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class SessionManager {

    private static final SessionManager INSTANCE = new SessionManager();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return TaxophoneApplication.preferences().getString("session_token", "");
    }
}
