/*
 * Gives the activity configure and dispose hooks for billing, both doing nothing.
 */
package com.weltevia.app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MarketBillingBridge {
    fun configure(flutterEngine: FlutterEngine, activity: FlutterActivity) {
        // No-op.
    }

    fun dispose() {
        // No-op.
    }
}
