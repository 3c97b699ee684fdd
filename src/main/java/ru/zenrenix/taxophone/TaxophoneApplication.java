package ru.zenrenix.taxophone;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import ru.zenrenix.taxophone.payment.manager.PaymentManager;

public class TaxophoneApplication extends Application {

    private static TaxophoneApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PaymentManager.getInstance().setPaymentsEnabled(PaymentManager.isPaymentsAvailable());
    }

    public static TaxophoneApplication instance() {
        return instance;
    }

    /**
     * The app's settings and stored state, one file for all of them.
     */
    public static SharedPreferences preferences() {
        return instance.getSharedPreferences("taxophone", Context.MODE_PRIVATE);
    }
}
