/*
 * Lays out in code the form address as text and an OK button that sets RESULT_OK and finishes.
 * Leaving by back keeps the default RESULT_CANCELED, which is how the caller's onActivityResult
 * tells completion from abandonment.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.payment.manager.PaymentManager;

/**
 * The aggregator's web form that confirms a payment: its address, and a button to come back
 * when the form is done (result OK, request 525).
 */
public class PaymentAuthActivity extends Activity {

    public static void open(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PaymentAuthActivity.class), 525);
    }

    /**
     * Subclasses override this to show another address. onCreate calls it once, so the value is
     * fixed for the screen's life.
     */
    protected String getFormUrl() {
        return PaymentManager.getInstance().getPaymentFormUrl();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView url = new TextView(this);
        url.setText(getFormUrl());
        layout.addView(url);
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        layout.addView(done);
        setContentView(layout);
    }
}
