package com.example.clever_2.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Делит строку результата на пары "Ключ: Значение" (например, "Жир: 21,8%") и раскладывает их в сетку по две в ряд.
 */
@Composable
fun MeasurementMetricsGrid(rawData: String, modifier: Modifier = Modifier) {
    // 1. Ищем метрики вида: "Слово/Буква: Число с единицей"
    val regex = """([А-Яа-яA-Za-z0-9\.\s]+):\s*([−-]?\d+(?:[\.,]\d+)?[°СC]*)""".toRegex()
    // Each match yields a trimmed key and value in source order. Because "%" is in neither group,
    // "Жир: 21,8% Белок: 3.2" gives ("Жир", "21,8") and ("Белок", "3.2"). A leading "-" or "−"
    // stays in the value, which MetricCell reads as negative.
    val matches = regex.findAll(rawData).map { it.groupValues[1].trim() to it.groupValues[2].trim() }.toList()

    // Если метрики не найдены (например, пришла ошибка), выводим строку как есть
    if (matches.isEmpty()) {
        // Only text with no recognisable pair comes here. It is shown unchanged, and monospace
        // keeps its column layout.
        Text(
            text = rawData,
            modifier = modifier,
            fontFamily = FontFamily.Monospace,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
        // Without this return an empty grid would be composed under the raw text.
        return
    }

    // Проверка на увеличенный системный размер шрифта
    val isLargeFont = LocalDensity.current.fontScale >= 1.3f

    Column(modifier = modifier.fillMaxWidth()) {
        // A scale of exactly 1.3 already counts as large and gives one metric per line.
        if (isLargeFont) {
            // Большие шрифты: одна метрика на полную ширину сверху вниз
            matches.forEach { (key, value) ->
                MetricCell(
                    key = key,
                    value = value,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)
                )
            }
        } else {
            // Обычный режим: по 2 метрики в ряд
            matches.chunked(2).forEach { rowMatches ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Левая ячейка сетки
                    MetricCell(
                        key = rowMatches[0].first,
                        value = rowMatches[0].second,
                        modifier = Modifier.weight(1f)
                    )

                    // The fixed 16 dp gap is taken first, and the two weight(1f) cells split the
                    // remaining width equally.
                    Spacer(modifier = Modifier.width(16.dp))

                    // Правая ячейка сетки (если в ряду есть вторая метрика)
                    if (rowMatches.size > 1) {
                        // With an odd count, the last chunk from chunked(2) holds one pair. The
                        // weighted spacer keeps that cell at half width, aligned with the rows
                        // above.
                        MetricCell(
                            key = rowMatches[1].first,
                            value = rowMatches[1].second,
                            modifier = Modifier.weight(1f)
                        )
                    } else {
                        // Заполнитель пустого места для сохранения выравнивания сетки
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Ячейка сетки: слева ключ, справа жирное значение.
 */
@Composable
private fun MetricCell(key: String, value: String, modifier: Modifier = Modifier) {
    // Оцениваем знак числа: если содержит '-' или '−' и не содержит "Замерз"
    val isNegative = (value.contains("-") || value.contains("−")) && !value.contains("Замерз")

    // Подсветку выделяем только для двух главных показателей: Жир и Белок
    val isHighlighted = key.contains("Жир", ignoreCase = true) || key.contains("Белок", ignoreCase = true)

    // Key and value are each one line and sit at opposite edges; a long key can be clipped.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Название метрики (лейбл)
        Text(
            text = key,
            style = if (isHighlighted) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium,
            color = if (isHighlighted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (isHighlighted) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1
        )

        // Значение метрики
        Text(
            text = value,
            style = if (isHighlighted) MaterialTheme.typography.titleLarge else MaterialTheme.typography.bodyMedium,
            color = if (isNegative) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1
        )
    }
}
