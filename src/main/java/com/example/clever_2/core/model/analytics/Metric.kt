package com.example.clever_2.core.model.analytics

/**
 * Метрика качества молока, доступная для аналитики.
 *
 * @property displayName Отображаемое название метрики
 * @property unit Единица измерения метрики
 */
enum class Metric(val displayName: String, val unit: String) {
    FAT("Жир", "%"),
    PROTEIN("Белок", "%"),
    SOMO("СОМО", "%"),
    DENSITY("Плотность", "кг/м³"),
    WATER("Вода", "%"),
    LACTOSE("Лактоза", "%"),
    SALTS("Соли", "%"),
    FREEZING_POINT("Т. замерзания", "°C"),
    TEMPERATURE("Температура", "°C"),
    /**
     * SMO has an empty unit string, so labels must not assume a unit suffix follows the name.
     */
    SMO("СМО", ""),
    MILK_YIELD("Надой", "л");
}
