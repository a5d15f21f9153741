package com.teldavo.texpandpro.taskerplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * This is the "query" BroadcastReceiver for a Locale Condition.
 * <p>
 * Note that this plug-in uses a rather simple implementation scheme for conditions.
 */
public class TaskerConditionQueryReceiver extends BroadcastReceiver {

    public static boolean conditionSatisfied = true;
    public static String conditionContext = "";
    public static int resultCode = 9;

    /**
     * Always reports the condition as satisfied.
     *
     * @param context the application context
     * @param intent  the incoming query Intent
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // conditionContext is only logged; the result code below is the same on every query.
        Log.d(this.getClass().getSimpleName(), String.format("onReceive: Condition satisfied, context %s", conditionContext));

        // 16: condition satisfied
        setResultCode(16);
    }


}
