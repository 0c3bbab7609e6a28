/*
 * Holds stateless helpers for the UI: summaries of draft tags, the runtime permission list and its
 * check, connection status mapping, recognition of Bluetooth devices, styling of measurement text,
 * and averaging several measurements into one. The only shared data is the read-only label map.
 * Both the styling path (`formatMeasurementBody` then `highlightAnomaly`) and
 * `calculateAverageMeasurement` parse free-form text made of "name: number unit" fragments, so
 * they depend on that layout. `calculateAverageMeasurement` stamps its result with
 * `getCurrentTime`.
 */
package com.example.clever_2

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import androidx.core.content.ContextCompat
import com.example.clever_2.core.model.analytics.MetricNorms
import com.example.clever_2.core.model.analytics.NormRange
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object UiHelpers {
    
    /**
     * Display labels for known draft keys; any key not listed here is shown under its raw name by
     * `formatDraftTags`.
     */
    private val DRAFT_TAG_LABELS = mapOf(
        "farmName" to "Хозяйство", "farmInn" to "ИНН", "farmLocation" to "Место",
        "herdSize" to "Стадо", "sampleType" to "Тип пробы", "sampleNumber" to "№ пробы",
        "cowId" to "ID коровы", "milkingTime" to "Дойка", "lactationStage" to "Лактация",
        "sampleTemp" to "Т пробы", "acidity" to "Кислотность", "preservative" to "Консервант",
        "samplePrep" to "Пробоподготовка", "healthNotes" to "Здоровье", "feedType" to "Рацион",
        "feedChange" to "Смена корма", "milkYield" to "Надой", "comment" to "Комментарий",
        "customTags" to "Теги"
    )

    /**
     * Every top-level key maps to `optString`, so nested arrays or objects arrive as their JSON
     * text. This is why `formatDraftTags` treats "[]" as empty. Entries keep the order given by
     * `keys()`.
     */
    internal fun draftTagsMap(draft: JSONObject): Map<String, String> {
        return draft.keys().asSequence().associateWith { draft.optString(it) }
    }

    /**
     * Empty, "false" and "[]" values are dropped, "true" flags show only their label, and
     * `milkYield` gets the unit suffix "л". Parts are joined with " • ". With 6 parts and `limit`
     * 4, only the first four are kept and " • …" is appended.
     */
    internal fun formatDraftTags(rawTags: Map<String, String>, limit: Int = 4): String {
        val parts = rawTags.mapNotNull { (key, value) ->
            if (value.isNullOrEmpty() || value == "false" || value == "[]") return@mapNotNull null
            when {
                value == "true" -> DRAFT_TAG_LABELS[key] ?: key
                key == "milkYield" -> "${DRAFT_TAG_LABELS[key] ?: key}: $value л"
                else -> "${DRAFT_TAG_LABELS[key] ?: key}: $value"
            }
        }
        return if (parts.size <= limit) parts.joinToString(" • ")
        else parts.take(limit).joinToString(" • ") + " • …"
    }

    /**
     * Список разрешений в зависимости от версии Android
     */
    fun getRequiredPermissions(): Array<String> {
        // Scan, connect and advertise are runtime permissions only from API 31 (S), so they are
        // requested only there. Location is requested on every version.
        val permissions = mutableListOf<String>()
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(Manifest.permission.BLUETOOTH_SCAN)
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
            permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE)
        }
        
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)

        // Уведомления (Android 13+)
        if (Build.VERSION.SDK_INT >= 33) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        
        return permissions.toTypedArray()
    }

    /**
     * Проверка наличия всех разрешений
     */
    fun hasRequiredPermissions(context: Context): Boolean {
        // Returns true only if every entry is granted. The list is rebuilt on each call, so the
        // check follows the running SDK level.
        return getRequiredPermissions().all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Вспомогательный метод, который возвращает код, цвет и текст статуса прибора
     */
    fun getDeviceStatusUI(isConnected: Boolean, percent: Int, isUsb: Boolean = false): Triple<String, Int, String> {
        // Branch order decides the result. USB wins whenever connected, regardless of `percent`.
        // Thresholds are then at least 70, at least 35, and above 0; a connection with `percent` 0
        // or below falls to the "ready" state. When disconnected, `isUsb` and `percent` are
        // ignored. Example: connected over radio with 50 gives "GOOD". The result holds a code, an
        // ARGB colour int and a label.
        return when {
            isUsb && isConnected -> Triple("USB", Color.parseColor("#1967D2"), "Кабель USB")
            isConnected && percent >= 70 -> Triple("EXCELLENT", Color.parseColor("#34A853"), "Связь отличная ($percent%)")
            isConnected && percent >= 35 -> Triple("GOOD", Color.parseColor("#FBBC04"), "Связь хорошая ($percent%)")
            isConnected && percent > 0 -> Triple("WEAK", Color.parseColor("#EA4335"), "Связь слабая ($percent%)")
            isConnected -> Triple("CONNECTED", Color.parseColor("#1967D2"), "Прибор готов")
            else -> Triple("DISCONNECTED", Color.parseColor("#757575"), "Отключен")
        }
    }

    /**
     * Проверяет, является ли устройство Клевером (BioMer)
     */
    fun isKleverDevice(device: BluetoothDevice, nameFromIntent: String? = null): Boolean {
        // Reading `device.name` can throw `SecurityException` when the connect permission is
        // missing on newer Android. In that case, or when the name is null, the name from the
        // intent is used.
        val safeName = try {
            device.name ?: nameFromIntent
        } catch (e: SecurityException) {
            nameFromIntent
        }
        
        // Case-insensitive substring match against four markers; a null name yields false.
        return safeName?.let { name ->
            val n = name.lowercase()
            n.contains("biomer") || n.contains("klever") || n.contains("клевер") || n.contains("clever")
        } ?: false
    }

    /**
     * Форматирует текст измерения, выделяя жирным заголовки групп
     */
    fun formatMeasurementBody(text: String): CharSequence {
        val builder = android.text.SpannableStringBuilder(text)
        val groupKeywords = listOf("Жир", "Белок", "Плотн.")
        
        // Each occurrence of each keyword is bolded once, because the search resumes after the end
        // of the previous match.
        for (group in groupKeywords) {
            var startIndex = text.indexOf(group)
            while (startIndex != -1) {
                val endIndex = startIndex + group.length
                builder.setSpan(
                    android.text.style.StyleSpan(Typeface.BOLD),
                    startIndex, endIndex,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                startIndex = text.indexOf(group, endIndex)
            }
        }
        // Выделяем значения, выходящие за пределы нормы, красным и жирным
        highlightAnomaly(builder, text, "Плотн. :", MetricNorms.DENSITY)
        highlightAnomaly(builder, text, "Т. Замерз.:", MetricNorms.FREEZING_POINT)
        return builder 
    }

    /**
     * Marks out-of-norm numbers in red bold. For each line that starts a match of `prefix`, it
     * takes the text up to the newline, finds the first number, turns a Unicode minus and a
     * decimal comma into ASCII and checks it against `norm`. The match range is relative to
     * `valuePart`, so `startIndex + prefix.length` is added to get positions in the full text. Only the digits are styled, not
     * the label. The search continues from the end of the line, so each line is checked once.
     */
    private fun highlightAnomaly(builder: android.text.SpannableStringBuilder, text: String, prefix: String, norm: NormRange) {
        var startIndex = text.indexOf(prefix)
        while (startIndex != -1) {
            val endOfLine = text.indexOf('\n', startIndex).let { if (it == -1) text.length else it }
            val valuePart = text.substring(startIndex + prefix.length, endOfLine)
            
            // Ищем первое число в строке
            val match = Regex("[-+\u2212]?[0-9]*[.,]?[0-9]+").find(valuePart)
            val numValue = match?.value?.replace('\u2212', '-')?.replace(',', '.')?.toDoubleOrNull()
            
            if (match != null && numValue != null && !norm.isInside(numValue)) {
                val absStart = startIndex + prefix.length + match.range.first
                val absEnd = startIndex + prefix.length + match.range.last + 1
                
                builder.setSpan(
                    android.text.style.ForegroundColorSpan(Color.parseColor("#EA4335")), // Стандартный красный
                    absStart, absEnd,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                builder.setSpan(
                    android.text.style.StyleSpan(Typeface.BOLD),
                    absStart, absEnd,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            startIndex = text.indexOf(prefix, endOfLine)
        }
    }

    /**
     * Возвращает текущее системное время в формате дд.ММ.гг часы:минуты:секунды (00.00.00   00:00:00)
     */
    fun getCurrentTime(): String {
        // A new formatter is created on each call, so no `SimpleDateFormat` instance is shared
        // between threads. The year has two digits and the default locale is used.
        return SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.getDefault()).format(Date())
    }

    /**
     * Расчет среднего по замерам с выровненной таблицей значений
     */
    fun calculateAverageMeasurement(items: List<Measurement>): Measurement {
        // Empty input yields a placeholder with empty strings and `cal` 0, which is not flagged as
        // an average.
        if (items.isEmpty()) return Measurement("", 0, "", "", "")

        val groups = mutableMapOf<String, MutableList<Double>>()
        val units = mutableMapOf<String, String>()

        // Регулярное выражение для парсинга: Название: Число °Ед
        val regex = Regex("([\u0410-\u042f\u0430-\u044fA-Za-z0-9\\.\\s]+):\\s*([\u2212-]?\\d+(?:[\\.,]\\d+)?)([\u00b0\u0421C]*)")

        // The pattern's key part allows Cyrillic and Latin letters, digits, dots and whitespace,
        // so on a line such as "Жир: 3,5  Белок: 3,2" the second key starts right after "3,5" and
        // trims to "Белок". The number may start with an ASCII or Unicode minus. The unit is any
        // run of degree signs and Cyrillic or Latin C.
        for (item in items) {
            val matches = regex.findAll(item.rawData)
            for (match in matches) {
                val key = match.groupValues[1].trim()
                // Makes the number parseable, so "−0,52" becomes "-0.52".
                val valStr = match.groupValues[2].replace('\u2212', '-').replace(',', '.')
                val unit = match.groupValues[3].trim()
                val value = valStr.toDoubleOrNull()
                
                if (key.isNotEmpty() && value != null) {
                    // Keys keep the order in which they first appear across the items, because
                    // `mutableMapOf` preserves insertion order. For units, the last non-empty one
                    // seen wins.
                    groups.getOrPut(key) { mutableListOf() }.add(value)
                    if (unit.isNotEmpty()) {
                        units[key] = unit
                    }
                }
            }
        }

        val averagesText = buildString {
            // Two keys are placed per row, separated by seven spaces. Keys are padded to 8
            // characters and values to 7 so the columns line up.
            val chunkedKeys = groups.keys.toList().chunked(2)
            
            chunkedKeys.forEachIndexed { rowIndex, rowKeys ->
                val rowLine = rowKeys.joinToString("       ") { key ->
                    val values = groups[key] ?: emptyList()
                    val avg = if (values.isNotEmpty()) values.average() else 0.0
                    val unit = units[key] ?: ""
                    
                    // Keys containing "Замерз" keep four decimals with a dot, for example -0.5234;
                    // all others get two decimals with a comma, so 3.456 becomes "3,46".
                    val valFmt = if (key.contains("Замерз")) {
                        String.format(Locale.US, "%.4f", avg)
                    } else {
                        String.format(Locale.US, "%.2f", avg).replace('.', ',')
                    }

                    "${key.padEnd(8)}: ${valFmt.padStart(7)}$unit"
                }
                append(rowLine)
                if (rowIndex < chunkedKeys.size - 1) append("\n")
            }
            // The footnote is appended only when at least one value was parsed.
            if (isNotEmpty()) {
                append("\n(Среднее арифм. из 3-х замеров)")
            }
        }

        // Time, calibration, device, sample, yield and tags come from the first item. When nothing
        // was parsed, `rawData` falls back to the first item's raw text, and `childMeasurements`
        // keeps all inputs.
        return Measurement(
            time = getCurrentTime(),
            cal = items.first().cal,
            deviceId = items.first().deviceId,
            rawData = averagesText.ifEmpty { items.first().rawData },
            rawHex = "",
            isAverage = true,
            childMeasurements = items,
            sampleNumber = items.first().sampleNumber,
            milkYield = items.first().milkYield,
            tagsJson = items.first().tagsJson
        )
    }
}
