/*
 * Gets a payment token from the aggregator by sending the session token and reading the "token"
 * string of the answer's data. If that field is missing, the call throws instead of returning
 * null.
 */
package ru.zenrenix.taxophone.core.payment.internal.aggregator;

import java.io.IOException;

import ru.zenrenix.taxophone.api.payment.PaymentApi;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.core.session.SessionManager;

public class PaymentTokenProvider {

    /**
     * A payment token that the aggregator issues for the session.
     */
    public static String fetchToken() throws IOException {
        return ZenreNixApi.data(PaymentApi.getInstance().fetchToken(SessionManager.getInstance().getToken()))
                .getAsJsonObject().get("token").getAsString();
    }
}
