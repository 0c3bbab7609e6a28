/*
 * Sends the periodic data request to a connected device session over Bluetooth or USB.
 * performSendCmd is meant to be called repeatedly. It skips sessions that are disconnected or in
 * snapshot mode, throttles Bluetooth to one request per second, and gives a Bluetooth reply up to
 * ten seconds. Writes run on a background thread, and a failure marks the session disconnected and
 * hands it to onFailed.
 */
package com.example.clever_2

import android.util.Log
import com.example.clever_2.core.protocol.FrameParser
import kotlin.concurrent.thread

/**
 * onFailed runs on either the caller's thread or the writer thread, depending on where the failure
 * happens. usbCandidates supplies extra IDs to try over USB.
 */
class SessionCommandSender(
    private val onFailed: (DeviceSession) -> Unit,
    private val usbCandidates: () -> List<String> = { emptyList() }
) {
    companion object {
        private const val TAG = "MainActivity"
    }

    fun performSendCmd(session: DeviceSession) {
        try {
            if (!session.isConnected || session.isSnapshotMode) return
            // Не запрашиваем, если запрос уже летит
            // BT: timeout 10s
            // USB: no timeout
            val now = System.currentTimeMillis()
            // Only Bluetooth waits for an outstanding reply. If the reply is more than 10 s
            // overdue, for example last response at 0 and now at 12000, the flag is cleared and
            // the same call goes on to send again.
            if (session.isAwaitingResponse && !session.isUsb) {
                if (now - session.lastResponseTime > 10000) {
                    Log.w(TAG, "Request timeout for ${session.deviceId}, resetting flag")
                    session.isAwaitingResponse = false
                } else {
                    return
                }
            }
            // Bluetooth sends only when at least 1000 ms have passed since lastResponseTime, while
            // USB sends on every call.
            if (session.isUsb || now - session.lastResponseTime >= 1000) {
                if (session.isUsb) {
                    // USB: рассылаем команду по всем кандидатам ID 4-значной длины.
                    // Дедуп сохраняет порядок.
                    val baseline = listOf("6191", "8243", "6175", "5591")
                    // For example, if usbCandidates() gives ["6191","12"] and deviceId is empty,
                    // "12" and "" fail the length check and the repeated "6191" is dropped,
                    // leaving the four fixed IDs in order.
                    val candidates = if (session.lastResponseTime > 0L && session.deviceId.isNotEmpty()) {
                        // Уже подключались к конкретному id — шлём только ему
                        listOf(session.deviceId)
                    } else {
                        (usbCandidates() + session.deviceId + baseline)
                            .filter { it.length == 4 }
                            .distinct()
                    }
                    if (candidates.isNotEmpty()) {
                        thread {
                            for (id in candidates) {
                                val cmd = FrameParser.buildCmd(id)
                                try {
                                    session.usbPort?.write(cmd, 1000)
                                    val hex = cmd.joinToString(" ") { "%02X".format(it) }
                                    Log.d(TAG, "USB TX ok id='$id' cmd=$hex")
                                } catch (e: Exception) {
                                    Log.e(TAG, "USB TX FAILED id='$id'", e)
                                }
                            }
                        }
                    }
                } else {
                    val cmd = FrameParser.buildCmd(session.deviceId)
                    synchronized(session.accum) { session.accum.clear() }
                    thread {
                        try {
                            session.socket?.outputStream?.write(cmd)
                            session.isAwaitingResponse = true
                        } catch (e: Exception) {
                            Log.e(TAG, "Write error", e)
                            session.isConnected = false
                            onFailed(session)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            session.isConnected = false
            onFailed(session)
        }
    }
}
