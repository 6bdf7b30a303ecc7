/*
 * Stand-in for Google Pay (com.google.android.gms.wallet), which no registry here serves: only the
 * members that Index calls. Nothing here answers a payment paid.
 */
package com.google.android.gms.wallet;

import android.app.Activity;

public final class Wallet
{
    public static PaymentsClient getPaymentsClient(Activity activity, WalletOptions options)
    {
        return new PaymentsClient(options.environment);
    }

    public static final class WalletOptions
    {
        int environment;

        public static final class Builder
        {
            private final WalletOptions options = new WalletOptions();

            public Builder setEnvironment(int environment)
            {
                options.environment = environment;
                return this;
            }

            public WalletOptions build()
            {
                return options;
            }
        }
    }
}
