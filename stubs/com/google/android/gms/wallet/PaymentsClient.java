/*
 * Stand-in for Google Pay's PaymentsClient: only the payment sheet answers, so the task fails with the
 * sheet's intent (action PAYMENT_SHEET, extras "environment" and "request"), for AutoResolveHelper.
 */
package com.google.android.gms.wallet;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient
{
    private final int environment;

    PaymentsClient(int environment)
    {
        this.environment = environment;
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request)
    {
        return Tasks.forException(new SheetNeeded(new Intent("com.google.android.gms.wallet.PAYMENT_SHEET")
            .putExtra("environment", environment).putExtra("request", request.json)));
    }

    static class SheetNeeded extends Exception
    {
        final Intent sheet;

        SheetNeeded(Intent sheet)
        {
            this.sheet = sheet;
        }
    }
}
