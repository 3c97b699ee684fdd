package ru.zenrenix.taxophone.payment.manager;

import g.a.s.f_2;

import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentInfo;

/**
 * Saves the payment info when cashless mode is on and returns the same object.
 */
public final class PaymentInfoSaver implements f_2 {
    public final PaymentManager manager;

    public PaymentInfoSaver(PaymentManager manager) {
        this.manager = manager;
    }

    @Override
    public final Object apply(Object it) {
        return this.manager.savePaymentInfoSafely((PaymentInfo) it);
    }
}
