/*
 * Turns a raw memory dump into MeasurementRecord objects, with no shared state and no required
 * call order. parseMeasurementsFromDump reads a small info block at a fixed offset for the table
 * position, slot count and start slot, then walks a ring of 54-byte slots. It drops empty slots
 * and those with bad BCD time bytes. Each remaining slot's twelve 4-byte values go through
 * decodeUlikorFloat and become one record carrying the raw values, a timestamp and a two-column
 * text summary.
 */
package com.example.clever_2.core.protocol

import com.example.clever_2.core.model.MeasurementRecord
import java.util.Locale

object HistoryDumpParser {

    /**
     * The sign is the top bit of b2, the exponent comes from b3, and the mantissa is built from
     * b0, b1 and b2 with an implied leading 1 bit, giving a factor in [1, 2). Example: b0=b1=b2=0
     * and b3=1 gives e8=130, ee=1, mantissa 1.0, result 2.0.
     */
    fun decodeUlikorFloat(b0: Byte, b1: Byte, b2: Byte, b3: Byte): Double {
        val v0 = b0.toInt() and 0xFF
        val v1 = b1.toInt() and 0xFF
        val v2 = b2.toInt() and 0xFF
        val v3 = b3.toInt() and 0xFF
        
        // Четыре нулевых байта — это ровно 0.0
        if (v0 == 0 && v1 == 0 && v2 == 0 && v3 == 0) return 0.0

        val e8 = (v3 + 129) and 0xFF
        // Reached only when b3 is 127, which is treated as zero.
        if (e8 == 0) return 0.0
        
        val m24 = (v0 or (v1 shl 8) or (v2 shl 16) or (v3 shl 24)) and 0x3FFFFF
        val ms = (m24 shl 1) 
        val ss = (b2.toInt() and 0xFF) shr 7 and 1
        
        val e15 = ((ss shl 15) or e8)
        // The sign bit is masked off again by 0x7FFF, so ee always equals e8 - 129.
        val ee = ((e15 + 16254) and 0x7FFF) - 16383
        
        // Мантисса собирается в Long, чтобы избежать переполнения signed int
        val m3_u = ms shr 8 and 0xFF
        val m2_u = ms and 0xFF
        val m1_u = b2.toInt() and 0x7F
        val mantL = ((m3_u shl 16) or (m2_u shl 8) or (m1_u shl 24)).toLong() and 0xFFFFFFFFL
        val val1_10 = (mantL or 0x80000000L).toDouble() * 4294967296.0 // Смещаем влево на 2^32
        
        var fres = (if (ss == 1) -1.0 else 1.0) * (val1_10 / Math.pow(2.0, 63.0))
        fres *= Math.pow(2.0, ee.toDouble())

        // Округление до тысячных (банковское)
        val rounded = Math.rint(fres * 1000.0) / 1000.0
        // The result is clamped to [-1000, 10000], so callers never see larger magnitudes.
        return rounded.coerceIn(-1000.0, 10000.0)
    }

    /**
     * Accepts only packed BCD whose two nibbles are both 0..9 and whose decimal value is in range,
     * so 0x59 passes as 59 and 0x5A fails.
     */
    private fun isValidBcd(value: Int, min: Int, max: Int): Boolean {
        val d1 = value shr 4
        val d2 = value and 0x0F
        if (d1 > 9 || d2 > 9) return false
        val res = (d1 * 10) + d2
        return res in min..max
    }

    fun parseMeasurementsFromDump(data: ByteArray, deviceId: String = "Клевер"): List<MeasurementRecord> {
        if (data.size < 15401) return emptyList()

        // The info block is 19 bytes, so indexes past 18 fall back to the defaults below.
        val infoBlock = data.copyOfRange(15382, 15401)
        val blockIdx = infoBlock[0].toInt() and 0xFF
        if (blockIdx == 0x00 || blockIdx == 0xFF) return emptyList()

        var count = if (infoBlock.size > blockIdx + 1) infoBlock[blockIdx + 1].toInt() and 0xFF else 0x64
        // The count is read unsigned, so only 0 or values above 200 are replaced with 100.
        if (count <= 0 || count > 200) count = 0x64

        val start = if (infoBlock.size > blockIdx + 2) infoBlock[blockIdx + 2].toInt() and 0xFF else 0x00
        // This equals 15385 + blockIdx, so blockIdx = 3 puts the first slot at 15388.
        val measOff = 15401 + blockIdx - 16

        if (data.size < measOff + count * 54) return emptyList()

        val valid = mutableListOf<ByteArray>()
        for (i in 0 until count) {
            // The walk starts just after start and wraps, so with count 100 and start 5 it visits
            // slots 6..99 and then 0..5.
            val slot = (start + 1 + i) % count
            val sOff = measOff + slot * 54
            if (sOff + 54 > data.size) break

            val rec = data.copyOfRange(sOff, sOff + 54)
            // Пустой слот: все байты 0xFF
            if (rec.all { it == 0xFF.toByte() }) continue
            // Bytes 49..52 must be BCD minute, hour, day and month. The year byte 53 is not
            // checked.
            if (!isValidBcd(rec[49].toInt() and 0xFF, 0, 59) ||
                !isValidBcd(rec[50].toInt() and 0xFF, 0, 23) ||
                !isValidBcd(rec[51].toInt() and 0xFF, 1, 31) ||
                !isValidBcd(rec[52].toInt() and 0xFF, 1, 12)) continue
            valid.add(rec)
        }

        return valid.mapNotNull { rec ->
            val pid = if (rec[0] == 0xFF.toByte()) 1 else rec[0].toInt() and 0xFF

            val timeRaw = rec.copyOfRange(49, 54)
            val t0 = String.format("%02x", timeRaw[0].toInt() and 0xFF)
            val t1 = String.format("%02x", timeRaw[1].toInt() and 0xFF)
            val t2 = String.format("%02x", timeRaw[2].toInt() and 0xFF)
            val t3 = String.format("%02x", timeRaw[3].toInt() and 0xFF)
            val t4 = String.format("%02x", timeRaw[4].toInt() and 0xFF)
            // The bytes are printed as hex, so BCD digits appear as decimal, giving dd.MM.20yy
            // HH:mm.
            val date = "$t2.$t3.20$t4"
            val time = "$t1:$t0"
            val timestamp = "$date $time"

            val vals = DoubleArray(12)
            var hasValidData = false
            for (i in 0 until 12) {
                val idx = 1 + i * 4
                val value = decodeUlikorFloat(rec[idx], rec[idx + 1], rec[idx + 2], rec[idx + 3])
                vals[i] = value
                // A slot is dropped unless at least one value is nonzero and inside (-900, 9000).
                if (value != 0.0 && value > -900.0 && value < 9000.0) hasValidData = true
            }
            if (!hasValidData) return@mapNotNull null

            val result = StringBuilder()
            val names = arrayOf("Темп.", "Жир", "СОМО", "Плотн.", "Белок", "Вода", "ГСО", "Лактоза", "Мин. соли", "СМО", "Т. Замерз.", "Гомоген.")
            // This reorders vals to match names, so finalVals[i] is labelled names[i].
            val finalVals = arrayOf(vals[10], vals[0], vals[5], vals[6], vals[1], vals[7], vals[11], vals[2], vals[3], vals[4], vals[9], vals[8])
            var cnt = 0
            for (i in 0 until 12) {
                // Zero values are left out of the summary, so cnt counts only printed entries.
                if (finalVals[i] == 0.0) continue
                cnt++
                val valStr = when (i) {
                    0 -> String.format(Locale.US, "%.1f°C", finalVals[i])
                    10 -> String.format(Locale.US, "%.4f°C", finalVals[i])
                    3 -> {
                        var disp = finalVals[i]
                        // Values of 1000 or more lose 1000 in the display only. The record keeps
                        // the raw value.
                        if (disp >= 1000) disp -= 1000.0
                        String.format(Locale.US, "%.2f", disp)
                    }
                    else -> String.format(Locale.US, "%.2f", finalVals[i])
                }
                val part = names[i].padEnd(7) + ":" + valStr.padStart(7)
                // Odd entries are padded to 22 columns and even ones end the line, giving two
                // entries per line.
                if (cnt % 2 != 0) result.append(part.padEnd(22))
                else result.append(part).append("\n")
            }
            if (cnt % 2 != 0) result.append("\n")

            // Raw vals go in by position, so swapping two arguments stores a value in a different
            // field.
            MeasurementRecord(
                deviceId,
                pid,
                result.toString(),
                timestamp,
                vals[0],
                vals[1],
                vals[5],
                vals[6],
                vals[7],
                vals[2],
                vals[3],
                vals[9],
                vals[10],
                vals[11],
                vals[4],
                vals[8]
            )
        }
    }
}
