/*
 * Robolectric tests that drive MainActivity only through its recorder, reminder and SMS channels
 * by way of Device, and compare the printed reply text. JUnit builds a new instance, and so a new
 * Device, for each test.
 */
package com.weltevia.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.content.Intent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val device = Device()
    private val settings = mapOf(
        "enabled" to true, "ownerId" to "u1", "hour" to 7, "minute" to 30,
        "title" to "Learn", "body" to "Lesson 3", "route" to "/lesson", "lessonKey" to "de-3",
    )

    private fun record(method: String) = device.call("general_mo_recorder", method)
    private fun remind(method: String, arguments: Any? = null) = device.call("learning_reminders", method, arguments).text
    private fun sms() = device.call("sms_otp_autofill", "listen")

    @Test
    fun recorderGivesAtMost45SecondsOfTheMicrophone() {
        device.mic(byteArrayOf(1, 2, 3))
        record("start")
        // The fake microphone answers every read at once, so 300 ms is enough to reach the cap:
        // 1440000 bytes is 45 seconds at 16000 samples per second with 2 bytes each.
        Thread.sleep(300)
        assertEquals("success {sampleRate=16000, pcm=1440000 bytes [1, 2, 3, 1, 2, 3, 1, 2]}", record("stop").text)
    }

    @Test
    fun recorderDropsCancelledAndLeftRecordings() {
        val empty = "success {sampleRate=16000, pcm=0 bytes []}"
        assertEquals(empty, record("stop").text)
        record("start")
        record("cancel")
        assertEquals(empty, record("stop").text)
        record("start")
        // Pausing and stopping the activity drops a running recording, so the next stop returns
        // nothing.
        device.controller.pause().stop()
        assertEquals(empty, record("stop").text)
        assertEquals("notImplemented", record("pause").text)
    }

    @Test
    fun syncSchedulesTheNextDailyReminder() {
        // The reply ends with nextTriggerAtMillis=<ms>}; taking what follows the last = and
        // dropping the } leaves the number.
        val next = remind("sync", settings)!!.substringAfterLast("=").dropLast(1).toLong()
        val at = Calendar.getInstance().apply { timeInMillis = next }
        assertEquals(next, device.nextAlarm()!!.triggerAtMs)
        assertEquals(listOf(7, 30), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))
        // 90000000 ms is 25 hours, just over one day.
        assertTrue(next - System.currentTimeMillis() in 1..90_000_000)
    }

    @Test
    fun syncRefusesBadSettingsAndSchedulesNothingWhenOff() {
        for (bad in listOf("not a map", settings + ("hour" to 24), settings + ("ownerId" to " "))) {
            // The first 23 characters are "error invalid_arguments"; an argument that is not a map
            // fails just like a bad hour or a blank ownerId.
            assertEquals("error invalid_arguments", remind("sync", bad)!!.substring(0, 23))
        }
        remind("sync", settings)
        val off = "success {scheduled=false, permissionGranted=false, nextTriggerAtMillis=null}"
        // A blank ownerId is accepted when enabled is false, and the earlier sync's alarm is
        // cancelled.
        assertEquals(off, remind("sync", settings + ("enabled" to false) + ("ownerId" to "")))
        assertNull(device.nextAlarm())
    }

    @Test
    fun cancelUnschedulesAndClearsSettingsUnlessAskedNotTo() {
        remind("sync", settings)
        // Keeps the alarm's PendingIntent so that it can be sent after cancel, as a late alarm
        // would be.
        val alarm = device.nextAlarm()!!.operation!!
        remind("cancel", mapOf("clearSettings" to false))
        assertNull(device.nextAlarm())
        // A late alarm reschedules from the kept settings, and no longer once they are cleared.
        alarm.send()
        device.idle()
        assertNotNull(device.nextAlarm())
        // Called without arguments, cancel clears the settings, so the receiver finds none and
        // schedules nothing.
        remind("cancel")
        alarm.send()
        device.idle()
        assertNull(device.nextAlarm())
    }

    @Test
    fun notificationStatusFollowsThePermission() {
        assertEquals("success false", remind("notificationStatus"))
        device.grant(POST_NOTIFICATIONS)
        assertEquals("success true", remind("notificationStatus"))
    }

    @Test
    fun reminderShowsOnlyWithPermissionAndSchedulesTheNext() {
        remind("sync", settings)
        // The later alarm() can only fire because this one, which showed nothing without
        // permission, still scheduled the next alarm.
        assertNull(device.alarm())
        device.grant(POST_NOTIFICATIONS)
        val shown = device.alarm()!!
        val text = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { shown.extras.getString(it) }
        assertEquals(listOf("learning_reminders", "Learn", "Lesson 3"), listOf(shown.channelId) + text)
        assertNotNull(device.nextAlarm())
    }

    @Test
    fun tappedReminderIsHandedToDartOnce() {
        device.grant(POST_NOTIFICATIONS)
        remind("sync", settings)
        device.alarm()
        device.tap()
        assertEquals("success {ownerId=u1, route=/lesson, lessonKey=de-3}", remind("consumeLaunch"))
        assertEquals("success null", remind("consumeLaunch"))
    }

    @Test
    fun launchAtStartIsCaptured() {
        val launch = Intent().putExtra("learningReminder", true).putExtra("ownerId", "u2").putExtra("route", " /quiz ")
        val reply = Device(launch).call("learning_reminders", "consumeLaunch").text
        // The expected reply shows the route trimmed and the missing lessonKey as an empty string.
        assertEquals("success {ownerId=u2, route=/quiz, lessonKey=}", reply)
    }

    @Test
    fun allowedSmsGivesItsCode() {
        // listen answers only later, so call returns after its 2-second wait with null text, and
        // the Reply is read once the SMS has been handled.
        val listen = sms()
        device.sms("Your code is 482913")
        assertEquals("success 482913", listen.text)
    }

    @Test
    fun everyOtherEndOfListeningAnswersNull() {
        val declined = sms()
        device.sms(null)
        val noCode = sms()
        // This message has no standalone run of 4 to 8 digits: the ten-digit number is too long,
        // and 12 and 03 are too short.
        device.sms("Order 1234567890 ships on 12.03")
        val replaced = sms()
        val stopped = sms()
        assertEquals("success null", device.call("sms_otp_autofill", "stop").text)
        val disposed = sms()
        device.controller.pause().stop().destroy()
        // replaced was answered by the next listen, stopped by stop, and disposed once the
        // activity was destroyed.
        for (reply in listOf(declined, noCode, replaced, stopped, disposed)) assertEquals("success null", reply.text)
    }
}
