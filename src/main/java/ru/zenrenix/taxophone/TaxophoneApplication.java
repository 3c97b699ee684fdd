/*
 * Keeps the application object in a static field set in onCreate, so other classes can reach
 * settings and resources without a Context, and then runs the start steps.
 */
package ru.zenrenix.taxophone;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import ru.zenrenix.taxophone.core.news.NewsManager;
import ru.zenrenix.taxophone.payment.manager.PaymentManager;

public class TaxophoneApplication extends Application {

    /**
     * Null until onCreate runs. preferences() dereferences it, so callers must run after onCreate.
     */
    private static TaxophoneApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        start();
    }

    /**
     * The app's start steps, over the settings in force: the payments switch and the news load.
     * A run that writes its settings after onCreate runs them again.
     */
    public void start() {
        PaymentManager.getInstance().setPaymentsEnabled(PaymentManager.isPaymentsAvailable());
        NewsManager.getInstance().load();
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
