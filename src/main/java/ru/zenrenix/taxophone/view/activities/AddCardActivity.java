/*
 * Reuses the payment form screen but shows the card-linking address from PaymentManager, and
 * starts for a result under its own request code so callers can tell the two apart.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;

import ru.zenrenix.taxophone.payment.manager.PaymentManager;

/**
 * The aggregator's web form for linking a card (request 421).
 */
public class AddCardActivity extends PaymentAuthActivity {

    public static void open(Activity activity) {
        activity.startActivityForResult(new Intent(activity, AddCardActivity.class), 421);
    }

    @Override
    protected String getFormUrl() {
        return PaymentManager.getInstance().getPaymentUrl();
    }
}
