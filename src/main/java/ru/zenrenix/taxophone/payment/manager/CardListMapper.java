package ru.zenrenix.taxophone.payment.manager;

import g.a.s.f_2;

import java.util.List;

/**
 * Passes each card list through validateCards. Checked exceptions come out unchecked.
 */
public final class CardListMapper implements f_2 {
    public final PaymentManager manager;

    public CardListMapper(PaymentManager manager) {
        this.manager = manager;
    }

    @Override
    public final Object apply(Object it) {
        return this.manager.validateCards((List) it);
    }
}
