/*
 * Keeps a quick-settings tile in step with the expansion on/off preference. Each time the panel
 * shows it, the tile is redrawn from the stored value. A tap flips that value, saves it,
 * broadcasts the new value inside this app, and redraws the tile from the value it just computed.
 */
package com.teldavo.texpandpro.core;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.teldavo.texpandpro.utils.AppPreferences;

/**
 * Quick-settings tile that pauses and resumes text expansion; it is active while expansion is on.
 */
public class TextExpansionTileService extends TileService {

    @Override
    public void onStartListening() {
        showState(AppPreferences.getInstance(this).expansionEnabled);
    }

    @Override
    public void onClick() {
        // The new state is worked out from the stored value, so a tap on an active tile turns
        // expansion off.
        boolean enabled = !AppPreferences.getInstance(this).expansionEnabled;
        AppPreferences.getInstance(this).putBoolean("EXPANSION_ENABLED", enabled);
        // The broadcast is limited to this app's own package.
        sendBroadcast(new Intent("ACTION_TEXT_EXPANSION_STATUS_CHANGED").setPackage(getPackageName())
                .putExtra("TEXT_EXPANSION_STATUS_VALUE_KEY", enabled));
        // The tile is drawn from the local value rather than read back from the preferences.
        showState(enabled);
    }

    private void showState(boolean enabled) {
        Tile tile = getQsTile();
        tile.setState(enabled ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }
}
