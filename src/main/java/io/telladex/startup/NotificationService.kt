/*
 * Posts a single notification that opens ActivityIntro, carrying a message taken from the incoming
 * intent's reason extra. IntentService runs onHandleIntent on a worker thread, one intent at a
 * time. The service builds a platform Notification whose form depends on the API level. Because
 * the notification id is fixed, each posted notification replaces the previous one.
 */
package io.telladex.startup

import android.annotation.TargetApi
import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import java.util.Calendar

class NotificationService : IntentService("NotificationService") {
    private lateinit var mNotification: Notification
    private var notificationManager: NotificationManager? = null
    private val notificationId = 1000
    private val channelId = "io.telladex.wallet"


    @TargetApi(26)
    fun createChannel() {
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        val channel = NotificationChannel(channelId, "TellaDexNotification", NotificationManager.IMPORTANCE_HIGH)
        if (notificationManager != null) {
            notificationManager!!.createNotificationChannel(channel)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // A missing intent, missing extras or missing timestamp all yield 0, and any value not
        // above 0 skips the notification entirely.
        val timeStamp: Long = intent?.getExtras()?.getLong("timestamp") ?: 0
        // If extras exist but lack reason, message is an empty string; with no extras at all it is
        // null.
        val message: String? = intent?.getExtras()?.getString("reason", "")
        if (timeStamp > 0) {
            val notificationIntent = Intent(this, ActivityIntro::class.java)
            notificationIntent.putExtra("message", message)
            notificationIntent.putExtra("notification", true)
            notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timeStamp
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras with the latest message and flag.
            val contentIntent = PendingIntent.getActivity(applicationContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val res = this.resources
            val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotification = Notification.Builder(this, "io.telladex.startup")
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.mipmap.push_icon_wallet)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                    .setColor(applicationContext.resources.getColor(R.color.colorPrimary))
                    .setAutoCancel(true)
                    .setChannelId(channelId)
                    .setStyle(Notification.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .build()
                // The channel is created after build but before notify; the built notification
                // only records the channel id, so notify can still find the channel.
                createChannel()
            } else {
                // Below API 26 there are no channels, so priority and sound are set on the
                // notification itself.
                mNotification = Notification.Builder(this)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setStyle(Notification.BigTextStyle().bigText(message))
                    .setSound(notificationSound)
                    .setContentText(message)
                    .build()
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, mNotification)
        }
    }

}
