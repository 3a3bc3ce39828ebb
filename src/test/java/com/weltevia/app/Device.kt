/*
 * Test harness that starts the real MainActivity under Robolectric and plays the part of Dart and
 * the device. call sends a MethodCall through the engine's messenger and waits for the reply,
 * while mic, alarm, tap and sms fake the microphone, the alarms, notification taps and the SMS
 * consent flow. Each step idles the main looper, so posted work and replies run before the next
 * step.
 */
package com.weltevia.app

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Plays the Dart side and the device around the real MainActivity, for the start and the tests. */
class Device(intent: Intent? = null) {
    val app = RuntimeEnvironment.getApplication()
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    fun call(channel: String, method: String, arguments: Any? = null) = Reply("$channel $method").also {
        controller.get().flutterEngine!!.dartExecutor.binaryMessenger
            .send("com.weltevia.app/$channel", MethodCall(method, arguments), it)
        val end = System.currentTimeMillis() + 2_000
        // Idles the main looper until a reply arrives or 2 seconds pass; a call that is still
        // unanswered, such as a pending SMS listen, returns a Reply whose text is null.
        while (it.text == null && System.currentTimeMillis() < end) idle().also { Thread.sleep(5) }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun grant(permission: String) = shadowOf(app).grantPermissions(permission)

    fun mic(bytes: ByteArray) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        var next = 0

        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            // Repeats bytes endlessly and never blocks: with [1, 2, 3], a read of 5 bytes gives 1,
            // 2, 3, 1, 2, and next carries on at the following read.
            for (i in offset until offset + size) data[i] = bytes[next++ % bytes.size]
            return size
        }
    })

    fun nextAlarm() = alarms.peekNextScheduledAlarm()

    /** Fires the next scheduled alarm; returns the notification that it shows, if any. */
    fun alarm(): Notification? {
        val alarm = nextAlarm() ?: return null
        val shown = notifications.allNotifications
        alarms.fireAlarm(alarm)
        idle()
        // Compares by identity against the list taken before firing, so it returns null when the
        // alarm showed nothing new, as happens without permission.
        return notifications.allNotifications.lastOrNull()?.takeIf { n -> shown.none { it === n } }
    }

    fun tap() {
        // Hands the notification's saved intent straight to the running activity as a new intent,
        // instead of sending the PendingIntent.
        controller.newIntent(shadowOf(notifications.allNotifications.last().contentIntent).savedIntent)
        idle()
    }

    /** A null message: the user declines. */
    fun sms(message: String?) {
        // The plugin's receiver is registered with this permission.
        grant(SmsRetriever.SEND_PERMISSION)
        app.sendBroadcast(
            Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, Intent("sms_user_consent")),
        )
        idle()
        // If no consent screen was started, nothing was listening, so no result is sent back.
        val consent = shadowOf(controller.get()).peekNextStartedActivityForResult() ?: return
        shadowOf(controller.get()).receiveResult(
            consent.intent,
            if (message == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message),
        )
        idle()
    }
}

class Reply(private val name: String) : MethodChannel.Result {
    @Volatile var text: String? = null

    override fun success(result: Any?) = done("success ${show(result)}")

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = done("error $errorCode $errorMessage")

    override fun notImplemented() = done("notImplemented")

    private fun done(reply: String) {
        // Fails the test when a handler replies off the main thread.
        check(Looper.myLooper() == Looper.getMainLooper()) { "reply off the main thread" }
        text = reply
        println("$name: $reply")
    }

    /**
     * Byte arrays print as their size and first eight bytes, e.g. "1440000 bytes [1, 2, 3, 1, 2,
     * 3, 1, 2]"; maps print as {key=value}, recursively.
     */
    private fun show(value: Any?): String = when (value) {
        is ByteArray -> "${value.size} bytes ${value.take(8)}"
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        else -> value.toString()
    }
}
