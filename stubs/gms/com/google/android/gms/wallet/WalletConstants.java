/*
 * Stand-in for Google Pay (Play services Wallet), which no public registry serves: the constants
 * the app reads.
 */
package com.google.android.gms.wallet;

public final class WalletConstants {

    public static final int ENVIRONMENT_PRODUCTION = 1;
    public static final int THEME_LIGHT = 1;

    private WalletConstants() {
    }
}
