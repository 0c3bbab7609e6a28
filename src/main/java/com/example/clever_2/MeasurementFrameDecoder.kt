package com.example.clever_2

/**
 * Pure-logic decoder for measurement frame bytes.
 */
object MeasurementFrameDecoder {

    /**
     * SLOT_NAMES and SLOT_KEYS are index-aligned, with 12 entries each. Slot index i is the
     * position in the frame, so reordering either array changes what each value means.
     */
    val SLOT_NAMES = arrayOf(
        "Темп.", "Жир", "СОМО", "Плотн.", "Белок", "Вода",
        "ГСО", "Лактоза", "Мин. соли", "СМО", "Т. Замерз.", "Гомоген."
    )

    val SLOT_KEYS = arrayOf(
        "temp", "fat", "somm", "dens", "prot", "water", "gso", "lact", "salt", "smo", "froz", "homog"
    )

    /**
     * Result of decoding one measurement frame.
     * @param calibration  Calibration number extracted from the frame.
     * @param metrics      Map of sparse-slot-key → value for every populated slot.
     * @param hasExtraData True when any slot beyond the first 6 fields is non-zero.
     * @param rawHex       Space-separated upper-case hex string for debugging UI.
     * @param frameSize    Original frame size in bytes.
     */
    data class DecodedFrame(
        val calibration: Int,
        val metrics: Map<String, Double>,
        val hasExtraData: Boolean,
        val rawHex: String,
        val frameSize: Int
    )

    /**
     * Decode a raw measurement frame.
     * Returns null if the frame size is not one of the four recognised sizes
     * (38, 54, 62, 106).
     */
    fun decode(data: ByteArray): DecodedFrame? {
        // This is the number of 8-byte slots to read. With the offsets below, every size fits: 106
        // reads bytes 6..101, 62 reads 2..57, 54 reads 2..49 and 38 reads 2..33.
        val headerSize = when (data.size) {
            106  -> 12
            62   -> 7
            54   -> 6
            38   -> 4
            else -> return null
        }
        val startOffset = when (data.size) {
            106  -> 6
            else -> 2
        }
        // The byte is read unsigned and shifted to -128..127. For example, 0x85 (133) gives
        // calibration 5.
        val calibration = (data[if (data.size == 106) 4 else 0].toInt() and 0xFF) - 128

        val metrics = mutableMapOf<String, Double>()
        var hasExtraData = false

        for (i in 0 until headerSize) {
            val offset = startOffset + i * 8
            // A slot that throws is left out of metrics rather than failing the whole frame.
            try {
                val bytes = data.copyOfRange(offset, offset + 8)
                val num = FP8Converter.decode(bytes)
                if (num != null) {
                    metrics[SLOT_KEYS[i]] = num
                    // Only non-zero values from gso onwards count as extra data.
                    if (i > 5 && num != 0.0) hasExtraData = true
                }
            } catch (_: Exception) {
                // Skip slot on exception
            }
        }

        val rawHex = data.joinToString(" ") { String.format("%02X", it) }
        return DecodedFrame(calibration, metrics, hasExtraData, rawHex, data.size)
    }

    /**
     * Builds the two-column text body for a decoded frame.
     *
     * @param frame        Decoded frame.
     * @param shouldShow   Predicate that returns true when a field key must be displayed.
     */
    fun buildBody(frame: DecodedFrame, shouldShow: (String) -> Boolean): String {
        val params = Array(SLOT_KEYS.size) { j -> SLOT_KEYS[j] to SLOT_NAMES[j] }
        // This must mirror the headerSize table in decode. An unrecognised size gives an empty
        // body.
        val slotCount = when (frame.frameSize) {
            106  -> 12
            62   -> 7
            54   -> 6
            38   -> 4
            else -> 0
        }
        val limit = params.size.coerceAtMost(slotCount)
        val sb = StringBuilder()
        var itemsInRow = 0

        for (j in 0 until limit) {
            val field = params[j]
            // Hidden fields take no column, so the two-column pairing counts only shown fields.
            if (!shouldShow(field.first)) continue

            itemsInRow++

            val v  = frame.metrics[field.first] ?: 0.0

            // Only 54-byte frames print water with one decimal.
            val hasParameterizedSlots = (frame.frameSize == 54)
            val waterDecimals = if (hasParameterizedSlots) 1 else 2

            val valStr = when (j) {
                0    -> fmtParam(v, "%.1f°C", 1)
                5    -> fmtParam(v, if (waterDecimals == 1) "%.1f" else "%.2f", waterDecimals)
                10   -> fmtParam(v, "%.4f°C", 4)
                3    -> {
                    // Density at or above 1000 is shown as the offset, so 1028.5 prints as 28.50.
                    val value = if (v >= 1000) v - 1000 else v
                    fmtParam(value, "%.2f", 2)
                }
                else -> fmtParam(v, "%.2f", 2)
            }

            val shortLab = field.second.padEnd(7)
            val valParam  = valStr.padStart(7)
            val content   = "$shortLab:$valParam"

            // An odd item becomes the left column, padded to 22 chars. An even item closes the
            // row.
            if (itemsInRow % 2 != 0) {
                sb.append(content.padEnd(22))
            } else {
                sb.append(content).append("\n")
            }
        }

        // This closes a row left with a single item.
        if (itemsInRow % 2 != 0) sb.append("\n")
        return sb.toString()
    }

    /** Formats [v]; values that round to zero at [decimals] places are printed as plain 0. */
    fun fmtParam(v: Double, fmt: String, decimals: Int): String {
        val p = Math.pow(10.0, decimals.toDouble())
        // Rounding first avoids printing "-0.00". For example, -0.004 at two decimals rounds to
        // zero and prints "0.00".
        return String.format(fmt, if (Math.round(v * p) / p == 0.0) 0.0 else v)
    }
}
