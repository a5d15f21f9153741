/*
 * A dialog that asks for a phrase description. The text box is pre-filled from the DESCRIPTION_ARG
 * argument. Done passes the typed text to the listener the caller set; Cancel only closes the
 * dialog.
 */
package com.teldavo.texpandpro.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.teldavo.texpandpro.R;

/**
 * Asks for a phrase description; the edit box starts with the DESCRIPTION_ARG argument, if any.
 */
public final class AddDescriptionDialog extends DialogFragment {
    public static final String DESCRIPTION_ARG = "DESCRIPTION_ARG";
    /**
     * The caller sets this before the dialog is shown; it is not saved in the arguments.
     */
    public DescriptionListener listener;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText descriptionField = new EditText(getActivity());
        descriptionField.setHint(R.string.description_hint);
        // Without arguments the box starts empty and shows the hint.
        if (getArguments() != null) {
            descriptionField.setText(getArguments().getString(DESCRIPTION_ARG));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_description);
        builder.setView(descriptionField);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // With no listener set, Done just closes the dialog and reports nothing.
                if (listener != null) {
                    // The text is reported exactly as typed, possibly empty; it is not trimmed.
                    listener.onDescriptionAdded(descriptionField.getText().toString());
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    public interface DescriptionListener {
        void onDescriptionAdded(String description);
    }
}
