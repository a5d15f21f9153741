/*
 * A dialog that shows how many characters expansion has saved. Share sends a plain-text message
 * through a system chooser; No just closes it.
 */
package com.teldavo.texpandpro.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.utils.AppPreferences;

/**
 * Shows the saved-characters count and offers to share it, with the same message and chooser the
 * service uses for the achievements notification.
 */
public final class PromoteDialog extends DialogFragment {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // The count is read once, when the dialog is built, and both the message and the share
        // text use that value.
        final int savedCharacters = AppPreferences.getInstance(getActivity()).savedCharacters;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.texpand_achievements);
        // The message is filled with the count first and the app name second.
        builder.setMessage(String.format(getString(R.string.texpand_achievements_content), savedCharacters, getString(R.string.app_name)));
        builder.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Counts of 1000 or more are shown in whole thousands, as in the service.
                String savedCharacterCount = String.valueOf(savedCharacters);
                if (savedCharacters >= 1000)
                    savedCharacterCount = String.valueOf((savedCharacters / 1000)) + "K";
                Intent socialIntent = new Intent(Intent.ACTION_SEND);
                socialIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.social_share_message), savedCharacterCount));
                socialIntent.setType("text/plain");
                // A chooser is shown, so the user picks the app to share with each time.
                startActivity(Intent.createChooser(socialIntent, getString(R.string.achievement_share_tilte)));
            }
        });
        builder.setNegativeButton(R.string.no, null);
        return builder.create();
    }
}
