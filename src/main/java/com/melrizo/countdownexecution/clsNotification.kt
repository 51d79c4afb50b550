/*
 * Posts one notification with a custom layout that shows two strings, and tapping it brings
 * MainActivity to the front. Both methods use the fixed id 920, so each createNotification call
 * replaces the notification already shown and deleteNotification removes it. On API 26 and later,
 * the channel is created before the notification is posted, because a notification on a channel
 * that does not exist yet is not shown.
 */
package com.melrizo.countdownexecution

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat

//==================================================================================================
//======================================== Notification Class ======================================
//==================================================================================================
class clsNotification(private val mContext : Context) {
    /**
     * The builder and the channel use the same id, and on API 26 and later they must match for the
     * notification to appear.
     */
    val NOTIFICATION_CHANNEL_ID = "0920"
    private var mNotificationManager: NotificationManager? = null
    private var mBuilder : NotificationCompat.Builder? = null

    fun createNotification(pstrMessage : String, pstrContext : String) {
        val cntNotificationIntent = Intent(mContext, MainActivity::class.java)
        // With SINGLE_TOP, a MainActivity already on top is reused through onNewIntent instead of
        // being stacked again.
        cntNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every call
        // instead of creating a new one each time.
        val cntPendingIntent = PendingIntent.getActivity(mContext, 0, cntNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        // RemoteViews loads the layout from the named package, so this must stay the app's own
        // package name.
        val cntRemoteViews = RemoteViews("com.melrizo.countdownexecution", R.layout.notification_layout)
        cntRemoteViews.setTextViewText(R.id.txvContent, pstrMessage)
        cntRemoteViews.setTextViewText(R.id.txvActive, pstrContext)
        // A fresh builder is made on each call, so no setting from an earlier notification carries
        // over.
        mBuilder = NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID)
        mBuilder!!.setTicker(mContext.getString(R.string.creator_name))
            .setContent(cntRemoteViews)
            .setSound(null)
            .setSmallIcon(R.mipmap.ic_melrizo)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
            .setContentIntent(cntPendingIntent)
        mNotificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val cntChannel : NotificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, "ExampleDev_CHANNEL", NotificationManager.IMPORTANCE_LOW)
            cntChannel.enableLights(true)
            cntChannel.lightColor = mContext.getColor(R.color.colorMelriZo)
            cntChannel.enableVibration(true)
            cntChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            cntChannel.setSound(null, null)
            assert(mNotificationManager != null)

            mBuilder!!.setChannelId(NOTIFICATION_CHANNEL_ID)
            // Creating a channel that already exists is allowed, but the system keeps the user's
            // existing settings for that channel.
            mNotificationManager!!.createNotificationChannel(cntChannel)
        }
        assert(mNotificationManager != null)
        mNotificationManager!!.notify(920, mBuilder!!.build())
    }

    fun deleteNotification() {
        // The manager is fetched again here, so deleting works even on an instance that never
        // posted anything.
        mNotificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assert(mNotificationManager != null)
        mNotificationManager!!.cancel(920)
    }
}
