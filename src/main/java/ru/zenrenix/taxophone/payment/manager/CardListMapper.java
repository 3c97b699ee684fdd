/*
 * Adapts PaymentManager.validateCards to an RxJava Function, so fetchCards can filter the loaded
 * card list inside its Single chain.
 */
package ru.zenrenix.taxophone.payment.manager;

import io.reactivex.functions.Function;

import java.util.List;

public final class CardListMapper implements Function {
    public final PaymentManager manager;

    public CardListMapper(PaymentManager manager) {
        this.manager = manager;
    }

    @Override
    public final Object apply(Object it) {
        return this.manager.validateCards((List) it);
    }
}
