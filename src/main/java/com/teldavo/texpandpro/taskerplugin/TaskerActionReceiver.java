/*
 * Handles the plug-in host's fire-setting broadcast. It scrubs the extras and checks the nested
 * plug-in bundle. When the bundle passes, it copies the bundle's "repvars" string array into
 * TextExpander's static taskerVariableValues field. That field is then shared with the rest of the
 * app.
 */
package com.teldavo.texpandpro.taskerplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.teldavo.texpandpro.core.TextExpander;
import com.twofortyfouram.locale.BundleScrubber;

public class TaskerActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other action is logged and ignored, leaving the stored variables unchanged.
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
            Log.d(getClass().getName(), String.format("onReceive: received unexpected Intent action => %s", intent.getAction()));
            return;
        }

        if (intent != null) {
            // The outer extras and then the nested bundle each go through the scrubber before any
            // value is read from them.
            BundleScrubber.scrub(intent.getExtras());
        }

        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleScrubber.scrub(bundle);

        if (isBundleValid(bundle)) {
            // Replaces the whole array; a valid bundle without "repvars" sets the field to null.
            TextExpander.taskerVariableValues = bundle.getStringArray("repvars");
            Log.d(getClass().getSimpleName(), "onReceive: updating variables");

        }
    }

    /**
     * @param bundle bundle to check
     * @return true if the Bundle is valid, false if the Bundle is invalid.
     */
    private static boolean isBundleValid(final Bundle bundle) {
        if (null == bundle) {
            return false;
        }

        // Both keys must be present, and the message must also be non-empty.
        if (!bundle.containsKey("com.yourcompany.yourapp.extra.STRING_MESSAGE") || !bundle.containsKey("com.yourcompany.yourcondition.extra.INT_VERSION_CODE")) {
            return false;
        }

        final String message = bundle.getString("com.yourcompany.yourapp.extra.STRING_MESSAGE");
        if (TextUtils.isEmpty(message)) {
            return false;
        }

        // getInt returns the stored value for both defaults only when that value is an int. A
        // value of another type makes the calls return 0 and 1, which rejects the bundle.
        if (bundle.getInt("com.yourcompany.yourcondition.extra.INT_VERSION_CODE", 0) != bundle.getInt("com.yourcompany.yourcondition.extra.INT_VERSION_CODE", 1))
            return false;
        return true;

    }
}
