package com.eldano.app.oximeter

import android.util.Log

/** Debug log of the ring integration; while enabled, each line also goes to [sink] (stage, message). */
object OxyDebugLog {
    @Volatile var enabled = false
    @Volatile var sink: ((String, String) -> Unit)? = null

    fun d(stage: String, message: String) {
        if (!enabled) return
        Log.d(stage, message)
        sink?.invoke(stage, message)
    }

    fun e(stage: String, message: String) {
        Log.e(stage, message)
        if (enabled) sink?.invoke(stage, message)
    }
}
