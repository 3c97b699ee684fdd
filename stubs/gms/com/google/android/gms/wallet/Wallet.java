/*
 * Stand-in for Google Pay (Play services Wallet), which no public registry serves: creates the
 * stand-in PaymentsClient with the options the app gives.
 */
package com.google.android.gms.wallet;

import android.content.Context;

public final class Wallet {

    public static final class WalletOptions {

        final int environment;
        final int theme;

        WalletOptions(int environment, int theme) {
            this.environment = environment;
            this.theme = theme;
        }

        public static final class Builder {

            private int environment;
            private int theme;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public Builder setTheme(int theme) {
                this.theme = theme;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(environment, theme);
            }
        }
    }

    private Wallet() {
    }

    public static PaymentsClient getPaymentsClient(Context context, WalletOptions options) {
        return new PaymentsClient(context, options);
    }
}
