/*
 * Holds one nested enum whose only constant is HISTORY.
 */
package ru.zenrenix.taxophone.view.adapters;

public interface AttrsDisplayMode {

    enum Type {
        HISTORY
    }
}
