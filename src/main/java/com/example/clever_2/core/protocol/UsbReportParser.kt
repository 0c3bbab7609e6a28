/*
 * Decodes a byte report into text, picks one number per recognised parameter, and lays those
 * values out again as a two-column text block. parse splits the text into lines and uses classify
 * to map each line to a short key, keeping the first number found for each key. It also takes the
 * sample id from a four-digit number on short, unclassified lines. buildBody reads such a
 * key-value map, filtered by a caller predicate, in a fixed order.
 */
package com.example.clever_2.core.protocol

import java.nio.charset.Charset
import java.util.Locale

object UsbReportParser {

    /**
     * values is keyed by the short keys from classify, foundId is the detected sample id or the
     * caller's default, and text is the whole decoded report.
     */
    data class ParsedReport(
        val values: Map<String, String>,
        val foundId: String,
        val text: String
    )

    fun parse(bytes: ByteArray, defaultId: String): ParsedReport {
        /**
         * IBM866 is tried first, and windows-1251 is used only if that charset lookup throws.
         */
        val text = try {
            String(bytes, Charset.forName("IBM866"))
        } catch (e: Exception) {
            String(bytes, Charset.forName("windows-1251"))
        }

        val lines = text.split("\r\n", "\n").map { it.trim() }.filter { it.isNotEmpty() }
        val regValues = mutableMapOf<String, String>()

        var detectedId = defaultId
        /**
         * Matches an optional minus sign, digits and an optional fraction after a dot or comma.
         */
        val numRegex = Regex("[-]?\\d+(?:[.,]\\d+)?")

        for (line in lines) {
            val upper = line.uppercase(Locale.ROOT)
            // The value of a parameter line is its last number
            val vMatch = numRegex.findAll(line).lastOrNull()
            // For example, "Жир 3,52 %" yields "3.52"; a line with no number yields an empty
            // string, so nothing is stored for it.
            val valStr = vMatch?.value?.replace(",", ".") ?: ""

            val key = classify(upper)
            // The first line for a key wins, and later lines with the same key are ignored.
            if (key != null && valStr.isNotEmpty() && !regValues.containsKey(key)) {
                regValues[key] = valStr
            }

            // Short lines that are not parameters may carry a 4-digit sample id; year numbers are skipped
            if (line.length < 30 && key == null) {
                val digitsMatch = Regex("\\b(\\d{4})\\b").find(line)
                if (digitsMatch != null) {
                    val num = digitsMatch.value
                    if (num != "2026" && num != "2025" && num != "2024") {
                        // Later matches overwrite earlier ones, so the last qualifying line
                        // decides the id; for example, "Проба 0123" gives "0123".
                        detectedId = num
                    }
                }
            }
        }
        return ParsedReport(regValues, detectedId, text)
    }

    private fun classify(upper: String): String? {
        return when {
            // Branches are tried in order, so "ТЕМПЕРАТУРА ЗАМЕРЗАНИЯ" maps to froz rather than
            // temp, and "СУХОЙ ОБЕЗЖИРЕННЫЙ" skips fat and reaches somm.
            upper.contains("ЗАМЕРЗ") || upper.contains("FROST") || upper.contains("FROZEN") || upper.startsWith("Т.") -> "froz"
            upper.contains("ТЕМПЕРАТ") || upper.contains("TEMP") -> "temp"
            (upper.contains("ЖИР") && !upper.contains("ОБЕЗЖ")) || upper.contains("FAT") -> "fat"
            upper.contains("СОМО") || upper.contains("SOMO") || (upper.contains("СУХОЙ") && upper.contains("ОБЕЗЖ")) -> "somm"
            upper.contains("ПЛОТН") || upper.contains("DENS") -> "dens"
            upper.contains("БЕЛОК") || upper.contains("PROT") || upper.contains("КАЗЕИН") -> "prot"
            upper.contains("ЛАКТОЗ") || upper.contains("LACT") || (upper.contains("МОЛОЧН") && upper.contains("САХАР")) -> "lact"
            upper.contains("СОЛИ") || upper.contains("ЗОЛА") || upper.contains("SALT") || upper.contains("МИНЕРАЛ") -> "salt"
            upper.contains("ГСО") -> "gso"
            upper.contains("СМО") -> "smo"
            upper.contains("ВОДА") || upper.contains("WATER") || upper.contains("ВЛАГ") -> "water"
            upper.contains("ГОМОГЕН") || upper.contains("HOMOG") -> "homog"
            else -> null
        }
    }

    fun buildBody(values: Map<String, String>, shouldShow: (String) -> Boolean): String {
        val sb = StringBuilder()
        var count = 0
        // Entries are laid out in two columns; every second entry ends the line
        fun add(label: String, key: String, unit: String = "") {
            if (shouldShow(key)) {
                val v = values[key]
                if (!v.isNullOrEmpty()) {
                    val valStr = "$v$unit"
                    // padEnd and padStart never truncate, so longer labels such as "Мин. соли"
                    // widen their cell.
                    val cell = "${label.padEnd(7)}:${valStr.padStart(7)}"
                    // Even-numbered cells are padded to 22 characters as the left column, and
                    // odd-numbered ones end the line.
                    if (count % 2 == 0) sb.append(cell.padEnd(22)) else sb.append(cell).append("\n")
                    count++
                }
            }
        }
        // The order of these calls sets the output order, whatever order the values were parsed
        // in.
        add("Темп.", "temp", "°C")
        add("Жир", "fat", "%")
        add("СОМО", "somm", "%")
        add("Плотн.", "dens")
        add("Белок", "prot", "%")
        add("Вода", "water", "%")
        add("Лактоза", "lact", "%")
        add("Мин. соли", "salt", "%")
        add("ГСО", "gso", "%")
        add("СМО", "smo", "%")
        add("Т. Замерз.", "froz", "°C")
        add("Гомоген.", "homog")
        // Closes a last line that holds only a left-column cell.
        if (count % 2 != 0) sb.append("\n")
        return sb.toString()
    }
}
