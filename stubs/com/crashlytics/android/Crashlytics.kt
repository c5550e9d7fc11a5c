// Stand-in for the Crashlytics crash reporting service: it logs the exception instead of sending it.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    fun logException(e: Throwable) {
        Log.e("Crashlytics", "logException", e)
    }
}
