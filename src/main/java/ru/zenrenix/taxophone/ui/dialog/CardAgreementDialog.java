/*
 * Builds an alert with an OK and a cancel button and routes each press to the listener set
 * beforehand. Closing it by back press or an outside touch calls neither method.
 */
package ru.zenrenix.taxophone.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Asks the user to agree to paying by a linked card.
 */
public class CardAgreementDialog extends DialogFragment {

    public interface CardAgreementListener {
        void onAgreed();

        void onDeclined();
    }

    /**
     * Read only when a button is pressed, so setListener has to run before the dialog is shown.
     */
    private CardAgreementListener listener;

    public void setListener(CardAgreementListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.card_agreement_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onAgreed())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onDeclined())
                .create();
    }
}
