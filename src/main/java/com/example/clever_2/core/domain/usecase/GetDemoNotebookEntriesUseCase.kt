/*
 * Builds a list of 100 fake milk-analysis notebook entries for demos, placed further into the past
 * the higher their index, counting back from the current time. One seeded random generator
 * supplies every varying field in a fixed draw order. So farm, sample and measurement values come
 * out the same on each call, while the dates move with the clock. Each entry carries a multi-line
 * analyzer text block and a hand-built JSON metadata string that repeats the farm, sample type,
 * yield and milking time.
 */
package com.example.clever_2.core.domain.usecase

import com.example.clever_2.core.model.NotebookEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlin.random.Random

class GetDemoNotebookEntriesUseCase @Inject constructor() {

    operator fun invoke(): List<NotebookEntry> {
        val now = System.currentTimeMillis()
        val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
        val farms = listOf("ООО «Агро-Союз»", "СПК «Рассвет»", "АО «Молочные Фермы»", "ПЗ «Красноармейский»", "КФХ «Зеленый луг»")
        val types = listOf("Ванновое", "Индивидуальное", "Сборное", "Контрольное", "Охлаждённое")
        val times = listOf("Утреннее", "Дневное", "Вечернее")

        val entries = mutableListOf<NotebookEntry>()
        // The fixed seed makes the sequence repeatable, but each draw depends on every earlier
        // one, so adding, removing or reordering any random call below changes all later values
        // and entries.
        val random = Random(42)

        repeat(100) { i ->
            val hoursAgo = i * 11.5 + random.nextDouble(0.5, 4.0)
            val ts = now - (hoursAgo * 3600 * 1000).toLong()
            val dateStr = dateFormat.format(Date(ts))
            val farm = farms.random(random)
            // About 40% of draws give an individual sample, which forces the individual type and
            // gets a generated cow id; the rest pick from the type list and leave the id empty.
            val isIndiv = random.nextFloat() > 0.6f
            val sampleType = if (isIndiv) "Индивидуальное" else types.random(random)
            val cowId = if (isIndiv) "RU-${random.nextInt(1000, 9999)}" else ""
            val milkYield = String.format(Locale.US, "%.1f", random.nextDouble(12.0, 32.0)).toDouble()

            val fat = String.format(Locale.US, "%.2f", random.nextDouble(3.4, 4.5))
            val sngs = String.format(Locale.US, "%.2f", random.nextDouble(8.1, 9.0))
            val density = String.format(Locale.US, "%.1f", random.nextDouble(1027.0, 1031.5))
            val protein = String.format(Locale.US, "%.2f", random.nextDouble(2.9, 3.6))
            // Water is non-zero in only about 5% of entries; otherwise it is the literal "0.0".
            val water = if (random.nextFloat() > 0.95f) String.format(Locale.US, "%.1f", random.nextDouble(1.0, 5.0)) else "0.0"
            val temp = String.format(Locale.US, "%.1f", random.nextDouble(18.0, 23.0))
            val lactose = String.format(Locale.US, "%.2f", random.nextDouble(4.6, 4.9))
            val salts = String.format(Locale.US, "%.2f", random.nextDouble(0.7, 0.78))
            val freeze = String.format(Locale.US, "%.3f", random.nextDouble(-0.545, -0.52))

            val result = "Жир: $fat%      СОМО: $sngs%\nПлотн: $density   Белок: $protein%\nВода: $water%      Темп: $temp°C\nЛактоз: $lactose%   Соли: $salts%\nЗамерз: $freeze°C"

            val time = times.random(random)

            // The cowId key is appended only for individual samples; values are interpolated
            // without escaping.
            val meta = buildString {
                append("""{"farmName":"$farm","sampleType":"$sampleType","milkYield":"$milkYield","milkingTime":"$time"""")
                if (cowId.isNotEmpty()) append(""","cowId":"$cowId"""")
                append("}")
            }

            entries.add(
                NotebookEntry(
                    id = "demo-$i",
                    time = dateStr,
                    cal = 1,
                    deviceId = if (random.nextBoolean()) "8243" else "7912",
                    rawData = result,
                    comment = if (random.nextFloat() > 0.85f) "Плановая проверка качества" else "",
                    timestamp = ts,
                    farmName = farm,
                    cowId = cowId.takeIf { it.isNotEmpty() },
                    sampleType = sampleType,
                    milkYield = milkYield,
                    tagsJson = meta,
                )
            )
        }
        return entries
    }
}
