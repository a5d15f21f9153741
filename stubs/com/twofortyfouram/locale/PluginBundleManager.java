package com.twofortyfouram.locale;

import android.content.Context;
import android.os.Bundle;

import net.dinglisch.android.tasker.TaskerPlugin;

/**
 * Stands in for the Locale plug-in library's plug-in bundle manager.
 */
public final class PluginBundleManager {

    /**
     * Makes the plug-in bundle: the message and this app's version code, the two keys
     * TaskerActionReceiver checks.
     */
    public static Bundle generateBundle(Context context, String message) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.yourcompany.yourcondition.extra.INT_VERSION_CODE", TaskerPlugin.getPackageVersionCode(context.getPackageManager(), context.getPackageName()));
        bundle.putString("com.yourcompany.yourapp.extra.STRING_MESSAGE", message);
        return bundle;
    }
}
