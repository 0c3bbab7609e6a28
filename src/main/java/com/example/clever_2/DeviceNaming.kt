package com.example.clever_2

/**
 * Правила: прибор требует подтверждения ID, если имя — BIOMER_BLUETOOTH
 * (универсальный адаптер) или из имени не удалось извлечь ID.
 */
object DeviceNaming {

    /**
     * Извлекает ID (1–5 цифр в конце имени) из названий, содержащих Klever, Клевер или Clever.
     */
    fun getAutoId(rawName: String?): String? {
        if (rawName == null) return null
        if (rawName.contains("Klever", ignoreCase = true) ||
            rawName.contains("Клевер", ignoreCase = true) ||
            rawName.contains("Clever", ignoreCase = true)) {
            
            // Извлекаем строго последние 1-5 цифр в конце имени
            // Например: "KLEVER2_BLUETOOTH_12345" -> "12345"
            val trailingDigits = Regex("""\d{1,5}(?=\s*$)""").find(rawName)?.value
            return trailingDigits
        }
        // A name without a Klever/Клевер/Clever marker yields no ID, even if it ends in digits.
        return null
    }

    fun requiresIdConfirmation(rawName: String?): Boolean {
        // A null name gives no auto ID, so it always requires confirmation.
        return isBiomerAdapter(rawName) || getAutoId(rawName) == null
    }

    fun isBiomerAdapter(rawName: String?): Boolean {
        if (rawName == null) {
            return false
        }
        return rawName.contains("BIOMER_BLUETOOTH", ignoreCase = true)
    }

    /**
     * Приоритет: сохранённый ID из 4 цифр, затем ID сессии из 4 цифр;
     * для ID сессии «0000» — пусто, иначе сохранённый ID.
     */
    fun pickConfirmId(storedId: String?, sessionId: String?): String {
        val s = storedId.orEmpty().trim()
        if (s.length == 4 && s.all { it.isDigit() }) return s
        val a = sessionId.orEmpty().trim()
        // Session "0000" yields empty only when the stored ID is not a valid 4-digit value.
        if (a == "0000") return ""
        if (a.length == 4 && a.all { it.isDigit() }) return a
        // The stored ID is returned as trimmed, even if it is not 4 digits or is empty.
        return s
    }

    /**
     * Заменяет обозначения KLEVER / CLEVER на полные русские названия и добавляет ID.
     */
    fun translateNameWithId(rawName: String, id: String): String {
        
        // Order matters because "KLEVER-2M" and "KLEVER-2-LAB" also contain "KLEVER-2", so
        // specific variants are checked first.
        val translatedName = when {
            // --- Английские варианты ---
            rawName.contains("KLEVER-2-LAB", true) || rawName.contains("KLEVER_2_LAB", true) -> "Клевер-2 Лабораторный"
            rawName.contains("KLEVER-2M", true) || rawName.contains("KLEVER_2M", true) -> "Клевер-2М"
            rawName.contains("KLEVER-2", true) || rawName.contains("KLEVER_2", true) -> "Клевер-2"
            rawName.contains("KLEVER", true) -> "Клевер"
            
            // --- Вариант CLEVER вместо KLEVER ---
            rawName.contains("CLEVER-2-LAB", true) || rawName.contains("CLEVER_2_LAB", true) -> "Клевер-2 Лабораторный"
            rawName.contains("CLEVER-2M", true) || rawName.contains("CLEVER_2M", true) -> "Клевер-2М"
            rawName.contains("CLEVER-2", true) || rawName.contains("CLEVER_2", true) -> "Клевер-2"
            rawName.contains("CLEVER", true) -> "Клевер"
            
            // --- USB-режим ---
            rawName.contains("USB", true) -> "USB Анализатор Клевер"
            
            else -> rawName
        }
        
        // With an empty ID, no trailing space is added.
        if (id.isEmpty()) return translatedName
        return "$translatedName $id"
    }

    /**
     * Преобразует значение RSSI (-100 до 0) в процент качества сигнала (0% - 100%):
     * -45 и лучше = 100%, -100 и хуже = 0%.
     */
    fun calculateSignalPercent(rssi: Int): Int {
        if (rssi == -32768 || rssi == 0) return 0 // Нет данных о сигнале
        if (rssi > 0) return 100 // Некорректное значение, считаем сигнал максимальным
        if (rssi >= -45) return 100 // Отличный сигнал
        if (rssi <= -100) return 0 // Минимально возможный уровень

        // Линейная интерполяция: интервал от -100 до -45 (это 55 пунктов мощности сигнала)
        val percent = (rssi + 100) * 100 / 55
        return percent.coerceIn(0, 100)
    }
}
