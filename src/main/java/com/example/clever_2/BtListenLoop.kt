package com.example.clever_2

import android.bluetooth.BluetoothDevice
import com.example.clever_2.core.protocol.FrameParser
import java.io.IOException

/**
 * Reads a Bluetooth session's socket until the link ends. Bytes collect in session.accum, and each
 * complete frame found there that carries the session's ID is passed to onPacket; a frame also
 * clears the awaiting flag and stamps the response time that SessionCommandSender paces its polls
 * by. During a snapshot or history download the bytes go to the session's snapshot channel
 * instead. A link that drops while the session is still marked connected is reported through
 * onDisconnect.
 */
class BtListenLoop(
    private val session: DeviceSession,
    private val onPacket: (DeviceSession, ByteArray) -> Unit,
    private val onDisconnect: (DeviceSession) -> Unit
) {
    companion object {
        fun macOf(s: DeviceSession): String = if (s.isUsb) "USB_PORT" else (s.device as BluetoothDevice).address
    }

    @Throws(IOException::class)
    fun listen() {
        val input = session.socket?.inputStream ?: return
        val buffer = ByteArray(1024)
        try {
            while (session.isConnected) {
                val n = input.read(buffer)
                if (n < 0) break
                if (n == 0) continue
                val chunk = buffer.copyOf(n)
                if (session.isSnapshotMode) {
                    session.snapshotChannel?.trySend(chunk)
                    continue
                }
                val frames = mutableListOf<ByteArray>()
                synchronized(session.accum) {
                    session.accum.addAll(chunk.asList())
                    while (true) {
                        val (start, length) = FrameParser.findFrameSlice(session.accum) ?: break
                        frames.add(session.accum.subList(start, start + length).toByteArray())
                        session.accum.subList(0, start + length).clear()
                    }
                }
                if (frames.isNotEmpty()) {
                    session.isAwaitingResponse = false
                    session.lastResponseTime = System.currentTimeMillis()
                }
                // A frame ends with the ID of the analyser that sent it; another analyser's frame is dropped
                val trailer = FrameParser.buildCmd(session.deviceId).copyOfRange(0, 4)
                frames.filter { it.copyOfRange(it.size - 4, it.size).contentEquals(trailer) }.forEach { onPacket(session, it) }
            }
        } catch (_: IOException) {
            // the socket was closed: by disconnect, or by the link dropping
        }
        if (session.isConnected) onDisconnect(session)
    }
}
