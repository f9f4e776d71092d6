/*
 * Handles incoming Firebase Cloud Messaging messages in three ways: it raises a shared badge
 * counter, posts a notification that opens ActivityIntro, and sends an in-app broadcast when the
 * message carries a push_payload value. Each message's data map is copied entry by entry into the
 * launch intent's extras. One NotificationCompat builder is configured per message, and its built
 * result feeds both ShortcutBadger and NotificationManager. The badge count lives in
 * SessionStore.instance, so it is shared beyond this service, while notificationId belongs to the
 * instance and starts at 0.
 */
package io.telladex.startup

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import me.leolin.shortcutbadger.ShortcutBadger

class CustomMessagingService : FirebaseMessagingService() {

    private val channelId = "io.telladex.wallet"
    private var notificationManager: NotificationManager? = null
    /**
     * Incremented once per message and used both as the notification id and as the PendingIntent
     * request code. Successive messages therefore post separate notifications, and each one's
     * intent keeps its own extras instead of overwriting the previous one under
     * FLAG_UPDATE_CURRENT.
     */
    private var notificationId: Int = 0

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
    }

    /**
     * This function receives the sent messages
     * @param remoteMessage is the message object
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The counter rises before each use, so applyCount and applyNotification both receive the updated value.
        SessionStore.instance.badgeCount++
        ShortcutBadger.applyCount(this, SessionStore.instance.badgeCount)
        notificationId++
        val name: String = resources.getString(R.string.app_wallet_name)
        // A missing body key becomes an empty string, so the content text and the big-text style
        // receive an empty string rather than null.
        var dataBody: String? = remoteMessage.data.get("body")
        if (dataBody == null) {
            dataBody = ""
        }
        var pushNotification = remoteMessage.data.get("push_payload")
        if (pushNotification == null) {
            pushNotification = ""
        }
        Log.d("Startup", "CustomMessagingService. dataBody:$dataBody")
        val intent = Intent(this, ActivityIntro::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (remoteMessage.data.isNotEmpty()) {
            // Every data entry becomes an intent extra, so ActivityIntro receives the whole data
            // map, including body and push_payload.
            for (key in remoteMessage.data.keys) {
                Log.d("Startup", "CustomMessagingService. key:$key value:${remoteMessage.data[key]}")
                intent.putExtra(key, remoteMessage.data[key])
            }
        }
        // The broadcast goes out only when isBlank returns false for the payload.
        if (!pushNotification.isBlank()) {
            val pushNotificationIntent = Intent("received_push_notification")
            pushNotificationIntent.putExtra("push_payload", pushNotification)
            // Restricting the broadcast to this package keeps it from reaching receivers in other
            // apps.
            pushNotificationIntent.setPackage(packageName)
            sendBroadcast(pushNotificationIntent)
        }

        val pendingIntent = PendingIntent.getActivity(applicationContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(this, "io.telladex.startup")
            .setContentIntent(pendingIntent)
            .setDefaults(NotificationCompat.DEFAULT_SOUND)
            .setSmallIcon(R.mipmap.push_icon_wallet)
            .setColor(applicationContext.resources.getColor(R.color.colorPrimary))
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setStyle(NotificationCompat.BigTextStyle().bigText(dataBody))
            .setContentText(dataBody)
            .setSound(notificationSound)

        // From API 26 a notification without a valid channel is not shown. The channel is
        // therefore created before posting, and setChannelId points the builder at it, replacing
        // the id given to the constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
            notificationBuilder.setChannelId(channelId)
        }
        // The builder is built twice; applyNotification and notify get separate build results.
        ShortcutBadger.applyNotification(this, notificationBuilder.build(), SessionStore.instance.badgeCount)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    @TargetApi(26)
    fun createNotificationChannel() {
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        val channel = NotificationChannel(channelId, "TellaDexNotification", NotificationManager.IMPORTANCE_HIGH)
        notificationManager?.createNotificationChannel(channel)
    }

}
