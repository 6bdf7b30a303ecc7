/*
 * Stand-in for Google Pay's PaymentData: the JSON of a paid answer of the payment sheet.
 */
package com.google.android.gms.wallet;

import android.content.Intent;

public class PaymentData
{
    public static final String EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PAYMENT_DATA";

    private final String json;

    private PaymentData(String json)
    {
        this.json = json;
    }

    public static PaymentData getFromIntent(Intent data)
    {
        String json = data == null ? null : data.getStringExtra(EXTRA_PAYMENT_DATA);
        return json == null ? null : new PaymentData(json);
    }

    public String toJson()
    {
        return json;
    }
}
