/*
 * Holds one package name, which is the only field here and is marked Expose for Gson.
 */
package com.teldavo.texpandpro.models;

import android.support.annotation.Keep;

public class ExclusionModel {
    @com.google.gson.annotations.Expose
    @Keep
    public String package_name;
}
