/*
 * Plays a steps file, one command per line. grant, mic, alarm, tap, sms and deny drive Device
 * directly, and any other line is read as "channel method [json]" and sent as a channel call whose
 * reply Reply prints.
 */
package com.weltevia.app

import android.app.Notification
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The start: runs MainActivity and plays the steps file named by -Dsteps, one step a line. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val device = Device()
        File(System.getProperty("steps")).readLines().filter { it.isNotBlank() }.forEach { line ->
            Thread.sleep(200) // a person's pace
            println("> $line")
            // A limit of 3 keeps the third word, the JSON, whole even when it contains spaces.
            val words = line.trim().split(" ", limit = 3)
            val rest = line.trim().substringAfter(" ", "")
            when (words[0]) {
                "grant" -> device.grant(rest)
                "mic" -> device.mic(rest.split(" ").map { it.toInt().toByte() }.toByteArray())
                "alarm" -> {
                    val shown = device.alarm()?.extras?.let {
                        "notification: ${it.getString(Notification.EXTRA_TITLE)} / ${it.getString(Notification.EXTRA_TEXT)}"
                    }
                    println("${shown ?: "no notification"}; next alarm at ${device.nextAlarm()?.triggerAtMs}")
                }
                "tap" -> device.tap()
                "sms" -> device.sms(rest)
                "deny" -> device.sms(null)
                else -> {
                    val json = words.getOrNull(2)?.let { JSONTokener(it).nextValue() }
                    // A JSON object becomes a Map of its top-level keys, as sync expects; other
                    // JSON values pass through unchanged, and a missing third word sends null.
                    device.call(words[0], words[1], (json as? JSONObject)?.let { it.keys().asSequence().associateWith(it::get) } ?: json)
                }
            }
        }
    }
}
