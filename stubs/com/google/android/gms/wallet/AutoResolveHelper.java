/*
 * Stand-in for Google Pay's AutoResolveHelper: opens the payment sheet for result.
 */
package com.google.android.gms.wallet;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public class AutoResolveHelper
{
    public static <TResult> void resolveTask(Task<TResult> task, Activity activity, int requestCode)
    {
        if (task.getException() instanceof PaymentsClient.SheetNeeded)
            activity.startActivityForResult(((PaymentsClient.SheetNeeded) task.getException()).sheet, requestCode);
    }
}
