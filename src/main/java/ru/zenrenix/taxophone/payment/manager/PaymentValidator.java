/*
 * A stateless, shared RxJava Function used by tokenizeCard. It checks a non-null PaymentCard with
 * PaymentRepository.checkCard and then passes it on, while a null card ends the Single with an
 * IOException.
 */
package ru.zenrenix.taxophone.payment.manager;

import io.reactivex.functions.Function;

import java.io.IOException;

import ru.zenrenix.taxophone.core.payment.internal.storage.PaymentRepository;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;

public final class PaymentValidator implements Function {
    public static final PaymentValidator INSTANCE = new PaymentValidator();

    private PaymentValidator() {
    }

    @Override
    public final Object apply(Object it) throws Exception {
        PaymentCard card = (PaymentCard) it;
        if (card != null) {
            PaymentRepository.checkCard(card);
            return card;
        }
        throw new IOException();
    }
}
