package com.teldavo.texpandpro.models;

import android.support.annotation.Keep;

public class ExclusionModel {
    @com.a.a.a.a
    @Keep
    public String package_name;
}
