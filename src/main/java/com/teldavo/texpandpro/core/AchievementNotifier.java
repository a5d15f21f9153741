/*
 * Posts a notification that reports the characters the service's settings record as saved, rounded
 * down to thousands. On Oreo and later it first registers a notification channel and builds
 * against that channel id; older versions use the builder without a channel. Tapping the
 * notification sends the "ACTION_SHARE_ACHIEVEMENTS" broadcast instead of opening an activity.
 */
package com.teldavo.texpandpro.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.ui.activities.SettingsActivity;
import com.teldavo.texpandpro.utils.AppUtils;

final class AchievementNotifier implements Runnable {

  private final TextExpansionAccessibilityServicePro service;

  AchievementNotifier(
      TextExpansionAccessibilityServicePro accessibilityService) {
    service = accessibilityService;
  }

  @Override
  public final void run() {
    NotificationManager notificationManager = service.notificationManager;
    Intent intent = new Intent(service, SettingsActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // Create a notification channel, if Oreo.
    if (AppUtils.isAtLeastOreo()) {
      // Creating a channel whose id already exists does not reset the user's settings for it, so
      // running this on every call is harmless.
      NotificationChannel channel =
          new NotificationChannel("com.teldavo.texpandpro.InputAssistantLauncherNotification",
              "Share your Texpand achievements", NotificationManager.IMPORTANCE_DEFAULT);

      // Configure the notification channel.
      channel.enableLights(false);
      channel.enableVibration(true);
      channel.setShowBadge(true);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

      service.notificationManager.createNotificationChannel(channel);
    }

    Notification.Builder notificationBuilder;
    if (AppUtils.isAtLeastOreo()) {
      notificationBuilder =
          new Notification.Builder(service, "com.teldavo.texpandpro.InputAssistantLauncherNotification");
    } else {
      notificationBuilder = new Notification.Builder(service);
    }
    notificationBuilder.setContentTitle(service.getText(R.string.texpand_achievements));
    // Integer division truncates: 2,999 saved characters gives 2 and the text shows "2K", while
    // anything under 1,000 shows "0K".
    int typedCharacters = service.settings.savedCharacters / 1000;
    String character_count = typedCharacters + "K";
    // The format string takes the count as its first argument and the app name as its second.
    notificationBuilder.setContentText(String.format(service.getString(R.string.texpand_achievements_content), character_count, service.getString(R.string.app_name)));
    notificationBuilder.setSmallIcon(R.drawable.ic_stat_name);
    notificationBuilder.setColor(service.getResources().getColor(R.color.primary));
    notificationBuilder.setOngoing(false);
    notificationBuilder.setStyle(new Notification.BigTextStyle());
    PendingIntent contentIntent =
        PendingIntent.getBroadcast(service, 11, new Intent("ACTION_SHARE_ACHIEVEMENTS"), 0);
    notificationBuilder.setContentIntent(contentIntent);
    // The fixed id 99 makes each run replace the earlier notification rather than add another.
    notificationManager.notify(99, notificationBuilder.build());
  }
}
