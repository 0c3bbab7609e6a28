/*
 * Turns legacy notebook text into entries by splitting it into blocks on a dashed separator. A
 * block whose first line holds a matching header supplies the time, number and device id, and its
 * remaining lines become the raw data.
 */
package com.example.clever_2.core.domain.usecase

import com.example.clever_2.core.model.NotebookEntry
import javax.inject.Inject

/**
 * Миграция записей дневника из старого текстового формата (SEPARATOR + блоки) в список [NotebookEntry].
 */
class MigrateOldNotebookTextUseCase @Inject constructor() {

    private val SEPARATOR = "\n" + "-".repeat(30) + "\n\n"
    /**
     * A header such as "08:15:00 | ГРАД№3 | №17" yields time "08:15:00", number 3 and device id
     * "17".
     */
    private val oldLogRegex = Regex("(\\d{2}:\\d{2}:\\d{2})\\s+\\|\\s+ГРАД№(\\d+)\\s+\\|\\s+№(\\d+)")

    operator fun invoke(text: String): List<NotebookEntry> {
        val blocks = text.split(SEPARATOR).filter { it.isNotBlank() }
        return blocks.mapNotNull { block ->
            val lines = block.lines()
            if (lines.isEmpty()) return@mapNotNull null
            // find matches anywhere in the line, so text before the header is accepted; a block
            // without a header is dropped.
            val headerMatch = oldLogRegex.find(lines[0]) ?: return@mapNotNull null
            val dataLines = lines.drop(1)
            NotebookEntry(
                time = headerMatch.groupValues[1],
                cal = headerMatch.groupValues[2].toInt(),
                deviceId = headerMatch.groupValues[3],
                rawData = dataLines.joinToString("\n"),
                comment = ""
            )
        }
    }
}
