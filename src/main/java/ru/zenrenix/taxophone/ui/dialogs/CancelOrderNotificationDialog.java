/*
 * Builds an alert with a fixed title, the stored reason as its message and one close button that
 * runs the stored callback. Both values are plain fields read when the dialog is built, so the
 * setters must run before it is shown.
 */
package ru.zenrenix.taxophone.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells that the order was cancelled, with the reason when one is known.
 */
public class CancelOrderNotificationDialog extends DialogFragment {

    private String reason;
    private Runnable onCloseListener;

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setOnCloseListener(Runnable onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.cancel_order_notification_title)
                .setMessage(reason)
                .setPositiveButton(R.string.finish_order_close, (dialog, which) -> onCloseListener.run())
                .create();
    }
}
