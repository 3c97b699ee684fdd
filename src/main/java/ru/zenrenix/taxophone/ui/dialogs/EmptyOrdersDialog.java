/*
 * Shows an OK-only alert whose message is resolved from a string resource at show time and read
 * back in onCreateDialog from the fragment arguments under the key message.
 */
package ru.zenrenix.taxophone.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.R;

/**
 * Tells that the selected bundle has no orders.
 */
public class EmptyOrdersDialog extends DialogFragment {

    /**
     * Shows the dialog with its message in the context's language.
     */
    public void show(FragmentManager manager, String tag, Context context) {
        // Arguments are restored by the fragment system after recreation, so the message survives
        // it; the context serves only to resolve the text.
        Bundle arguments = new Bundle();
        arguments.putString("message", context.getString(R.string.bundle_empty_orders));
        setArguments(arguments);
        show(manager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Showing through the inherited show leaves no arguments, and requireArguments then
        // throws.
        return new AlertDialog.Builder(requireContext())
                .setMessage(requireArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
