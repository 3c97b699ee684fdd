/*
 * Builds a one-button alert from a title, message and button text, given as resource ids, plus a
 * click callback. All are plain fields read when onCreateDialog builds the dialog. Callers set
 * every value first and then show it through showDialog, which skips a finishing activity.
 */
package ru.zenrenix.taxophone.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class MessageDialog extends DialogFragment {

    private int titleRes;
    private int messageRes;
    private int buttonTextRes;
    private Runnable onButtonClickListener;

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setMessageRes(int messageRes) {
        this.messageRes = messageRes;
    }

    public void setButtonTextRes(int buttonTextRes) {
        this.buttonTextRes = buttonTextRes;
    }

    public void setOnButtonClickListener(Runnable onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }

    /**
     * Shown only while the screen that asks for it is not finishing.
     */
    public void showDialog(FragmentManager fragmentManager, String tag, Context context) {
        // The context is cast to Activity, so only an activity context works here. A finishing
        // activity gets no dialog, and the button callback never runs.
        if (!((Activity) context).isFinishing()) {
            show(fragmentManager, tag);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(buttonTextRes, (dialog, which) -> onButtonClickListener.run())
                .create();
    }
}
