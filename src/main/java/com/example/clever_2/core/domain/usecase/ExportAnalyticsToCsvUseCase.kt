/*
 * Exports the measurements in a time range to a semicolon-separated CSV file, with a timestamped
 * name, in the given directory. invoke reads single values (farm, cow) or value lists from the
 * filters and passes them with the range to the repository. It then writes a header row and one
 * row per measurement. Every outcome comes back as a Result: repository errors, no rows and thrown
 * exceptions become failures, and the written file is the success value.
 */
package com.example.clever_2.core.domain.usecase

import com.example.clever_2.core.database.analytics.MeasurementForAnalyticsDto
import com.example.clever_2.core.model.analytics.AnalyticsFilter
import com.example.clever_2.core.model.repository.AnalyticsRepository
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject

class ExportAnalyticsToCsvUseCase @Inject constructor(
    private val repo: AnalyticsRepository,
) {
    data class Params(
        val from: Long,
        val to: Long,
        val filters: List<AnalyticsFilter>,
        val outputDir: File,
    )
    suspend operator fun invoke(p: Params): Result<File> {
        return try {
            // Only the first selected farm or cow value is used; a missing filter or an empty
            // string becomes null before it reaches the repository.
            val farmName      = p.filters.find { it.tagKey == "farmName"            }?.selectedValues?.firstOrNull()?.takeIf { it.isNotEmpty() }
            val cowId         = p.filters.find { it.tagKey == "cowId"               }?.selectedValues?.firstOrNull()?.takeIf { it.isNotEmpty() }
            // A list filter that is absent or has no selections becomes null, not an empty list.
            val sampleTypes   = p.filters.find { it.tagKey == "sampleType"          }?.selectedValues?.toList()?.takeIf { it.isNotEmpty() }
            val milkingTimes  = p.filters.find { it.tagKey == "milkingTime"         }?.selectedValues?.toList()?.takeIf { it.isNotEmpty() }
            val lactationStages = p.filters.find { it.tagKey == "lactationStage"    }?.selectedValues?.toList()?.takeIf { it.isNotEmpty() }
            val feedTypes     = p.filters.find { it.tagKey == "feedType"            }?.selectedValues?.toList()?.takeIf { it.isNotEmpty() }
            val measurements: List<MeasurementForAnalyticsDto> = repo.getMeasurementsForAnalytics(
                p.from, p.to, farmName, cowId, sampleTypes, milkingTimes, lactationStages, feedTypes
            ).getOrElse { return Result.failure(it) }
            // A failed repository call returns its error; no rows end here. Neither creates a file.
            if (measurements.isEmpty()) {
                return Result.failure(IllegalStateException("Нет данных для экспорта"))
            }
            // The name has minute resolution, so two exports in the same minute share a name and
            // FileOutputStream overwrites the earlier file.
            val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.getDefault()).format(Date())
            val file = File(p.outputDir, "klever_analytics_${timestamp}.csv")
            // The nested use blocks close the writer and then the stream, even when a write
            // throws.
            FileOutputStream(file).use { fos ->
                OutputStreamWriter(fos, Charsets.UTF_8).use { writer ->
                    // UTF-8 byte order mark
                    writer.write('\uFEFF'.code)
                    // The header has 30 columns, and each row below must give its values in the
                    // same order and count; header texts contain no separators, so they are not
                    // escaped.
                    writer.write(listOf(
                        "Дата и время", "Устройство",
                        "Жир %", "Белок %", "СОМО %", "Плотность кг/м³",
                        "Вода %", "Лактоза %", "Соли %", "Т. замерзания °C", "Температура °C",
                        "СМО", "Надой л", "Хозяйство", "ИНН хозяйства",
                        "Местоположение", "Размер стада",
                        "Тип пробы", "Номер пробы",
                        "ID коровы", "Время дойки", "Стадия лактации",
                        "Температура пробы", "Кислотность", "Консервант",
                        "Пробоподготовка", "Тип рациона", "Смена корма",
                        "Заметки о здоровье", "Комментарий",
                    ).joinToString(";"))
                    writer.write("\n")
                    // One formatter serves every row; it uses the device locale and default time
                    // zone.
                    val df = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                    for (m in measurements) {
                        // Columns with no source field are written as empty strings, and null
                        // fields also become empty, which keeps every row at 30 columns.
                        writer.write(listOf(
                            df.format(Date(m.timestamp)),
                            "",
                            formatDouble(m.fat), formatDouble(m.protein), formatDouble(m.somo),
                            formatDouble(m.density), formatDouble(m.water), formatDouble(m.lactose),
                            formatDouble(m.salts), formatDouble(m.freezingPoint),
                            formatDouble(m.temperature), formatDouble(m.smo), formatDouble(m.milkYield),
                            m.farmName ?: "", "", "", "",
                            m.sampleType ?: "", "",
                            m.cowId ?: "", m.milkingTime ?: "", m.lactationStage ?: "",
                            "", "", "", "", m.feedType ?: "", "", "", "",
                        ).joinToString(";") { escapeCsvField(it) })
                        writer.write("\n")
                    }
                }
            }
            Result.success(file)
        } catch (e: Exception) {
            // Exceptions from formatting or writing turn into a failure instead of propagating.
            Result.failure(e)
        }
    }
    /**
     * Formats with two decimals and swaps the point for a comma, for example 3.456 gives "3,46";
     * the comma needs no quoting because ';' is the separator.
     */
    private fun formatDouble(value: Double?): String =
        value?.let { String.format(Locale.US, "%.2f", it).replace('.', ',') } ?: ""
    /**
     * A field containing ';', a quote or a newline is wrapped in quotes with inner quotes doubled,
     * for example a"b becomes "a""b".
     */
    private fun escapeCsvField(field: String): String {
        return if (field.contains(";") || field.contains("\"") || field.contains("\n")) {
            "\"" + field.replace("\"", "\"\"") + "\""
        } else {
            field
        }
    }
}
