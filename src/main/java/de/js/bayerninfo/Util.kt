package de.js.bayerninfo

import android.os.Handler
import android.os.Looper

object Util {

    /**
     * Runs the block on the app's main (UI) thread.
     */
    fun runOnUiThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
