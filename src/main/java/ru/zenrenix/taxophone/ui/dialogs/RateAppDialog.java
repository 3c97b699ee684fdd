/*
 * Asks for a rating with three buttons, each mapped to one listener method: positive to rate now,
 * neutral to later, negative to never asking again.
 */
package ru.zenrenix.taxophone.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

public class RateAppDialog extends DialogFragment {

    public interface Listener {
        void onRateNow();

        void onRateLater();

        void onDoNotAskAgain();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Closing the dialog by back press or outside touch runs none of the three handlers, so
        // the listener may hear nothing for a prompt that was shown.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.rate_app_title)
                .setPositiveButton(R.string.rate_app_now, (dialog, which) -> listener.onRateNow())
                .setNeutralButton(R.string.rate_app_later, (dialog, which) -> listener.onRateLater())
                .setNegativeButton(R.string.rate_app_never, (dialog, which) -> listener.onDoNotAskAgain())
                .create();
    }
}
