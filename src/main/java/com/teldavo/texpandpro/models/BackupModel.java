/*
 * Groups the phrase list and the excluded-app list into one object for Gson, which can be set to
 * read and write only fields marked Expose.
 */
package com.teldavo.texpandpro.models;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class BackupModel {
    //Fields
    @com.google.gson.annotations.Expose
    public List<Phrase> phrases;

    @com.google.gson.annotations.Expose
    public List<ExclusionModel> app_exclusions;
}
