/*
 * Stores the reminder settings sent from Dart as JSON in private shared preferences, and keeps a
 * daily reminder going as a chain of single alarms. sync checks and stores the settings, cancels
 * any pending alarm and schedules the next one. Each time AlarmReceiver fires, it shows a
 * notification built from the stored settings and schedules the next day's alarm. Every alarm uses
 * the same PendingIntent, so a new schedule replaces an earlier alarm and cancel can find it.
 * captureLaunch stores a tapped reminder's target under a separate key, and consumeLaunch hands it
 * out once.
 */
package com.weltevia.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONObject
import java.util.Calendar

/** Keeps the reminder settings from Dart and the launch that a reminder opened. */
object LearningReminderScheduler {
    private const val CHANNEL_ID = "learning_reminders"
    private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    fun ensureNotificationChannel(context: Context) {
        notifications(context).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Learning reminders", NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    /** Returns the next trigger in epoch milliseconds, or null when the reminder is off. */
    fun sync(context: Context, settings: Map<String, Any?>): Long? {
        val enabled = settings.required<Boolean>("enabled")
        // Because of the short-circuit, ownerId is read only when enabled is true, so a disabled
        // reminder may have a blank or absent ownerId.
        require(!enabled || settings.required<String>("ownerId").isNotBlank()) { "ownerId must not be blank." }
        require(settings.required<Int>("hour") in 0..23) { "hour must be 0-23." }
        require(settings.required<Int>("minute") in 0..59) { "minute must be 0-59." }
        // These lines check only presence and type, so blank strings pass. Every check runs before
        // the write below, so invalid settings throw and leave the stored ones unchanged.
        listOf("title", "body", "route", "lessonKey").forEach { settings.required<String>(it) }
        prefs(context).edit().putString("settings", JSONObject(settings).toString()).apply()
        cancel(context, clearSettings = false)
        // schedule reads the settings back from preferences; apply() updates the in-memory copy at
        // once, so schedule sees what was just written.
        return if (enabled) schedule(context) else null
    }

    fun cancel(context: Context, clearSettings: Boolean) {
        context.getSystemService(AlarmManager::class.java)!!.cancel(alarmIntent(context))
        if (clearSettings) prefs(context).edit().remove("settings").apply()
    }

    fun canNotify(context: Context): Boolean =
        notifications(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    fun captureLaunch(context: Context, ownerId: String, route: String, lessonKey: String) {
        val launch = mapOf("ownerId" to ownerId, "route" to route, "lessonKey" to lessonKey)
        prefs(context).edit().putString("launch", JSONObject(launch).toString()).apply()
    }

    fun consumeLaunch(context: Context): Map<String, String>? {
        // Reading and then removing makes the launch one-shot: a second call returns null.
        val launch = kept(context, "launch") ?: return null
        prefs(context).edit().remove("launch").apply()
        return launch.keys().asSequence().associateWith(launch::getString)
    }

    /** Schedules the kept reminder at its next hour and minute. */
    private fun schedule(context: Context): Long? {
        val settings = kept(context, "settings") ?: return null
        val next = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, settings.getInt("hour"))
            set(Calendar.MINUTE, settings.getInt("minute"))
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // A time equal to now also counts as past. At 08:00 with hour 7 and minute 30, today's
            // 07:30 has passed, so the trigger becomes tomorrow at 07:30; at 07:00 it stays today.
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
        }.timeInMillis
        // Sets one inexact alarm that may also fire in Doze; the receiver schedules the one after
        // it.
        context.getSystemService(AlarmManager::class.java)!!
            .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarmIntent(context))
        return next
    }

    /**
     * A missing key, a null or a value of another type throws; for example, hour sent as "7" gives
     * "hour is missing or not a Int."
     */
    private inline fun <reified T> Map<String, Any?>.required(key: String): T =
        this[key] as? T ?: throw IllegalArgumentException("$key is missing or not a ${T::class.simpleName}.")

    private fun prefs(context: Context) = context.getSharedPreferences(CHANNEL_ID, Context.MODE_PRIVATE)

    private fun kept(context: Context, key: String) = prefs(context).getString(key, null)?.let(::JSONObject)

    private fun notifications(context: Context) = context.getSystemService(NotificationManager::class.java)!!

    private fun alarmIntent(context: Context) =
        PendingIntent.getBroadcast(context, 0, Intent(context, AlarmReceiver::class.java), FLAGS)

    /** The reminder's alarm: shows the kept title and body, then schedules the next day's. */
    class AlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // With no stored settings, as after cancel with clearSettings, nothing is shown and no
            // next alarm is set, which ends the chain.
            val settings = kept(context, "settings") ?: return
            if (canNotify(context)) {
                val open = Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("learningReminder", true)
                for (key in listOf("ownerId", "route", "lessonKey")) open.putExtra(key, settings.getString(key))
                val notification = Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(settings.getString("title"))
                    .setContentText(settings.getString("body"))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0, open, FLAGS))
                    .build()
                // The fixed id 1 makes each reminder replace the previous one.
                notifications(context).notify(1, notification)
            }
            // Runs whether or not a notification was shown, so a missing permission skips one day
            // but keeps the reminder scheduled.
            schedule(context)
        }
    }
}
