/*
 * Hosts the Flutter engine, registers the reminder, SMS code and billing helpers, and provides a
 * 16 kHz mono 16-bit PCM microphone recorder that Dart drives over a method channel with start,
 * stop and cancel. Start builds an AudioRecord and a session object, and a background thread
 * copies audio into the session's byte buffer until the 45-second cap, an error or deactivation.
 * The session is published and detached under recorderLock, and detaching clears its active flag
 * first. The closed flag lets only one of the reader thread or the closer stop and release the
 * recorder. Stop hands the buffered bytes and the sample rate back to Dart.
 */
package com.weltevia.app

import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : FlutterActivity() {
    /**
     * Holds at most one live session and is read or replaced only under recorderLock.
     */
    private var recorderSession: GeneralMoRecorderSession? = null
    private val marketBillingBridge = MarketBillingBridge()
    private val smsOtpAutofillPlugin = SmsOtpAutofillPlugin(this)
    private val recorderLock = Any()
    private val recorderRate = 16_000
    /**
     * 16000 samples/s × 2 bytes × 45 s = 1,440,000 bytes, the most audio one session keeps.
     */
    private val recorderMaxBytes = recorderRate * 2 * 45

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        LearningReminderPlugin.register(flutterEngine.dartExecutor.binaryMessenger, this)
        smsOtpAutofillPlugin.register(flutterEngine.dartExecutor.binaryMessenger)
        marketBillingBridge.configure(flutterEngine, this)
        // Start and stop failures come back as error codes, and stop replies later from a worker
        // thread rather than before this handler returns.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.weltevia.app/general_mo_recorder")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "start" -> try {
                        startGeneralMoRecorder()
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("RECORDER_START_FAILED", e.message, null)
                    }
                    "stop" -> try {
                        stopGeneralMoRecorder(result)
                    } catch (e: Exception) {
                        result.error("RECORDER_STOP_FAILED", e.message, null)
                    }
                    "cancel" -> {
                        cancelGeneralMoRecorder()
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls see this launch before the reminder
        // plugin reads it.
        setIntent(intent)
        LearningReminderPlugin.captureLaunch(this, intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is passed on to the SMS plugin as well.
        smsOtpAutofillPlugin.onActivityResult(requestCode, resultCode, data)
    }

    private fun startGeneralMoRecorder() {
        // Close any leftover session without making Flutter wait for native release.
        detachGeneralMoRecorder()?.let { old ->
            Thread { closeGeneralMoRecorder(old, discardFailure = true) }.start()
        }

        val minBytes = AudioRecord.getMinBufferSize(
            recorderRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize reports unsupported settings with a non-positive value.
        if (minBytes <= 0) {
            throw IllegalStateException("Invalid recorder buffer")
        }
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            recorderRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBytes, recorderRate / 2),
        )
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            throw IllegalStateException("AudioRecord initialization failed")
        }

        // The stream is sized to the full cap, so writes up to the limit never grow its array.
        val session = GeneralMoRecorderSession(recorder, ByteArrayOutputStream(recorderMaxBytes))
        try {
            recorder.startRecording()
            if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                throw IllegalStateException("AudioRecord did not start")
            }
        } catch (e: RuntimeException) {
            // No thread or session owns the recorder yet, so it must be released here before
            // rethrowing.
            recorder.release()
            throw e
        }

        val readThread = Thread {
            val buffer = ByteArray(maxOf(minBytes, 2048))
            try {
                while (session.active.get()) {
                    // The size is read under the same lock that guards writes and the final copy.
                    val remaining = synchronized(session.bytes) {
                        recorderMaxBytes - session.bytes.size()
                    }
                    if (remaining <= 0) {
                        break
                    }
                    // The read is capped at what is left, so the total never passes the cap; with
                    // 1,000 bytes left and a 2048-byte buffer, only 1,000 are requested.
                    val read = recorder.read(buffer, 0, minOf(buffer.size, remaining))
                    if (read > 0) {
                        // Data read after the session was deactivated is dropped.
                        // close() waits for this thread so release() does not race
                        // with an active native read.
                        if (!session.active.get()) {
                            break
                        }
                        synchronized(session.bytes) {
                            if (session.active.get()) {
                                session.bytes.write(buffer, 0, read)
                            }
                        }
                    } else if (read < 0) {
                        // Errors are recorded only while the session is active, so a read cut
                        // short by close is not reported as a failure.
                        if (session.active.get()) {
                            session.failure = "AudioRecord read failed ($read)"
                        }
                        break
                    }
                }
            } catch (e: RuntimeException) {
                if (session.active.get()) {
                    session.failure = e.message ?: "AudioRecord read failed"
                }
            } finally {
                // If the reader wins the closed flag, it stops and releases the recorder itself
                // and close only returns the bytes.
                session.active.set(false)
                if (session.closed.compareAndSet(false, true)) {
                    try {
                        recorder.stop()
                    } catch (_: IllegalStateException) {
                    }
                    recorder.release()
                }
            }
        }
        readThread.start()
        session.thread = readThread
        synchronized(recorderLock) {
            // The session is published only after its thread is set, so whoever detaches it can
            // always join the reader.
            recorderSession = session
        }
    }

    private fun stopGeneralMoRecorder(result: MethodChannel.Result) {
        // The session is detached on the main thread before the worker starts, so a following
        // start cannot pick up this session.
        val session = detachGeneralMoRecorder()
        // Do not block the main thread while the recorder and reader are released.
        Thread {
            try {
                val bytes = session?.let { closeGeneralMoRecorder(it, discardFailure = false) }
                    ?: ByteArray(0)
                runOnUiThread { result.success(mapOf("sampleRate" to recorderRate, "pcm" to bytes)) }
            } catch (e: Exception) {
                runOnUiThread { result.error("RECORDER_STOP_FAILED", e.message, null) }
            }
        }.start()
    }

    /**
     * Ends a session, releases the recorder only if nothing has claimed it yet, and returns a copy
     * of the captured bytes, throwing the reader's failure unless discardFailure is set.
     */
    private fun closeGeneralMoRecorder(
        session: GeneralMoRecorderSession,
        discardFailure: Boolean = false,
    ): ByteArray {
        session.active.set(false)
        if (session.closed.compareAndSet(false, true)) {
            try {
                session.recorder.stop()
            } catch (_: IllegalStateException) {
            }
            val reader = session.thread
            // This guard keeps the method from joining its own thread.
            if (reader != null && reader != Thread.currentThread()) {
                // The wait is bounded at one second, so a stuck read cannot hold the closer
                // forever.
                reader.join(1_000)
            }
            session.recorder.release()
        }
        val failure = session.failure
        if (!discardFailure && failure != null) {
            throw IllegalStateException(failure)
        }
        return synchronized(session.bytes) {
            session.bytes.toByteArray()
        }
    }

    /**
     * Takes the current session out and marks it inactive in one locked step, so the reader stops
     * whatever runs next; returns null if nothing is recording.
     */
    private fun detachGeneralMoRecorder(): GeneralMoRecorderSession? {
        synchronized(recorderLock) {
            val session = recorderSession
            recorderSession = null
            session?.active?.set(false)
            return session
        }
    }

    private fun cancelGeneralMoRecorder() {
        detachGeneralMoRecorder()?.let { session ->
            Thread { closeGeneralMoRecorder(session, discardFailure = true) }.start()
        }
    }

    override fun onStop() {
        // Recording does not outlive the visible activity, and audio captured so far is discarded.
        cancelGeneralMoRecorder()
        super.onStop()
    }

    override fun onDestroy() {
        cancelGeneralMoRecorder()
        smsOtpAutofillPlugin.dispose()
        marketBillingBridge.dispose()
        super.onDestroy()
    }

    /**
     * active means the reader should keep going, and closed means the stop and release of the
     * recorder have been claimed.
     */
    private class GeneralMoRecorderSession(
        val recorder: AudioRecord,
        val bytes: ByteArrayOutputStream,
        val active: AtomicBoolean = AtomicBoolean(true),
        val closed: AtomicBoolean = AtomicBoolean(false),
    ) {
        /**
         * Written by the reader thread and read by the closing thread, so it is volatile.
         */
        @Volatile
        var failure: String? = null
        var thread: Thread? = null
    }
}
