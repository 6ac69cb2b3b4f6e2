/*
 * Posts and removes the app's single status-bar notification, which moves between three states: an
 * ongoing indeterminate progress notice, a completion notice and a found-files notice. All three
 * show methods and cancelNotification use the same notification id 100, so each call replaces or
 * removes whatever is currently shown. Each show method first makes sure its channel exists, then
 * builds the notification and posts it. On API 26 and later the channel must exist before notify
 * is called. Every public method catches any exception and only prints it, so callers never see a
 * failure.
 */
package app.notification

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.util.AppUtil
import com.dorvivio.diskdiggerpro.DiskDiggerActivity
import com.dorvivio.diskdiggerpro.R

internal object NotificationHelper {
    /**
     * On API 26 and later the system fixes a channel's importance once it is created, so a
     * different importance needs a new ID.
     */
    private const val CHANNEL_ID_ACTIVE = "DISKDIGGER_CHANNEL_ACTIVE"
    private const val CHANNEL_ID_PASSIVE = "DISKDIGGER_CHANNEL_PASSIVE"

    /**
     * Uses id 100, the same id every show method posts under, so this removes whichever of the
     * three states is on screen.
     */
    fun cancelNotification(context: Context) {
        try {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(100)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    fun showPassiveNotification(context: Context) {
        try {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Progress and completion notices share the low-importance channel. On API 26 and
            // later that channel decides sound and interruption, and the priority and defaults set
            // below only take effect on older versions.
            createPassiveChannel(context, manager)

            // Request code 2 keeps this action's PendingIntent apart from the content intent with
            // code 1. Both wrap equal Intents and would otherwise resolve to the same
            // PendingIntent. FLAG_UPDATE_CURRENT reuses and updates an existing one.
            val actionIntent = PendingIntent.getActivity(context, 2, Intent(context, DiskDiggerActivity::class.java), AppUtil.getImmutableFlag() or PendingIntent.FLAG_UPDATE_CURRENT)

            val builder = NotificationCompat.Builder(context, CHANNEL_ID_PASSIVE)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .addAction(0, context.getString(R.string.action_label), actionIntent)
                    .setContentIntent(PendingIntent.getActivity(context, 1, Intent(context, DiskDiggerActivity::class.java), AppUtil.getImmutableFlag() or PendingIntent.FLAG_UPDATE_CURRENT))
                    .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.icon))
                    .setSmallIcon(R.drawable.icon)
                    .setColor(ContextCompat.getColor(context, R.color.primary))
                    .setContentTitle(context.getString(R.string.complete_title))
            // Posting under id 100 replaces the ongoing progress notice. The result is no longer
            // ongoing because this builder does not set that flag.
            manager.notify(100, builder.build())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    fun showIndeterminateNotification(context: Context) {
        try {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            createPassiveChannel(context, manager)

            val actionIntent = PendingIntent.getActivity(context, 2, Intent(context, DiskDiggerActivity::class.java), AppUtil.getImmutableFlag() or PendingIntent.FLAG_UPDATE_CURRENT)

            // setOngoing stops the user from swiping this away. setProgress(0, 0, true) draws an
            // indeterminate bar because a max of 0 gives no fraction. The notice stays until
            // another post with id 100 replaces it or cancelNotification removes it.
            val builder = NotificationCompat.Builder(context, CHANNEL_ID_PASSIVE)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setProgress(0, 0, true)
                    .addAction(0, context.getString(R.string.action_label), actionIntent)
                    .setContentIntent(PendingIntent.getActivity(context, 1, Intent(context, DiskDiggerActivity::class.java), AppUtil.getImmutableFlag() or PendingIntent.FLAG_UPDATE_CURRENT))
                    .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.icon))
                    .setSmallIcon(R.drawable.icon)
                    .setColor(ContextCompat.getColor(context, R.color.primary))
                    .setContentTitle(context.getString(R.string.progress_title))

            manager.notify(100, builder.build())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    fun showFoundFilesNotification(context: Context, count: Int, foundFile: Uri?, path: String?, showUnrecLocWarning: Boolean) {
        try {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            createActiveChannel(context, manager)
            // Example: count 3, a null foundFile and a path of "/sdcard/DCIM" give the quantity
            // string chosen for 3, a space, and then found_files_format filled with
            // "/sdcard/DCIM". A non-null foundFile's path takes precedence over path.
            val notificationText = context.resources.getQuantityString(R.plurals.foundFiles, count, count) + " " + context.getString(R.string.found_files_format, foundFile?.path ?: path ?: "")

            // On API 29 and later, when there is a file Uri, tapping opens a file-manager app
            // through a selector for that category. In all other cases it opens a gallery app.
            var callbackIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, if (foundFile != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Intent.CATEGORY_APP_FILES else Intent.CATEGORY_APP_GALLERY)
            // With no selector intent, tapping falls back to this app's main activity. Otherwise
            // the found Uri, which may be null, is set as the intent data.
            if (callbackIntent == null)
                callbackIntent = Intent(context, DiskDiggerActivity::class.java)
            else
                callbackIntent.data = foundFile

            // Uses the high-importance channel so the result can show as a heads-up. Auto-cancel
            // is off, so tapping leaves the notice in place until another post replaces it or
            // cancelNotification removes it.
            val builder = NotificationCompat.Builder(context, CHANNEL_ID_ACTIVE)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(PendingIntent.getActivity(context, 1, callbackIntent, AppUtil.getImmutableFlag() or PendingIntent.FLAG_UPDATE_CURRENT))
                    .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.icon))
                    .setSmallIcon(R.drawable.icon)
                    .setColor(ContextCompat.getColor(context, R.color.primary))
                    .setContentTitle(context.getString(R.string.found_files_title))
                    .setStyle(NotificationCompat.BigTextStyle().bigText(notificationText))
                    .setContentText(notificationText)
                    .setAutoCancel(false)
            manager.notify(100, builder.build())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    @SuppressLint("NewApi")
    private fun createActiveChannel(context: Context, manager: NotificationManager) {
        // Channels exist only from API 26. The version check guards those calls, and @SuppressLint
        // silences the lint warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Created only once. Later calls find the existing channel and leave any user changes
            // to its settings intact.
            if (manager.getNotificationChannel(CHANNEL_ID_ACTIVE) == null) {
                val channel = NotificationChannel(CHANNEL_ID_ACTIVE, context.getString(R.string.channel_active_name), NotificationManager.IMPORTANCE_HIGH)
                channel.lightColor = ContextCompat.getColor(context, R.color.primary)
                channel.enableVibration(false)
                manager.createNotificationChannel(channel)
            }
        }
    }

    @SuppressLint("NewApi")
    private fun createPassiveChannel(context: Context, manager: NotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (manager.getNotificationChannel(CHANNEL_ID_PASSIVE) == null) {
                // IMPORTANCE_LOW shows the notice without sound or a heads-up, which suits the
                // progress and completion states.
                val channel = NotificationChannel(CHANNEL_ID_PASSIVE, context.getString(R.string.channel_passive_name), NotificationManager.IMPORTANCE_LOW)
                channel.lightColor = ContextCompat.getColor(context, R.color.primary)
                channel.enableVibration(false)
                manager.createNotificationChannel(channel)
            }
        }
    }
}
