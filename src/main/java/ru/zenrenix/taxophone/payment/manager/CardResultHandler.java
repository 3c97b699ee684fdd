/*
 * Adapts PaymentManager.onOrderCompletedSafely to an RxJava Function, so verifyCardRequest's
 * Boolean result passes on unchanged after the completion handling.
 */
package ru.zenrenix.taxophone.payment.manager;

import io.reactivex.functions.Function;

public final class CardResultHandler implements Function {
    public final PaymentManager manager;

    public CardResultHandler(PaymentManager manager) {
        this.manager = manager;
    }

    @Override
    public final Object apply(Object it) {
        return this.manager.onOrderCompletedSafely((Boolean) it);
    }
}
