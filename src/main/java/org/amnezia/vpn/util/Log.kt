/*
 * Writes log lines through android.util.Log and, while saving is switched on, also appends each
 * line to one file in the app's files directory.
 */
package org.amnezia.vpn.util

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Log {
    private const val LOG_FILE = "vpn.log"

    /**
     * Null means saving is off; write reads it once into target, so switching saving off during a
     * write cannot null the file halfway through.
     */
    @Volatile private var file: File? = null

    fun saveLogs(context: Context, enabled: Boolean) {
        file = if (enabled) File(context.filesDir, LOG_FILE) else null
    }

    fun d(tag: String, message: String) = write('D', tag, message, android.util.Log::d)

    fun i(tag: String, message: String) = write('I', tag, message, android.util.Log::i)

    fun w(tag: String, message: String) = write('W', tag, message, android.util.Log::w)

    fun e(tag: String, message: String) = write('E', tag, message, android.util.Log::e)

    /**
     * Synchronized on the Log object so that lines appended from several threads never interleave
     * in the file.
     */
    @Synchronized
    private fun write(level: Char, tag: String, message: String, log: (String, String) -> Int) {
        // Logcat always gets the line, whether or not saving is on.
        log(tag, message)
        val target = file ?: return
        try {
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(Date())
            target.appendText("$time $level $tag: $message\n")
        } catch (e: Exception) {
            // A failure is reported straight to android.util.Log rather than through write, so it
            // cannot recurse into the file again.
            android.util.Log.e("Log", "Log file is not writable: $e")
        }
    }
}
