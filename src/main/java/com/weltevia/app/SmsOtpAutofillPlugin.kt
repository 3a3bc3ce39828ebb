/*
 * Connects a Flutter method channel to the SMS User Consent API. listen registers a receiver for
 * retrieved-SMS broadcasts, starts the consent request and holds the Dart result. A successful
 * broadcast opens the consent screen, and the host activity must pass its result on to
 * onActivityResult. Every ending goes through finish, which answers the held call once and
 * unregisters the receiver: a code, a decline, a failed broadcast, stop, a newer listen or
 * dispose.
 */
package com.weltevia.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/** `listen` replies once with the one-time code of the SMS that the user allows, or null. */
class SmsOtpAutofillPlugin(private val activity: Activity) {
    private var channel: MethodChannel? = null
    private var pending: MethodChannel.Result? = null
    private var receiver: BroadcastReceiver? = null

    fun register(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, "com.weltevia.app/sms_otp_autofill").apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "listen" -> listen(call.argument<String>("senderPhoneNumber"), result)
                    "stop" -> {
                        finish(null)
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    private fun listen(senderPhoneNumber: String?, result: MethodChannel.Result) {
        // A second listen answers the earlier one with null before replacing it, since only one
        // result is held.
        finish(null)
        pending = result
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val status = intent.getParcelableExtra<Status>(SmsRetriever.EXTRA_STATUS)
                val consent = intent.getParcelableExtra<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                if (status?.statusCode == CommonStatusCodes.SUCCESS && consent != null) {
                    activity.startActivityForResult(consent, CONSENT_REQUEST)
                } else {
                    finish(null)
                }
            }
        }.also {
            // Only broadcasts from senders that hold SmsRetriever.SEND_PERMISSION reach this
            // receiver.
            activity.registerReceiver(
                it,
                IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION,
                null,
                Context.RECEIVER_EXPORTED,
            )
        }
        // Play services answers through the broadcast, whatever this Task says.
        SmsRetriever.getClient(activity.applicationContext).startSmsUserConsent(senderPhoneNumber)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != CONSENT_REQUEST) return
        val message = data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
        // A decline, or a message with no standalone run of 4 to 8 digits, gives null. "Your code
        // is 482913" gives 482913, while "Order 1234567890 ships on 12.03" gives null, since the
        // ten-digit run is excluded and 12 and 03 are too short.
        finish(if (resultCode == Activity.RESULT_OK) message?.let { CODE.find(it)?.value } else null)
    }

    /** Replies to the pending listen call and stops listening. */
    private fun finish(code: String?) {
        // Both fields are cleared, so a later finish neither unregisters twice nor replies twice.
        receiver?.let(activity::unregisterReceiver)
        receiver = null
        pending?.success(code)
        pending = null
    }

    fun dispose() {
        finish(null)
        channel?.setMethodCallHandler(null)
    }

    private companion object {
        const val CONSENT_REQUEST = 4821
        val CODE = Regex("(?<!\\d)\\d{4,8}(?!\\d)")
    }
}
