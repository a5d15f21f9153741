/*
 * Handles the assistant overlay's toolbar menu: toggles checkable items, maps them onto the
 * overlay's pinned and clearSearchOnOpen flags, and opens settings.
 */
package com.teldavo.texpandpro.ui.overlay;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.ui.activities.SettingsActivity;

final class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {
    private final InputAssistantOverlay overlay;

    ToolbarMenuListener(InputAssistantOverlay overlay) {

        this.overlay = overlay;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // Checkable items are flipped by hand before the switch, so the cases below read the new
        // state.
        if (item.isCheckable()) {
            boolean newState = !item.isChecked();

            item.setChecked(newState);
        }

        switch (item.getItemId()) {
            case R.id.closeWindowOnAction:
                // A checked closeWindowOnAction means the overlay closes after an action, so
                // pinned is its inverse.
                overlay.pinned = !item.isChecked();
                Log.d(InputAssistantOverlay.TAG, String.format("setUpToolbar: window pinned %b", overlay.pinned));
                break;

            case R.id.clearSearchOnOpen:
                overlay.clearSearchOnOpen = item.isChecked();
                break;

            case R.id.openSettings:
                Intent settingsIntent = new Intent(overlay.context, SettingsActivity.class);

                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity
                // context such as a service.
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                overlay.hide();
                overlay.context.startActivity(settingsIntent);
                break;
        }
        // Returns false for every item, including the ones handled above.
        return false;
    }
}
