/*
 * A stateless, shared RxJava Function that passes a non-null CardVerification through unchanged.
 * It turns a null into an IOException, so verifyCard's Single fails instead of carrying an empty
 * verification.
 */
package ru.zenrenix.taxophone.payment.manager;

import io.reactivex.functions.Function;

import java.io.IOException;

import ru.zenrenix.taxophone.provider.payment_provider.models.CardVerification;

public final class CardValidator implements Function {
    public static final CardValidator INSTANCE = new CardValidator();

    private CardValidator() {
    }

    @Override
    public final Object apply(Object it) throws Exception {
        CardVerification verification = (CardVerification) it;
        if (verification != null) {
            return verification;
        }
        throw new IOException();
    }
}
