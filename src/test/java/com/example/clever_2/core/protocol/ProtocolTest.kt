/*
 * Checks the analyser's byte protocol end to end. Frames builds commands and measurement frames
 * the way the device sends them, and the tests feed these to FrameParser, FP8Converter and
 * MeasurementFrameDecoder. USB text reports go through UsbReportParser and raw memory dumps
 * through HistoryDumpParser. Frames.measurement takes its trailer from FrameParser.buildCmd, so a
 * change to the command layout also changes every test frame. The expected texts pin the exact
 * column widths and Russian labels of the formatted bodies.
 */
package com.example.clever_2.core.protocol

import com.example.clever_2.FP8Converter
import com.example.clever_2.MeasurementFrameDecoder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.charset.Charset

/** The analyser's wire format, built byte by byte as the device sends it. */
object Frames {
    /**
     * Each Int is cut to its low eight bits, so values from 0x80 up become negative Kotlin bytes.
     */
    fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    /** One 8-byte FP8 slot: mantissa nibbles in b0..b5, sign in b5 bit 3, exponent+22 in b6/b7. */
    fun slot(mant: Int, exp: Int, negative: Boolean = false): ByteArray {
        // The exponent is stored with an offset of 22. For example, exp -16 gives e = 6, so b6 =
        // 0x86 and b7 = 0x80.
        val e = (exp + 22) and 0xFF
        // Every byte carries the 0x80 marker. b5 holds only three mantissa bits beside the sign,
        // which limits the mantissa to 23 bits.
        return bytes(
            0x80 or (mant and 0xF), 0x80 or ((mant shr 4) and 0xF), 0x80 or ((mant shr 8) and 0xF),
            0x80 or ((mant shr 12) and 0xF), 0x80 or ((mant shr 16) and 0xF),
            0x80 or ((mant shr 20) and 0x7) or (if (negative) 0x08 else 0),
            0x80 or (e and 0xF), 0x80 or ((e shr 4) and 0xF)
        )
    }

    /** A value as mant * 2^exp with the smallest exponent from -16 that fits 23 bits. */
    fun value(v: Double): ByteArray {
        // Worked case: 21.5 * 2^16 = 1409024 fits under 2^23 and keeps exp -16. 1028.5 needs exp
        // -12 (mantissa 4212736).
        var exp = -16
        // The mantissa is truncated, not rounded. So -0.52 becomes 34078 * 2^-16 ≈ 0.51999, which
        // is why the decode test allows 1e-4.
        while (Math.abs(v) * Math.pow(2.0, -exp.toDouble()) >= (1 shl 23)) exp++
        return slot((Math.abs(v) * Math.pow(2.0, -exp.toDouble())).toInt(), exp, v < 0)
    }

    /** A measurement frame of 4/6/7 slots (38/54/62 bytes) ending in the id trailer. */
    fun measurement(cal: Int, slots: List<Double>, id: String): ByteArray {
        // Two header bytes (0x80 + calibration, then 0x80), then 8 bytes per slot. The trailer
        // brings the total to 2 + 8n + 4, giving 38, 54 or 62.
        val body = slots.fold(bytes(0x80 + cal, 0x80)) { acc, v -> acc + value(v) }
        // For id "4660" the trailer is 0x94 0xA3 0xA2 0xA1, the id nibbles of the command without
        // its command and check bytes.
        return body + FrameParser.buildCmd(id).copyOfRange(0, 4)
    }
}

class ProtocolTest {

    @Test
    fun commandsCarryIdNibblesAndXor() {
        // 4660 = 0x1234 goes out low nibble first (4, 3, 2, 1): the first byte is 0x90-based, the
        // rest 0xA0-based. The last byte is the XOR of all before it: 0x94^0xA3^0xA2^0xA1^0x06 =
        // 0x32.
        assertArrayEquals(Frames.bytes(0x94, 0xA3, 0xA2, 0xA1, 0x06, 0x32), FrameParser.buildCmd("4660"))
        // Same id nibbles with command 0x03, so the check byte becomes 0x34 ^ 0x03 = 0x37.
        assertArrayEquals(Frames.bytes(0x94, 0xA3, 0xA2, 0xA1, 0x03, 0x37), FrameParser.buildSnapshotCmd("4660"))
        // a non-numeric id falls back to 5591 (0x15D7); the ack is command 0x09
        assertArrayEquals(Frames.bytes(0x97, 0xAD, 0xA5, 0xA1, 0x09, 0x37), FrameParser.buildCmd("Клевер", 0x09))
        // Per these two expectations, address 2050 goes out as command 0x0B with nibbles 2,0,0,0
        // (2050 - 2048). Address 255 keeps 0x0A with nibbles F,F,0,0. Neither command ends in an
        // XOR byte.
        assertArrayEquals(Frames.bytes(0x94, 0xA3, 0xA2, 0xA1, 0x0B, 0x82, 0x80, 0x80, 0x80), FrameParser.buildEepromReadCmd("4660", 2050))
        assertArrayEquals(Frames.bytes(0x94, 0xA3, 0xA2, 0xA1, 0x0A, 0x8F, 0x8F, 0x80, 0x80), FrameParser.buildEepromReadCmd("4660", 255))
        // The response is two nibble bytes, low nibble first: 0x05 and 0x03 give 0x35.
        assertEquals(0x35, FrameParser.unpackEepromResponse(Frames.bytes(0x05, 0x03)))
        assertNull(FrameParser.unpackEepromResponse(Frames.bytes(0x05)))
    }

    @Test
    fun fp8SignExponentAndLimits() {
        // b5 = 0x87 gives mantissa 7 << 20 and b6 = 0x81 gives exponent 1 - 22 = -21, so the value
        // is 7 * 2^20 * 2^-21 = 3.5.
        assertEquals(3.5, FP8Converter.decode(Frames.bytes(0x80, 0x80, 0x80, 0x80, 0x80, 0x87, 0x81, 0x80))!!, 1e-9)
        assertEquals(-0.52, FP8Converter.decode(Frames.value(-0.52))!!, 1e-4)
        assertEquals(0.0, FP8Converter.decode(Frames.slot(0, 5, true))!!, 0.0)
        // 1 * 2^21 = 2097152, above the limit named in the message.
        assertNull("beyond 1e6", FP8Converter.decode(Frames.slot(1, 21)))
        assertNull("too short", FP8Converter.decode(Frames.bytes(0x80, 0x80)))
    }

    @Test
    fun frameIsFoundInNoiseAndDecoded() {
        val frame = Frames.measurement(5, listOf(21.5, 3.5, 8.25, 1028.5, 3.25, 0.0), "4660")
        assertEquals(54, frame.size)
        val noisy = Frames.bytes(0x01, 0xFF, 0x33) + frame + Frames.bytes(0x10)
        // The slice is [start, length]: the three noise bytes put the frame at index 3.
        val slice = FrameParser.findFrameSlice(noisy.toList())!!
        assertEquals(3, slice[0]); assertEquals(54, slice[1])

        // of two frames in one buffer the last is taken
        val second = Frames.measurement(2, listOf(20.0, 4.0, 8.5, 1030.0), "4660")
        val last = FrameParser.extractLastFrame(noisy + second)!!
        assertArrayEquals(second, last)

        val d = MeasurementFrameDecoder.decode(frame)!!
        assertEquals(5, d.calibration)
        assertEquals(21.5, d.metrics["temp"]!!, 1e-4)
        assertEquals(3.5, d.metrics["fat"]!!, 1e-4)
        assertEquals(1028.5, d.metrics["dens"]!!, 1e-3)
        // A 54-byte frame carries no extra data.
        assertEquals(false, d.hasExtraData)
        // two columns, density shown less 1000, water with one decimal in 54-byte frames
        val body = MeasurementFrameDecoder.buildBody(d) { it != "somm" }.replace(',', '.')
        val lines = body.trimEnd('\n').split("\n")
        assertEquals(3, lines.size)
        assertTrue(lines[0], lines[0].startsWith("Темп.  : 21.5°C") && lines[0].contains("Жир    :   3.50"))
        assertTrue(lines[1], lines[1].contains("Плотн. :  28.50") && lines[1].contains("Белок  :   3.25"))
        assertTrue(lines[2], lines[2].startsWith("Вода   :    0.0"))
    }

    @Test
    fun brokenOrForeignBytesGiveNoFrame() {
        val frame = Frames.measurement(5, listOf(21.5, 3.5, 8.25, 1028.5), "4660")
        // Dropping the first four bytes leaves 50, not a frame size the parser accepts.
        assertNull("too short", FrameParser.findFrameSlice(frame.copyOfRange(4, frame.size).toList()))
        // 0x41 lacks the 0x80 marker that every other frame byte has.
        val corrupt = frame.copyOf().also { it[10] = 0x41 }
        assertNull(FrameParser.extractLastFrame(corrupt))
        // One extra byte makes 55, which matches none of 38, 54 or 62.
        assertNull("unknown size", MeasurementFrameDecoder.decode(frame + Frames.bytes(0x80)))
    }

    @Test
    fun usbTextReportGivesValuesIdAndTwoColumnBody() {
        val text = "Клевер-2\r\n15.06.2026\r\n№ 1234\r\nЖир, %: 3,50\r\nБелок, %: 3.10\r\nТочка замерзания: -0,520\r\n"
        // The report is encoded in IBM866, and decimal commas must come out as points.
        val r = UsbReportParser.parse(text.toByteArray(Charset.forName("IBM866")), "6175")
        assertEquals(mapOf("fat" to "3.50", "prot" to "3.10", "froz" to "-0.520"), r.values)
        // the full name of SOMO holds the stem of "fat" and still reads as SOMO
        val somo = UsbReportParser.parse("Сухой обезжиренный молочный остаток, %: 8,25\r\n".toByteArray(Charset.forName("IBM866")), "6175")
        assertEquals(mapOf("somm" to "8.25"), somo.values)
        assertEquals("1234", r.foundId)

        // the first entry opens a line, the second closes it
        val body = UsbReportParser.buildBody(r.values) { true }
        assertEquals(
            "Жир    :  3.50%".padEnd(22) + "Белок  :  3.10%\n" + "Т. Замерз.:-0.520°C".padEnd(22) + "\n",
            body
        )
        assertEquals("Жир    :  3.50%".padEnd(22) + "\n", UsbReportParser.buildBody(r.values) { it == "fat" })
    }

    @Test
    fun historyDumpSlotsBecomeRecords() {
        // Slot data starts at 15401 and each slot is 54 bytes. The header at 15382 gives the block
        // index, with the count and start 17 and 18 bytes further on.
        val dump = ByteArray(15401 + 2 * 54) { 0xFF.toByte() }
        dump[15382] = 16; dump[15382 + 17] = 2; dump[15382 + 18] = 1 // blockIdx 16, count 2, start 1
        fun slot(i: Int, cal: Int, fat: ByteArray, bcd: ByteArray) {
            val off = 15401 + i * 54
            dump[off] = cal.toByte()
            // The 48 value bytes are zeroed, so the fields not set here decode from zeros.
            for (k in 1..48) dump[off + k] = 0
            fat.copyInto(dump, off + 1)
            // Five BCD bytes at slot offset 49: minute, hour, day, month, year. 0x30 0x14 0x25
            // 0x12 0x24 reads as 25.12.2024 14:30.
            bcd.copyInto(dump, off + 49)
        }
        slot(0, 5, Frames.bytes(0x00, 0x00, 0x60, 0x01), Frames.bytes(0x30, 0x14, 0x25, 0x12, 0x24))
        slot(1, 3, Frames.bytes(0x00, 0x00, 0x60, 0x01), Frames.bytes(0x30, 0x14, 0x32, 0x12, 0x24)) // day 32: invalid
        val recs = HistoryDumpParser.parseMeasurementsFromDump(dump, "4660")
        // Only the first slot survives, because the second slot's date is rejected.
        assertEquals(1, recs.size)
        assertEquals("4660", recs[0].deviceId)
        assertEquals(5, recs[0].calibration)
        assertEquals(3.5, recs[0].fat!!, 1e-9)
        assertEquals("25.12.2024 14:30", recs[0].rawHex)
        assertEquals("Жир    :   3.50".padEnd(22) + "\n", recs[0].rawData)
        assertEquals(1028.5, HistoryDumpParser.decodeUlikorFloat(0x00, 0x48, 0x00, 0x0A), 1e-9)
        // A 100-byte dump is too short to reach the slot area, and the device id argument can be
        // left out.
        assertTrue(HistoryDumpParser.parseMeasurementsFromDump(ByteArray(100)).isEmpty())
    }
}
