package com.teldavo.texpandpro.core;

import android.content.Intent;
import android.service.quicksettings.TileService;

/**
 * Quick-settings tile that asks the accessibility service to open the input assistant.
 */
public class InputAssistantTileService extends TileService {

    @Override
    public void onClick() {
        sendBroadcast(new Intent("com.teldavo.texpandpro.ACTION_LAUNCH_INPUT_ASSISTANT").setPackage(getPackageName()));
    }
}
