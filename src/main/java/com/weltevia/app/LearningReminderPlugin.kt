/*
 * Connects a Flutter method channel to LearningReminderScheduler so Dart code can sync, cancel and
 * query learning reminders. register prepares the notification channel, records any reminder data
 * carried by the launching Activity's intent, and then installs the call handler. captureLaunch
 * stores the reminder's owner, route and lesson through the scheduler and strips those extras, so
 * Dart can later fetch that launch through consumeLaunch.
 */
package com.weltevia.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object LearningReminderPlugin {
    private const val CHANNEL = "com.weltevia.app/learning_reminders"

    fun register(messenger: BinaryMessenger, context: Context) {
        // Runs before the handler is installed, so the notification channel exists before any sync
        // call can schedule a reminder.
        LearningReminderScheduler.ensureNotificationChannel(context)
        (context as? Activity)?.intent?.let { captureLaunch(context, it) }
        MethodChannel(messenger, CHANNEL)
            .setMethodCallHandler { call, result -> handleMethodCall(context, call, result) }
    }

    private fun handleMethodCall(
        context: Context,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            "sync" -> {
                // A missing or non-map argument becomes null here and is answered with
                // invalid_arguments rather than throwing.
                val raw = call.arguments as? Map<String, Any?>
                if (raw == null) {
                    result.error(
                        "invalid_arguments",
                        "Reminder settings are missing.",
                        null,
                    )
                    return
                }
                try {
                    // A null return means nothing was scheduled, which sets "scheduled" to false
                    // and sends null as nextTriggerAtMillis.
                    val nextTrigger = LearningReminderScheduler.sync(context, raw)
                    result.success(
                        mapOf(
                            "scheduled" to (nextTrigger != null),
                            "permissionGranted" to LearningReminderScheduler.canNotify(context),
                            "nextTriggerAtMillis" to nextTrigger,
                        ),
                    )
                } catch (error: IllegalArgumentException) {
                    // Only IllegalArgumentException becomes a channel error; any other exception
                    // from sync is not caught here.
                    result.error("invalid_arguments", error.message, null)
                }
            }
            "cancel" -> {
                // A missing clearSettings argument counts as true.
                LearningReminderScheduler.cancel(
                    context,
                    clearSettings = call.argument<Boolean>("clearSettings") ?: true,
                )
                result.success(null)
            }
            "notificationStatus" -> result.success(
                LearningReminderScheduler.canNotify(context),
            )
            "consumeLaunch" -> result.success(
                LearningReminderScheduler.consumeLaunch(context),
            )
            else -> result.notImplemented()
        }
    }

    fun captureLaunch(context: Context, intent: Intent) {
        // Intents without the learningReminder flag are returned untouched, with their extras
        // kept.
        if (!intent.getBooleanExtra("learningReminder", false)) {
            return
        }
        val ownerId = intent.getStringExtra("ownerId")
            ?.trim()
            .orEmpty()
        // A blank or whitespace-only ownerId skips the capture, but the extras are still removed
        // below. Route and lessonKey may be passed on as empty strings.
        if (ownerId.isNotEmpty()) {
            LearningReminderScheduler.captureLaunch(
                context = context,
                ownerId = ownerId,
                route = intent.getStringExtra("route")
                    ?.trim()
                    .orEmpty(),
                lessonKey = intent.getStringExtra("lessonKey")
                    ?.trim()
                    .orEmpty(),
            )
        }
        // Strip the reminder extras so the same launch is not captured twice.
        intent.removeExtra("learningReminder")
        intent.removeExtra("ownerId")
        intent.removeExtra("route")
        intent.removeExtra("lessonKey")
    }
}
