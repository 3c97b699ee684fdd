/*
 * RxJava map step used by PaymentService.confirmAfterDelay. For the current order it stores the
 * payment id in PaymentPrefs unless the estimate has failed, in which case it clears the stored
 * entry. The estimate is passed on unchanged.
 */
package ru.zenrenix.taxophone.payment.aggregator;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.core.payment.internal.storage.PaymentPrefs;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentEstimate;

public final class PaymentResultHandler implements Function<PaymentEstimate, PaymentEstimate> {

    public static final PaymentResultHandler INSTANCE = new PaymentResultHandler();

    private PaymentResultHandler() {
    }

    @Override public final PaymentEstimate apply(PaymentEstimate paymentEstimate) throws Exception {
        if (!paymentEstimate.isFailed()) {
            PaymentPrefs.save(PaymentService.getCurrentOrderId(), paymentEstimate.getId());
        } else {
            PaymentPrefs.clear(PaymentService.getCurrentOrderId());
        }

        return paymentEstimate;
    }
}
