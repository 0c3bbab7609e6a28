/*
 * Lists the five sections that filter fields are sorted into, each with a Russian heading and an
 * emoji icon.
 */
package com.example.clever_2.core.model.analytics

enum class FilterGroup(val label: String, val icon: String) {
    ORG("Организация", "🏢"),
    SAMPLE("Идентификация пробы", "🧪"),
    MODE("Режим дойки", "🕐"),
    PREP("Подготовка и качество", "🧫"),
    NOTES("Заметки", "📝"),
}
