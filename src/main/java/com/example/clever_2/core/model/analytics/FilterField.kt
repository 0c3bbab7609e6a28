/*
 * Defines the fixed catalogue of analytics filter fields, each pairing a lookup key with a Russian
 * display label, a FilterGroup and a quick flag. The companion builds the full list once, then
 * splits it by the flag into QUICK and RARE lists. byGroup narrows the RARE list to one group, so
 * grouped sections only ever show rare fields. All derived lists keep the catalogue's order.
 */
package com.example.clever_2.core.model.analytics

/**
 * All supported filter fields.
 */
data class FilterField(
    val key: String,
    val label: String,
    val group: FilterGroup,
    /** True = listed in QUICK. False = listed in RARE. */
    val isQuick: Boolean,
) {
    companion object {
        /**
         * The 18 entries are declared in display order, and QUICK and RARE keep that order because
         * filter preserves it; ALL must stay declared above them, since companion properties
         * initialise top to bottom.
         */
        val ALL = listOf(
            // ── Organisation ────────────────────────────────────────────
            FilterField("farmName", "Хозяйство", FilterGroup.ORG, isQuick = true),
            FilterField("farmInn", "ИНН хозяйства", FilterGroup.ORG, isQuick = false),
            FilterField("farmLocation", "Местоположение", FilterGroup.ORG, isQuick = false),
            FilterField("herdSize", "Размер стада", FilterGroup.ORG, isQuick = false),

            // ── Sample identification ───────────────────────────────────
            FilterField("sampleType", "Тип пробы", FilterGroup.SAMPLE, isQuick = true),
            FilterField("sampleNumber", "Номер пробы", FilterGroup.SAMPLE, isQuick = false),
            FilterField("cowId", "ID коровы", FilterGroup.SAMPLE, isQuick = false),
            FilterField("milkYield", "Надой (л)", FilterGroup.SAMPLE, isQuick = false),

            // ── Milking conditions & feed ───────────────────────────────
            FilterField("milkingTime", "Время дойки", FilterGroup.MODE, isQuick = false),
            FilterField("lactationStage", "Стадия лактации", FilterGroup.MODE, isQuick = true),
            FilterField("feedType", "Тип рациона", FilterGroup.MODE, isQuick = true),
            FilterField("feedChange", "Смена корма", FilterGroup.MODE, isQuick = false),

            // ── Preparation & quality ───────────────────────────────────
            FilterField("sampleTemp", "Температура пробы", FilterGroup.PREP, isQuick = false),
            FilterField("acidity", "Кислотность", FilterGroup.PREP, isQuick = false),
            FilterField("preservative", "Консервант", FilterGroup.PREP, isQuick = false),
            FilterField("samplePrep", "Пробоподготовка", FilterGroup.PREP, isQuick = false),

            // ── Notes ───────────────────────────────────────────────────
            FilterField("healthNotes", "Заметки о здоровье", FilterGroup.NOTES, isQuick = false),
            FilterField("comment", "Комментарий", FilterGroup.NOTES, isQuick = false),
        )

        /**
         * Four entries have isQuick set, so this yields farmName, sampleType, lactationStage and
         * feedType, and RARE gets the other 14.
         */
        val QUICK = ALL.filter { it.isQuick }
        val RARE = ALL.filter { !it.isQuick }
        /**
         * Searches only RARE and rebuilds the list on each call, so quick fields never appear; for
         * example, ORG yields farmInn, farmLocation and herdSize but not farmName.
         */
        fun byGroup(g: FilterGroup) = RARE.filter { it.group == g }
    }
}
