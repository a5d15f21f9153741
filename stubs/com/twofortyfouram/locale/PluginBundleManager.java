package com.b.a;

import android.content.Context;
import android.os.Bundle;

/**
 * Stands in for the Locale plug-in library's plug-in bundle manager, under the name a compiled build gives it.
 */
public final class c {

    /**
     * Makes the plug-in bundle: the message and this app's version code, the two keys
     * TaskerActionReceiver checks.
     */
    public static Bundle a(Context context, String message) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.yourcompany.yourcondition.extra.INT_VERSION_CODE", d.a(context.getPackageManager(), context.getPackageName()));
        bundle.putString("com.yourcompany.yourapp.extra.STRING_MESSAGE", message);
        return bundle;
    }
}
