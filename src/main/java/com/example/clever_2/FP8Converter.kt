package com.example.clever_2

import kotlin.math.abs
import kotlin.math.pow

/**
 * Конвертер для разбора 8-байтного FP8 формата
 */
object FP8Converter {
    
    /**
     * Разбор 8-байтного FP8 значения
     * bytes = [b0,b1,b2,b3,b4,b5,b6,b7]
     * 
     * Формат:
     * mant   = (bytes[5] & 0x07) << 20
     *        | (bytes[4] & 0x0F) << 16
     *        | (bytes[3] & 0x0F) << 12
     *        | (bytes[2] & 0x0F) << 8
     *        | (bytes[1] & 0x0F) << 4
     *        |  (bytes[0] & 0x0F)
     * expShort = ((bytes[7] & 0x0F) << 4) | (bytes[6] & 0x0F)
     * exp      = expSigned - 22   // expSigned — expShort как знаковый байт
     * sgn      = (bytes[5] >> 3) & 1
     * value    = mant * 2**exp
     * if sgn == 1 → value = -value
     * if mant == 0 → value = 0.0
     */
    fun decode(bytes: ByteArray): Double? {
        // Shorter input returns null. Longer input is accepted, and only the first 8 bytes are
        // read.
        if (bytes.size < 8) return null
        
        // Masking with 0xFF turns negative bytes into 0..255 before shifting.
        val b0 = bytes[0].toInt() and 0xFF
        val b1 = bytes[1].toInt() and 0xFF
        val b2 = bytes[2].toInt() and 0xFF
        val b3 = bytes[3].toInt() and 0xFF
        val b4 = bytes[4].toInt() and 0xFF
        val b5 = bytes[5].toInt() and 0xFF
        val b6 = bytes[6].toInt() and 0xFF
        val b7 = bytes[7].toInt() and 0xFF
        
        // mant = (b5 & 0x07) << 20 | (b4 & 0x0F) << 16 | (b3 & 0x0F) << 12
        //      | (b2 & 0x0F) << 8 | (b1 & 0x0F) << 4 | (b0 & 0x0F)
        val mant = ((b5 and 0x07) shl 20) or
                   ((b4 and 0x0F) shl 16) or
                   ((b3 and 0x0F) shl 12) or
                   ((b2 and 0x0F) shl 8) or
                   ((b1 and 0x0F) shl 4) or
                   (b0 and 0x0F)
        
        // expShort = ((b7 & 0x0F) << 4) | (b6 & 0x0F)
        val expShort = ((b7 and 0x0F) shl 4) or (b6 and 0x0F)
        
        // Преобразовываем 8-битное значение в знаковое (-128..127)
        val expSigned = if (expShort >= 128) expShort - 256 else expShort
        
        // sgn = (b5 >> 3) & 1
        val sgn = (b5 shr 3) and 1
        
        // Нулевая мантисса — значение 0.0 независимо от знака
        if (mant == 0) return 0.0
        
        // exp = expSigned - 22
        val exp = expSigned - 22
        
        // value = mant * 2**exp
        var value = mant.toDouble() * 2.0.pow(exp)
        
        // if sgn == 1 → value = -value
        if (sgn == 1) {
            value = -value
        }
        
        // Проверка на NaN/Infinity и <= 1,000,000
        return if (value.isInfinite() || value.isNaN() || abs(value) > 1_000_000) {
            null
        } else {
            value
        }
    }
}
