/*
 * Adapts PaymentManager.savePaymentInfoSafely to an RxJava Function, so fetchPaymentInfo stores a
 * received PaymentInfo in cashless mode and then emits it unchanged.
 */
package ru.zenrenix.taxophone.payment.manager;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentInfo;

public final class PaymentInfoSaver implements Function {
    public final PaymentManager manager;

    public PaymentInfoSaver(PaymentManager manager) {
        this.manager = manager;
    }

    @Override
    public final Object apply(Object it) {
        return this.manager.savePaymentInfoSafely((PaymentInfo) it);
    }
}
