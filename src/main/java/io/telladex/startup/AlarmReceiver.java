/*
 * Handles an alarm broadcast by setting the launcher badge count to 1 and starting
 * NotificationService with the alarm's reason and timestamp extras.
 */
package io.telladex.startup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        me.leolin.shortcutbadger.ShortcutBadger.applyCount(context, 1);

        Intent serviceIntent = new Intent(context, NotificationService.class);
        serviceIntent.putExtra("reason", intent.getStringExtra("reason"));
        // A missing timestamp is forwarded as 0.
        serviceIntent.putExtra("timestamp", intent.getLongExtra("timestamp", 0));

        Log.e("Startup", "AlarmReceiver. intent:" + intent.getStringExtra("reason"));

        context.startService(serviceIntent);
    }
}
