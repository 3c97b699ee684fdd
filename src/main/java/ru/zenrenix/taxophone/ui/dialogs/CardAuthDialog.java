/*
 * Shows a single text field under a title and, on OK, passes whatever was typed to the listener.
 * Nothing checks length or format, so an untouched field sends an empty string to onConfirmCode.
 */
package ru.zenrenix.taxophone.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Asks for the code the bank sent to confirm a card payment.
 */
public class CardAuthDialog extends DialogFragment {

    public interface Listener {
        void onConfirmCode(String confirmCode);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Created per dialog and captured by the OK handler, which reads its text only at press
        // time.
        EditText code = new EditText(requireContext());
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.card_auth_title)
                .setView(code)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onConfirmCode(code.getText().toString()))
                .create();
    }
}
