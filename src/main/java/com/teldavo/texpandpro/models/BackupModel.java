package com.teldavo.texpandpro.models;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class BackupModel {
    //Fields
    @com.a.a.a.a
    public List<Phrase> phrases;

    @com.a.a.a.a
    public List<ExclusionModel> app_exclusions;
}
