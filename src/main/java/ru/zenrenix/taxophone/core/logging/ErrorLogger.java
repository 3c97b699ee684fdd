/*
 * Writes throwables to the error log under the tag Taxophone, together with their stack trace.
 */
package ru.zenrenix.taxophone.core.logging;

import android.util.Log;

public class ErrorLogger {

    private static final ErrorLogger INSTANCE = new ErrorLogger();

    public static ErrorLogger getInstance() {
        return INSTANCE;
    }

    public void log(Throwable t) {
        // String.valueOf turns a null message into the text "null".
        Log.e("Taxophone", String.valueOf(t.getMessage()), t);
    }

    public void logException(Exception e) {
        log(e);
    }
}
