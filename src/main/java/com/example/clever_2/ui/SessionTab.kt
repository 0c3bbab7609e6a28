/*
 * Renders a session feed of measurements with multi-select averaging, per-item sample-number, tag
 * and delete dialogs, and a JSON tag parser used by the tag dialog. SessionTab keeps local state
 * for the selection set and for which measurement each dialog targets; a non-null target is what
 * shows a dialog, and confirming a dialog calls the matching callback and then clears the target.
 * Data moves up only through the callbacks, so changes made there have to come back in a new
 * uiState before the feed changes. When an OnboardingState is supplied, the Tags and Save buttons,
 * the list and the first plain card report their on-screen rectangles to it.
 */
package com.example.clever_2.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.example.clever_2.Measurement
import com.example.clever_2.UiHelpers
import com.example.clever_2.ui.onboarding.OnboardingState
import com.example.clever_2.ui.onboarding.OnboardingStep
import com.example.clever_2.ui.theme.BrandBlue
import com.example.clever_2.ui.theme.BrandBlueContainer
import com.example.clever_2.ui.theme.CleverTheme
import org.json.JSONObject

@Composable
fun SessionTab(
    uiState: MainUiState,
    modifier: Modifier = Modifier,
    onTagsClick: () -> Unit = {},
    onSaveClick: () -> Unit = {},
    onDelete: (Measurement) -> Unit = {},
    onCopy: (Measurement) -> Unit = {},
    onShare: (Measurement) -> Unit = {},
    onAverage: (List<Measurement>) -> Unit = {},
    onOpenDetails: (Measurement) -> Unit = {},
    onSampleNumberChange: (Measurement, String) -> Unit = { _, _ -> },
    onTagsChange: (Measurement, String?) -> Unit = { _, _ -> },
    onEditTags: (Measurement) -> Unit = {},
    onboardingState: OnboardingState? = null
) {
    // Measurements picked for averaging. Membership and removal go through Measurement's equals,
    // so two equal measurements count as one selection.
    val selected = remember { mutableStateOf<Set<Measurement>>(emptySet()) }
    // Each of these three holds the measurement a dialog is open for, and null means that dialog
    // is hidden. Every confirm and dismiss path sets it back to null.
    val editing = remember { mutableStateOf<Measurement?>(null) }
    val pendingDelete = remember { mutableStateOf<Measurement?>(null) }
    val tagsTarget = remember { mutableStateOf<Measurement?>(null) }
    // Only read inside the tags dialog block, so the clear confirmation can show only while
    // tagsTarget is set.
    val showClearTags = remember { mutableStateOf(false) }

    // Демо-лента для онбординга, пока нет реальных замеров
    val demoList = remember {
        listOf(
            Measurement(
                "10:15:22", 1, "6175",
                "Т: 22.7 °C\nЖир: 3.82 %\nСОМО: 8.45 %\nПлотность: 1028.1 кг/м³\nБелок: 3.15 %\nВода: 0.0 %\nЛактоза: 4.60 %\nСоли: 0.70 %\nСМО: 12.27 %\nТзамерз: -0.520 °C\nГомог: 0.00 %",
                "mock_hex_1",
                tagsJson = "{\"farmName\":\"Ферма №1\",\"cowId\":\"Зорька\",\"sampleType\":\"Сборное\"}"
            ),
            Measurement(
                "10:18:45", 1, "6175",
                "Т: 23.0 °C\nЖир: 3.85 %\nСОМО: 8.48 %\nПлотность: 1028.3 кг/м³\nБелок: 3.18 %\nВода: 0.0 %\nЛактоза: 4.62 %\nСоли: 0.71 %\nСМО: 12.33 %\nТзамерз: -0.522 °C\nГомог: 0.00 %",
                "mock_hex_2",
                tagsJson = "{\"farmName\":\"Ферма №1\",\"cowId\":\"Зорька\",\"sampleType\":\"Сборное\"}"
            )
        )
    }

    // Example: showOnboarding true with zero real measurements gives the two demo cards, while one
    // real measurement or onboarding off gives uiState.measurements. So the empty message below
    // can only appear when onboarding is off.
    val measurements = if (uiState.showOnboarding && uiState.measurements.isEmpty()) {
        demoList
    } else {
        uiState.measurements
    }

    val em = editing.value
    if (em != null) {
        // This remember is inside the if, so its state is dropped when the dialog closes and the
        // next opening starts from that measurement's stored number. A null number starts as empty
        // text.
        val sampleNumber = remember { mutableStateOf(em.sampleNumber ?: "") }
        // The typed text reaches the caller only through Save. Cancel or an outside tap drops it
        // without calling onSampleNumberChange.
        AlertDialog(
            onDismissRequest = { editing.value = null },
            confirmButton = {
                Button(onClick = {
                    onSampleNumberChange(em, sampleNumber.value)
                    editing.value = null
                }) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { editing.value = null }) { Text("Отмена") } },
            title = { Text("Номер пробы") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()).imePadding()) {
                    Text("Введите номер пробы для этого замера:", style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = sampleNumber.value,
                        onValueChange = { sampleNumber.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("№ пробы") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                }
            },
            properties = DialogProperties(usePlatformDefaultWidth = true)
        )
    }

    val tm = tagsTarget.value
    if (tm != null) {
        // Parsed again on every recomposition from tm.tagsJson, so the dialog shows whatever tags
        // the measurement object held when it was passed in.
        val tags = parseMeasurementTags(tm)
        AlertDialog(
            onDismissRequest = { tagsTarget.value = null },
            confirmButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Clear is offered only when at least one tag survived the parser's filters,
                    // so a measurement with only empty or false values shows no Clear button.
                    if (tags.isNotEmpty()) {
                        TextButton(onClick = { showClearTags.value = true }) { Text("Очистить") }
                    }
                    // The tags dialog closes before onEditTags runs, so the editor the caller
                    // opens is not stacked on this dialog.
                    Button(onClick = {
                        tagsTarget.value = null
                        onEditTags(tm)
                    }) { Text("Изменить") }
                }
            },
            dismissButton = { TextButton(onClick = { tagsTarget.value = null }) { Text("Закрыть") } },
            title = { Text("Теги замера") },
            text = {
                Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).imePadding()) {
                    Text(
                        "Замер №${tm.deviceId} (${tm.time})",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(12.dp))
                    if (tags.isEmpty()) {
                        Text("К этому замеру нет прикрепленных тегов.")
                    } else {
                        // One row per parsed pair, label on the left and value on the right, in
                        // the order parseMeasurementTags returned them.
                        tags.forEach { (k, v) ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(
                                    "$k:",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                Text(
                                    v,
                                    color = MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }
                }
            },
            properties = DialogProperties(usePlatformDefaultWidth = true)
        )
        // Second-level confirmation drawn over the tags dialog. Confirming passes null to
        // onTagsChange to remove all tags and resets both flags so neither dialog stays open;
        // Cancel closes only this one.
        if (showClearTags.value) {
            AlertDialog(
                onDismissRequest = { showClearTags.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        onTagsChange(tm, null)
                        showClearTags.value = false
                        tagsTarget.value = null
                    }) { Text("Удалить") }
                },
                dismissButton = { TextButton(onClick = { showClearTags.value = false }) { Text("Отмена") } },
                title = { Text("Удалить теги?") },
                text = { Text("Все теги этого замера будут удалены.") }
            )
        }
    }

    val pd = pendingDelete.value
    if (pd != null) {
        // Deletion always goes through this confirmation, for plain and averaged cards alike.
        // onDelete receives the exact object that was tapped.
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(pd)
                    selected.value = selected.value - pd
                    pendingDelete.value = null
                }) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("Отмена") } },
            title = { Text("Удаление замера") },
            text = { Text("Вы действительно хотите удалить замер от ${pd.time} (Прибор №${pd.deviceId})?") }
        )
    }

    Column(modifier = modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // Вторая кнопка видна, если есть хоть один замер (не заголовок) или идёт онбординг
        val showSaveButton = measurements.any { !it.isHeader } || uiState.showOnboarding
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Without Save this button fills the row; with Save the widths split 1 to 1.3 through
            // the weights.
            Button(
                onClick = onTagsClick,
                modifier = Modifier
                    .then(if (showSaveButton) Modifier.weight(1f) else Modifier.fillMaxWidth())
                    .height(48.dp)
                    .onGloballyPositioned { coords ->
                        onboardingState?.setTargetGeometry(
                            OnboardingStep.TAGS_BUTTON,
                            Rect(coords.positionInRoot(), Size(coords.size.width.toFloat(), coords.size.height.toFloat())),
                            24.dp
                        )
                    },
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BrandBlue),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)
            ) { Text("Теги", fontWeight = FontWeight.SemiBold, maxLines = 1) }
            if (showSaveButton) {
                // Exists only while showSaveButton holds, so its geometry is reported only then.
                Button(
                    onClick = onSaveClick,
                    modifier = Modifier
                        .weight(1.3f)
                        .height(48.dp)
                        .onGloballyPositioned { coords ->
                            onboardingState?.setTargetGeometry(
                                OnboardingStep.SAVE_BUTTON,
                                Rect(coords.positionInRoot(), Size(coords.size.width.toFloat(), coords.size.height.toFloat())),
                                24.dp
                            )
                        },
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)
                ) { Text("Сохранить", fontWeight = FontWeight.SemiBold, maxLines = 1) }
            }
        }

        // The bar appears as soon as one card is selected and hides when the set is emptied by
        // reset, averaging or deleting the last selected item.
        AnimatedVisibility(visible = selected.value.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp)
                    .background(BrandBlueContainer, RoundedCornerShape(16.dp))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Выбрано: ${selected.value.size} / 3",
                    color = BrandBlue,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Averaging is offered only at exactly three selected. For example, with two or
                // four the bar shows the count and a reset button instead.
                if (selected.value.size == 3) {
                    Button(
                        onClick = {
                            onAverage(selected.value.toList())
                            selected.value = emptySet()
                        },
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = BrandBlue)
                    ) { Text("Усреднить") }
                } else {
                    TextButton(onClick = { selected.value = emptySet() }) { Text("Сбросить") }
                }
            }
        }

        if (measurements.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "Лента пуста.\nСделайте замер, и он появится здесь.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        } else {
            // The feed is where three measurements are picked for an average (onboarding)
            LazyColumn(Modifier.fillMaxSize().onGloballyPositioned { c ->
                onboardingState?.setTargetGeometry(OnboardingStep.CALCULATE_AVERAGE, Rect(c.positionInRoot(), Size(c.size.width.toFloat(), c.size.height.toFloat())), 16.dp)
            }) {
                // The index is part of the key, so equal measurements still get distinct keys.
                // Example: the first demo row gets "1_10:15:22_mock_hex_1_0".
                itemsIndexed(
                    measurements,
                    key = { index, measurement -> "${measurement.deviceId}_${measurement.time}_${measurement.rawHex}_$index" }
                ) { _, measurement ->
                    when {
                        // Header rows show their text: the session start and the tags it carries.
                        measurement.isHeader -> Text(
                            text = measurement.rawData,
                            modifier = Modifier.padding(vertical = 8.dp),
                            style = MaterialTheme.typography.titleSmall
                        )
                        // Averaged cards do not join the selection. Their delete goes through the
                        // same confirmation dialog as plain cards.
                        measurement.childMeasurements.isNotEmpty() -> AveragedMeasurementCard(
                            measurement = measurement,
                            onCopy = { onCopy(measurement) },
                            onShare = { onShare(measurement) },
                            onDelete = { pendingDelete.value = measurement },
                            onDetails = { onOpenDetails(measurement) }
                        )
                        else -> {
                            // Read during composition. The click lambda uses this captured value
                            // to decide between removing and adding.
                            val isSelected = measurement in selected.value
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 6.dp)
                                    .clickable {
                                        selected.value = if (isSelected) selected.value - measurement else selected.value + measurement
                                    }
                                    // the first measurement stands for the feed in the onboarding
                                    .then(if (measurement === measurements.firstOrNull { !it.isHeader && it.childMeasurements.isEmpty() })
                                        Modifier.onGloballyPositioned(OnboardingGeometryReporter(onboardingState)) else Modifier),
                                border = if (isSelected) BorderStroke(2.dp, BrandBlue) else null
                            ) {
                                Column(Modifier.padding(16.dp)) {
                                    Text("Замер №${measurement.deviceId} (${measurement.time})", fontWeight = FontWeight.Bold)
                                    Spacer(Modifier.height(8.dp))
                                    // Tapping the metrics area copies the measurement, while
                                    // tapping elsewhere on the card toggles selection.
                                    MeasurementMetricsGrid(
                                        rawData = measurement.rawData,
                                        modifier = Modifier.clickable { onCopy(measurement) }
                                    )
                                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                        // These buttons only set dialog targets or call callbacks;
                                        // none of them changes the selection.
                                        TextButton(onClick = { editing.value = measurement }) { Text("№ пробы") }
                                        TextButton(onClick = { tagsTarget.value = measurement }) { Text("Теги") }
                                        IconButton(onClick = { onShare(measurement) }) { Text("📤") }
                                        IconButton(onClick = { pendingDelete.value = measurement }) { Text("🗑") }
                                    }
                                }
                            }
                        }
                    }
                }
                // Adds 16 dp after the last row so the final card does not sit flush against the
                // bottom edge.
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}

@Composable
fun AveragedMeasurementCard(
    measurement: Measurement,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
    onDetails: () -> Unit = {}
) {
    // Expansion state is local to each card and starts collapsed, so it is not shared between
    // averaged cards.
    val isExpanded = remember { mutableStateOf(false) }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .border(2.dp, BrandBlue, RoundedCornerShape(16.dp)),
        colors = CardDefaults.cardColors(containerColor = BrandBlueContainer),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The count shown is the number of child measurements, the same number used in the
                // expand label below.
                Text(
                    text = "📊 Среднее значение (из ${measurement.childMeasurements.size} замеров)",
                    modifier = Modifier.weight(1f),
                    color = BrandBlue,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                OutlinedButton(onClick = onDetails, modifier = Modifier.height(32.dp), shape = RoundedCornerShape(16.dp), contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) { Text("Подробнее") }
                IconButton(onClick = onShare) { Text("📤") }
                IconButton(onClick = onDelete) { Text("🗑") }
            }
            Spacer(modifier = Modifier.height(8.dp))

            // Shows the averaged rawData held by this measurement; the children are listed
            // separately below.
            MeasurementMetricsGrid(
                rawData = measurement.rawData,
                modifier = Modifier.clickable { onCopy() }
            )

            Spacer(modifier = Modifier.height(12.dp))
            // The whole row toggles expansion. The label switches between collapse and "expand N"
            // text.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { isExpanded.value = !isExpanded.value }
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (isExpanded.value) "Свернуть 🔼" else "Развернуть ${measurement.childMeasurements.size} замера 🔽",
                    color = BrandBlue, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge
                )
            }
            AnimatedVisibility(visible = isExpanded.value) {
                Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    // Numbering starts at 1 in child order. Each body is formatted by
                    // UiHelpers.formatMeasurementBody and shown as plain text.
                    measurement.childMeasurements.forEachIndexed { index, child ->
                        Card(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                        ) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(text = "Замер #${index + 1} (${child.time})", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                                Spacer(modifier = Modifier.height(4.dp))
                                Text(text = UiHelpers.formatMeasurementBody(child.rawData).toString(), style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Turns tagsJson into display pairs. A null tagsJson gives an empty list, and invalid JSON makes
 * the JSONObject constructor throw before anything is added, so the result is also empty. Example:
 * {"milkYield":"25","acidity":"","feedChange":false} gives only the pair (Надой, "25 л"), because
 * the empty string and "false" are skipped.
 */
fun parseMeasurementTags(m: Measurement): List<Pair<String, String>> {
    val out = mutableListOf<Pair<String, String>>()
    val json = m.tagsJson ?: return out
    try {
        val obj = JSONObject(json)
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // optString turns any value into text, so booleans become "true" or "false", numbers
            // their text form and arrays their JSON text, which the next check filters.
            val v = obj.optString(k)
            // Drops unset form fields: empty strings, false flags and empty arrays. A value of
            // "true" or a non-empty array is kept as it is.
            if (v.isNotEmpty() && v != "false" && v != "[]") {
                // Keys with no entry in the label table are shown under their raw JSON key.
                val label = DRAFT_TAG_LABELS[k] ?: k
                // Only milkYield gets a unit suffix; every other value is shown unchanged.
                val displayVal = if (k == "milkYield") "$v л" else v
                out += label to displayVal
            }
        }
    } catch (_: Exception) {}
    return out
}

/**
 * Maps tag JSON keys to the Russian labels shown in the tags dialog. Adding a key here changes
 * only its label, not whether it is shown.
 */
private val DRAFT_TAG_LABELS = mapOf(
    "farmName" to "Хозяйство", "farmInn" to "ИНН", "farmLocation" to "Место",
    "herdSize" to "Стадо", "sampleType" to "Тип пробы", "sampleNumber" to "№ пробы",
    "cowId" to "ID коровы", "milkingTime" to "Дойка", "lactationStage" to "Лактация",
    "sampleTemp" to "Т пробы", "acidity" to "Кислотность", "preservative" to "Консервант",
    "samplePrep" to "Пробоподготовка", "healthNotes" to "Здоровье", "feedType" to "Рацион",
    "feedChange" to "Смена корма", "milkYield" to "Надой", "comment" to "Комментарий"
)

@Preview(showBackground = true)
@Composable
private fun SessionTabSeniorFontPreview() {
    // Both previews use a default MainUiState with no onboarding state, so they show the feed for
    // that default state in light and dark themes without reporting any geometry.
    CleverTheme(darkTheme = false) {
        SessionTab(uiState = MainUiState())
    }
}

@Preview(showBackground = true)
@Composable
private fun SessionTabSeniorFontDarkPreview() {
    CleverTheme(darkTheme = true) {
        SessionTab(uiState = MainUiState())
    }
}
