/*
 * Posts, updates and cancels one ongoing progress notification per tunnel, and reports whether it
 * was posted and whether the platform would promote it. startOrUpdate first makes sure the channel
 * exists, then builds the notification and posts it under the tunnel tag. On Baklava and later it
 * then runs the promotion checks. stop removes the notification using the same tag and fixed id.
 */
package engineering.eter.mot3r.glyph

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

class LiveUpdateNotifier(context: Context) {
    /**
     * Only the application context is kept and used for the manager, channel, builder and pending
     * intent; the context passed in is not stored.
     */
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(NotificationManager::class.java)

    fun startOrUpdate(payload: LiveUpdatePayload): LiveUpdatePostResult {
        // Runs on every call; creating a channel with an id that already exists does not add a
        // second one, so repeated calls leave a single channel.
        ensureChannel()

        // One notification per tunnel, tagged with the tunnel name.
        val style = NotificationCompat.ProgressStyle()
            .setProgress(payload.progress)

        // Ongoing plus only-alert-once lets each update replace the notification quietly; progress
        // goes to both the builder (max 100, so 40 shows 40%) and the ProgressStyle.
        val builder = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.mot_glyph_ic_tunnel)
            .setContentTitle(payload.title)
            .setContentText("${payload.tunnel} · ${payload.progress}%")
            .setSubText("mot3r")
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setColorized(false)
            .setProgress(100, payload.progress, false)
            .setStyle(style)
            .setRequestPromotedOngoing(true)
        // The tap action is attached only when the package has a launch activity; otherwise the
        // notification is posted without one.
        contentIntent()?.let(builder::setContentIntent)

        val notification = builder.build()
        // Any exception from notify yields posted = false instead of propagating to the plugin
        // call.
        val posted = runCatching { manager.notify(payload.tunnel, NOTIFICATION_ID, notification) }.isSuccess
        // Promotion queries exist only from Baklava onward; older releases report false for both
        // flags, and a query that throws also maps to false.
        val promotedEligible = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
            runCatching { notification.hasPromotableCharacteristics() }.getOrDefault(false)
        } else {
            false
        }
        val promotedAllowed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
            runCatching { manager.canPostPromotedNotifications() }.getOrDefault(false)
        } else {
            false
        }
        return LiveUpdatePostResult(posted, promotedEligible, promotedAllowed)
    }

    fun stop(tunnel: String) {
        // Matches the tag and id used by startOrUpdate; cancelling a tunnel that has nothing
        // posted does nothing.
        manager.cancel(tunnel, NOTIFICATION_ID)
    }

    private fun ensureChannel() {
        // Channels exist only from Android O; earlier releases skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Low importance with no sound, vibration or badge keeps frequent progress updates silent.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Tunnel progress",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Active mot3r tunnel work"
            setShowBadge(false)
            setSound(null, null)
            enableVibration(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun contentIntent(): PendingIntent? {
        val launchIntent = appContext.packageManager
            .getLaunchIntentForPackage(appContext.packageName) ?: return null
        // FLAG_IMMUTABLE states mutability, which newer Android requires; FLAG_UPDATE_CURRENT
        // refreshes an existing pending intent with request code 0.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(appContext, 0, launchIntent, flags)
    }

    private companion object {
        const val CHANNEL_ID = "mot3r_tunnel_progress"
        const val NOTIFICATION_ID = 33025
    }
}
