/*
 * Encodes outgoing device commands and recovers response frames from raw bytes. Builders spread a
 * numeric id over four tagged nibble bytes, then append a command byte and either a checksum or an
 * EEPROM address. Parsing anchors on a trailer with that same id pattern and validates the bytes
 * before it.
 */
package com.example.clever_2.core.protocol

/**
 * Парсер ответных кадров протокола, на фреймы разной длины.
 */
object FrameParser {

    /**
     * Candidate frame lengths, tried longest first for each trailer found.
     */
    private val FRAME_LENGTHS = intArrayOf(106, 62, 54, 38)
    /**
     * A non-numeric id falls back to a fixed default, and only the low 16 bits are used; id "18"
     * gives 0x92, 0xA1, 0xA0, 0xA0.
     */
    fun buildCmd(idText: String, cmdByte: Byte = 0x06): ByteArray {
        val idNum = idText.toIntOrNull() ?: 0x15D7
        val b0 = (0x90 or  (idNum and 0xF)).toByte()
        val b1 = (0xA0 or ((idNum shr 4) and 0xF)).toByte()
        val b2 = (0xA0 or ((idNum shr 8) and 0xF)).toByte()
        val b3 = (0xA0 or ((idNum shr 12) and 0xF)).toByte()
        // The checksum is the XOR of the five bytes before it; id 18 with command 0x06 gives 0x35.
        val chk = (b0.toInt() xor b1.toInt() xor b2.toInt() xor b3.toInt() xor cmdByte.toInt()).toByte()
        return byteArrayOf(b0, b1, b2, b3, cmdByte, chk)
    }

    /** Команда снимка текущего кадра. */
    fun buildSnapshotCmd(idText: String): ByteArray = buildCmd(idText, 0x03)

    /**
     * Команда чтения байта EEPROM.
     */
    fun buildEepromReadCmd(idText: String, addr: Int): ByteArray {
        val idNum = idText.toIntOrNull() ?: 0x15D7
        val b0 = (0x90 or  (idNum and 0xF)).toByte()
        val b1 = (0xA0 or ((idNum shr 4) and 0xF)).toByte()
        val b2 = (0xA0 or ((idNum shr 8) and 0xF)).toByte()
        val b3 = (0xA0 or ((idNum shr 12) and 0xF)).toByte()
        // cmd 0x0A = [1010] читать нижнюю 2048 ячеек, 0x0B = [1011] → +2048 к адресу
        val cmd = (if (addr < 2048) 0x0A else 0x0B).toByte()
        // Addresses from 2048 up are sent relative to 2048. For example, addr 2100 gives cmd 0x0B
        // and then 0x84, 0x83, 0x80, 0x80, with no checksum byte.
        val a = if (addr < 2048) addr else addr - 2048
        val a0 = (0x80 or  (a and 0xF)).toByte()
        val a1 = (0x80 or ((a shr 4) and 0xF)).toByte()
        val a2 = (0x80 or ((a shr 8) and 0xF)).toByte()
        val a3 = (0x80 or ((a shr 12) and 0xF)).toByte()
        return byteArrayOf(b0, b1, b2, b3, cmd, a0, a1, a2, a3)
    }

    /** Распаковка 2-байтного ответа EEPROM ([0D][0N] → байт 0xNDh). */
    fun unpackEepromResponse(resp: ByteArray): Int? {
        if (resp.size < 2) return null
        // Combines the low nibbles, first byte low: [0x07, 0x0C] gives 199, and any extra bytes
        // are ignored.
        return ((resp[0].toInt() and 0xF) or ((resp[1].toInt() and 0xF) shl 4))
    }

    // ─── Парсинг фреймов ───────────────────────────────────────────────────

    private fun isFrameTrailer(buf: List<Byte>, pos: Int): Boolean {
        if ((buf[pos].toInt() and 0xF0) != 0x90) return false
        for (k in 1 until 4) if ((buf[pos + k].toInt() and 0xF0) != 0xA0) return false
        return true
    }

    private fun frameStructurallyValid(buf: List<Byte>, start: Int, length: Int): Boolean {
        // For 106-byte frames the four leading bytes are skipped; the body must start 0x8?, 0x80,
        // and every byte up to the trailer must lie in 0x80..0x8F.
        var i = start + if (length == 106) 4 else 0
        val b0 = buf[i++].toInt() and 0xFF
        if (b0 !in 0x80..0x8F) return false
        if ((buf[i++].toInt() and 0xFF) != 0x80) return false
        val end = start + length - 4
        while (i < end) {
            val v = buf[i++].toInt() and 0xFF
            if (v !in 0x80..0x8F) return false
        }
        return true
    }

    /** Ищет в буфере первый валидный кадр; возвращает [начало, длина]. */
    fun findFrameSlice(buf: List<Byte>): IntArray? {
        if (buf.size < 38) return null
        // Scanning end positions upward returns the frame whose trailer ends earliest; buffers
        // shorter than 38 bytes never match.
        for (endExcl in 4..buf.size) {
            if (!isFrameTrailer(buf, endExcl - 4)) continue
            for (fl in FRAME_LENGTHS) {
                val s = endExcl - fl
                if (s < 0) continue
                if (frameStructurallyValid(buf, s, fl)) return intArrayOf(s, fl)
            }
        }
        return null
    }

    /**
     * Вытаскивает ПОСЛЕДНИЙ кадр из произвольного буфера данных.
     */
    fun extractLastFrame(bytes: ByteArray): ByteArray? {
        val buf = bytes.toMutableList()
        var last: ByteArray? = null
        while (true) {
            val slice = findFrameSlice(buf) ?: break
            val (start, length) = slice
            last = buf.subList(start, start + length).toByteArray()
            // Drops the frame and everything before it so the next search starts after it; null
            // means no frame was found.
            repeat(start + length) { buf.removeAt(0) }
        }
        return last
    }
}
