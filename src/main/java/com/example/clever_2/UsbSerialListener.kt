/*
 * Groups bytes from a USB serial reader into payloads: each chunk is counted, passed to onChunk if
 * set, and buffered, and a main-thread timer restarted on every chunk hands the buffer to
 * onPayload after 1.5 s without data. In snapshot mode chunks go only to onChunk. Run errors are
 * logged and sent to onError.
 */
package com.example.clever_2

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.hoho.android.usbserial.util.SerialInputOutputManager
import java.io.ByteArrayOutputStream
import kotlin.text.Charsets
import kotlin.text.Regex

class UsbSerialListener(
    private val onPayload: (ByteArray) -> Unit,
    private val onError: (Exception) -> Unit,
    private val onChunk: ((ByteArray) -> Unit)? = null
) : SerialInputOutputManager.Listener {

    companion object {
        private const val TAG = "MainActivity"
    }

    @Volatile
    var isSnapshotMode = false
    @Volatile
    private var receivedBytes = 0L
    private val usbBuffer = ByteArrayOutputStream()
    private val usbHandler = Handler(Looper.getMainLooper())

    // Flushes the buffered bytes as one payload once no new data has arrived for the timeout
    private val usbTimeoutRunnable = Runnable {
        val payload = synchronized(usbBuffer) {
            if (usbBuffer.size() == 0) return@Runnable
            val bytes = usbBuffer.toByteArray()
            usbBuffer.reset()
            bytes
        }
        onPayload(payload)
    }

    fun hasData(): Boolean = receivedBytes > 0

    fun resetCounter() {
        receivedBytes = 0
    }

    override fun onNewData(data: ByteArray) {
        // Counted before the snapshot check, so hasData turns true in either mode until
        // resetCounter.
        receivedBytes += data.size

        if (isSnapshotMode) {
            onChunk?.invoke(data)
            return
        }

        val hexDump = data.joinToString(" ") { "%02X".format(it) }
        val strDump = String(data, Charsets.ISO_8859_1).replace(Regex("[^\\x20-\\x7E]"), ".")
        Log.d(TAG, "USB RX ${data.size}B: $hexDump | '$strDump'")

        onChunk?.invoke(data)
        synchronized(usbBuffer) { usbBuffer.write(data) }
        // Removing the pending flush before reposting restarts the 1500 ms window: chunks at 0 ms
        // and 1000 ms flush together at 2500 ms.
        usbHandler.removeCallbacks(usbTimeoutRunnable)
        usbHandler.postDelayed(usbTimeoutRunnable, 1500)
    }

    override fun onRunError(e: Exception) {
        Log.e(TAG, "USB Error", e)
        onError(e)
    }
}
