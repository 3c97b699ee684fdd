/*
 * Stand-in for Google Pay (Play services Wallet), which no public registry serves: hands the
 * task's answer to the activity as an activity result on the main thread, RESULT_OK with the
 * PaymentData, or RESULT_CANCELED when there is none.
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

public final class AutoResolveHelper {

    private AutoResolveHelper() {
    }

    public static void resolveTask(Task<PaymentData> task, Activity activity, int requestCode) {
        PaymentData paymentData = task.getResult();
        Intent data = paymentData != null ? new Intent().putExtra(PaymentData.EXTRA, paymentData.toJson()) : null;
        int resultCode = paymentData != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // Calls onActivityResult directly by reflection, starting no activity. The error result
        // code the real helper can deliver never comes.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, requestCode, resultCode, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
