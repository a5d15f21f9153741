/*
 * A dialog shown before the first Tasker variable is chosen. Help opens a guide video in whatever
 * app handles the web link. Skip reports through the listener so the caller can go on to the
 * variable list. The dialog closes after either button.
 */
package com.teldavo.texpandpro.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.teldavo.texpandpro.R;

/**
 * Offered before the first Tasker variable is chosen: explains that Tasker sets the values. "Help"
 * opens the Tasker guide, "skip" goes on to the variable list through the listener.
 */
public final class TaskerConfigDialog extends DialogFragment {
    /**
     * The caller sets this. If it is missing, Skip closes the dialog without the caller going on.
     */
    public TaskerConfigListener listener;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tasker_config_dialog_title);
        builder.setMessage(R.string.tasker_config_dialog_message);
        builder.setPositiveButton(R.string.tasker_config_help, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // ACTION_VIEW with a web address lets the system pick a browser or video app.
                Intent helpIntent = new Intent(Intent.ACTION_VIEW);
                helpIntent.setData(Uri.parse("https://youtu.be/h5PVoqow4e0"));
                startActivity(helpIntent);
            }
        });
        builder.setNegativeButton(R.string.tasker_config_skip, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Skip reports only when a listener is set.
                if (listener != null) {
                    listener.onTaskerHelpSkipped();
                }
            }
        });
        return builder.create();
    }

    public interface TaskerConfigListener {
        void onTaskerHelpSkipped();
    }
}
