/*
 * Tracks whether the payment options are open. On close it raises a stored flag asking for the
 * parameters that do not carry over to be filled again.
 */
package ru.zenrenix.taxophone.core.parameters;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Order parameters that depend on the way to pay. When the payment options close with another
 * provider chosen, the parameters that do not carry over have to be filled again.
 */
public class ParametersReceiver {

    private static final ParametersReceiver INSTANCE = new ParametersReceiver();

    private boolean open;

    public static ParametersReceiver getInstance() {
        return INSTANCE;
    }

    public void onOpen() {
        open = true;
    }

    public void onClose(boolean needFillNotPortableFlags) {
        // A close without a matching open sets nothing. This code only ever sets the flag to true
        // and never clears it.
        if (open && needFillNotPortableFlags) {
            TaxophoneApplication.preferences().edit().putBoolean("fill_not_portable_flags", true).apply();
        }
        open = false;
    }
}
