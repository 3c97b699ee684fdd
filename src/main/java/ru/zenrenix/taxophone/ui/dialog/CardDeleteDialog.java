/*
 * Confirms removing a card: the remove button calls the listener once. Cancel passes a null
 * handler, so it only closes the dialog and the listener hears nothing.
 */
package ru.zenrenix.taxophone.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

public class CardDeleteDialog extends DialogFragment {

    public interface CardDeleteListener {
        void onDeleteConfirmed();
    }

    /**
     * The only way a confirmation leaves the dialog, so it must be set before the remove button
     * can be pressed.
     */
    private CardDeleteListener listener;

    public void setListener(CardDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.card_delete_message)
                .setPositiveButton(R.string.payment_option_remove, (dialog, which) -> listener.onDeleteConfirmed())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
