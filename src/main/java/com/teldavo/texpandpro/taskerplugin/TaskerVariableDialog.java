/*
 * Shows a single-choice dialog of variable descriptions and reports the chosen variable name to a
 * listener. The two resource arrays are paired by index, so they must share order and length. The
 * caller must set listener before the user picks; with no listener a tap does nothing and the
 * dialog stays open.
 */
package com.teldavo.texpandpro.taskerplugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.teldavo.texpandpro.R;

public final class TaskerVariableDialog extends DialogFragment {
    public VariableSelectedListener listener;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] descriptions = getActivity().getResources().getStringArray(R.array.tasker_variable_descriptions);
        final String[] variables = getActivity().getResources().getStringArray(R.array.tasker_variables);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(getString(R.string.tasker_var_chooser_dialog_title));
        // Item 0 starts checked, but only a tap calls onClick, so nothing is reported until the
        // user picks an item.
        builder.setSingleChoiceItems(descriptions, 0, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int index) {
                if (TaskerVariableDialog.this.listener != null) {
                    // Dismisses before calling back, so the listener runs while the dialog is
                    // already closing.
                    TaskerVariableDialog.this.dismiss();
                    TaskerVariableDialog.this.listener.onVariableSelected(variables[index]);
                }

            }
        });
        return builder.create();
    }

    public interface VariableSelectedListener {
        void onVariableSelected(String variable);
    }
}
