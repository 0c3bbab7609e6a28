/*
 * Holds one prebuilt composable lambda for each fixed piece of session-tab UI: Russian button
 * labels, dialog titles and bodies, icons, a list-end spacer and two SessionTab previews. Each
 * field is built once, when the object is first accessed, by wrapping a block in
 * composableLambdaInstance and casting it to a function of a Composer plus an Int of changed
 * flags. Fields meant for RowScope or LazyItemScope slots take that receiver first and ignore it.
 * The blocks read nothing beyond MaterialTheme colors, the BrandBlue constant and fixed values, so
 * callers can pass the same instance on every recomposition.
 */
package com.example.clever_2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.clever_2.ui.theme.BrandBlue

// Shared, capture-free composable lambdas used by SessionTab.
internal object ComposableSingletonsSessionTab {

    /**
     * The "Save" label. The three-argument shape lets it go straight into a slot that supplies a
     * RowScope receiver, such as a button's content, and it ignores that receiver.
     */
    @Suppress("UNCHECKED_CAST")
    internal val sampleNumberSaveLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1603809241,
        tracked = false,
        block = @Composable { _: RowScope -> Text("Сохранить") },
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * The "Cancel" label, typed like the Save label so both can fill the two button slots of the
     * same sample-number dialog.
     */
    @Suppress("UNCHECKED_CAST")
    internal val sampleNumberCancelLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -17049672,
        tracked = false,
        block = @Composable { _: RowScope -> Text("Отмена") },
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * The "Sample number" title. It takes no receiver, so it fits slots typed as a plain
     * composable, such as a dialog title.
     */
    @Suppress("UNCHECKED_CAST")
    internal val sampleNumberTitle: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -722942573,
        tracked = false,
        block = @Composable { Text("Номер пробы") },
    ) as (Composer, Int) -> Unit

    /**
     * The short "No. of sample" label for the input field. It keeps the field caption separate
     * from the longer dialog title above.
     */
    @Suppress("UNCHECKED_CAST")
    internal val sampleNumberFieldLabel: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -295359518,
        tracked = false,
        block = @Composable { Text("№ пробы") },
    ) as (Composer, Int) -> Unit

    /**
     * The "Clear" label is tinted with the theme's error color to mark the action as destructive.
     * The confirm label further down uses the same color.
     */
    @Suppress("UNCHECKED_CAST")
    internal val clearTagsLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1160776174,
        tracked = false,
        block = @Composable { _: RowScope -> Text("Очистить", color = MaterialTheme.colorScheme.error) },
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * The "Edit" label, in the default text color, unlike the error-tinted Clear beside it.
     */
    @Suppress("UNCHECKED_CAST")
    internal val editTagsLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1422238086,
        tracked = false,
        block = @Composable { _: RowScope -> Text("Изменить") },
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * The "Close" label, a plain RowScope label like Edit.
     */
    @Suppress("UNCHECKED_CAST")
    internal val closeTagsLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -2070370129,
        tracked = false,
        block = @Composable { _: RowScope -> Text("Закрыть") },
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * The "Clear all tags?" confirmation title. The clearTagsText field below supplies its body.
     */
    @Suppress("UNCHECKED_CAST")
    internal val clearTagsTitle: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1994143131,
        tracked = false,
        block = @Composable { Text("Очистить все теги?") },
    ) as (Composer, Int) -> Unit

    /**
     * The "Delete all attached tags for this measurement?" body text. It is set in the default
     * style, with no color or weight.
     */
    @Suppress("UNCHECKED_CAST")
    internal val clearTagsText: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -317119804,
        tracked = false,
        block = @Composable { Text("Удалить все прикрепленные теги для этого замера?") },
    ) as (Composer, Int) -> Unit

    /**
     * The "Measurement tags" title. The leading tag emoji is part of the string itself, so it
     * changes together with the wording.
     */
    @Suppress("UNCHECKED_CAST")
    internal val tagsTitle: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1828615222,
        tracked = false,
        block = @Composable { Text("🏷️ Теги замера") },
    ) as (Composer, Int) -> Unit

    /**
     * The "YES, CLEAR" confirm label is set in bold and the error color so it stands apart from
     * the plain cancel label.
     */
    @Suppress("UNCHECKED_CAST")
    internal val clearTagsConfirmLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 372317260,
        tracked = false,
        block = @Composable { _: RowScope -> Text("ДА, ОЧИСТИТЬ", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold) },
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * The "CANCEL" label for the clear-tags dialog. It has the same text as deleteCancelLabel, but
     * the two are separate instances, so rewording one leaves the other as it is.
     */
    @Suppress("UNCHECKED_CAST")
    internal val clearTagsCancelLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -568603382,
        tracked = false,
        block = @Composable { _: RowScope -> Text("ОТМЕНА") },
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * The "Delete measurement from the feed?" title. Its buttons are the two labels that follow.
     */
    @Suppress("UNCHECKED_CAST")
    internal val deleteMeasurementTitle: (Composer, Int) -> Unit = composableLambdaInstance(
        key = 1898379851,
        tracked = false,
        block = @Composable { Text("Удалить замер из ленты?") },
    ) as (Composer, Int) -> Unit

    /**
     * The "YES, DELETE" label is bold and in the error color, the same style as the clear-tags
     * confirm label.
     */
    @Suppress("UNCHECKED_CAST")
    internal val deleteConfirmLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1320210190,
        tracked = false,
        block = @Composable { _: RowScope -> Text("ДА, УДАЛИТЬ", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold) },
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * The "CANCEL" label for the delete dialog, kept apart from clearTagsCancelLabel.
     */
    @Suppress("UNCHECKED_CAST")
    internal val deleteCancelLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1656624944,
        tracked = false,
        block = @Composable { _: RowScope -> Text("ОТМЕНА") },
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * "TAGS" at 14sp in bold. maxLines = 1 keeps it on one line even when the button is narrow.
     */
    @Suppress("UNCHECKED_CAST")
    internal val tagsButtonLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 394102482,
        tracked = false,
        block = @Composable { _: RowScope -> Text("ТЕГИ", fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1) },
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * "TO NOTEBOOK" uses the same 14sp, bold, single-line style as the tags label, so the two
     * buttons match.
     */
    @Suppress("UNCHECKED_CAST")
    internal val notebookButtonLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1233027539,
        tracked = false,
        block = @Composable { _: RowScope -> Text("В БЛОКНОТ", fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1) },
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * "Compute average" at 13sp in bold. It sets no maxLines, so it can wrap onto more than one
     * line.
     */
    @Suppress("UNCHECKED_CAST")
    internal val averageButtonLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 441381509,
        tracked = false,
        block = @Composable { _: RowScope -> Text("📊 Вычислить среднее", fontSize = 13.sp, fontWeight = FontWeight.Bold) },
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * "Reset" uses onSurfaceVariant, which makes it look muted next to the primary actions.
     */
    @Suppress("UNCHECKED_CAST")
    internal val resetSelectionLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -921877477,
        tracked = false,
        block = @Composable { _: RowScope -> Text("Сбросить", color = MaterialTheme.colorScheme.onSurfaceVariant) },
    ) as (RowScope, Composer, Int) -> Unit

    // Red background with a delete icon shown behind a swiped item.
    @Suppress("UNCHECKED_CAST")
    internal val swipeDeleteBackground: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -2068772280,
        tracked = false,
        block = @Composable { _: RowScope ->
            Box(
                modifier = Modifier.fillMaxSize().padding(vertical = 4.dp).background(MaterialTheme.colorScheme.error, RoundedCornerShape(12.dp)).padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterEnd,
                content = {
                    Icon(
                        Icons.Default.Delete,
                        contentDescription = "Удалить",
                        tint = MaterialTheme.colorScheme.onError,
                    )
                },
            )
        },
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * This share icon takes the theme's primary color. Its twin further down uses BrandBlue, so a
     * theme change recolors only this one.
     */
    @Suppress("UNCHECKED_CAST")
    internal val shareIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1935976317,
        tracked = false,
        block = @Composable {
            // The contentDescription "Share" is what screen readers announce for this icon-only
            // control.
            Icon(
                Icons.Default.Share,
                contentDescription = "Поделиться",
                tint = MaterialTheme.colorScheme.primary,
            )
        },
    ) as (Composer, Int) -> Unit

    /**
     * The Edit icon is capped at 16dp tall and has no contentDescription. The " №" text after it
     * therefore carries the meaning for accessibility.
     */
    @Suppress("UNCHECKED_CAST")
    internal val sampleNumberButtonContent: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1327008815,
        tracked = false,
        block = @Composable { _: RowScope ->
            Icon(
                Icons.Default.Edit,
                contentDescription = null,
                modifier = Modifier.height(16.dp),
            )
            Spacer(modifier = Modifier.height(0.dp))
            // The leading space in " №" puts a gap between the icon and the sign.
            Text(" №", fontSize = 12.sp)
        },
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * "Tags" at 12sp with the emoji, the same size as the sample-number button text, so the two
     * small buttons look alike.
     */
    @Suppress("UNCHECKED_CAST")
    internal val tagsButtonContent: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1047093690,
        tracked = false,
        block = @Composable { _: RowScope -> Text("🏷️ Теги", fontSize = 12.sp) },
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * A trailing list item of 80dp of empty space that lets the last real item scroll further up.
     * The LazyItemScope receiver is unused.
     */
    @Suppress("UNCHECKED_CAST")
    internal val bottomSpacerItem: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -561768778,
        tracked = false,
        block = @Composable { _: LazyItemScope -> Spacer(modifier = Modifier.height(80.dp)) },
    ) as (LazyItemScope, Composer, Int) -> Unit

    /**
     * "Ungroup" at 11sp, the smallest text size in this object.
     */
    @Suppress("UNCHECKED_CAST")
    internal val ungroupLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 523817979,
        tracked = false,
        block = @Composable { _: RowScope -> Text("Разгруппировать", fontSize = 11.sp) },
    ) as (RowScope, Composer, Int) -> Unit

    @Suppress("UNCHECKED_CAST")
    internal val brandBlueShareIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -247464794,
        tracked = false,
        block = @Composable {
            // The tint is the fixed BrandBlue value, so this icon keeps the same color in light
            // and dark themes.
            Icon(
                Icons.Default.Share,
                contentDescription = "Поделиться",
                tint = BrandBlue,
            )
        },
    ) as (Composer, Int) -> Unit

    @Suppress("UNCHECKED_CAST")
    internal val deleteIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -614272035,
        tracked = false,
        block = @Composable {
            // This icon is tinted with a hard-coded Color.Red, not the scheme's error color used
            // by swipeDeleteBackground, so it does not follow theme changes.
            Icon(
                Icons.Default.Delete,
                contentDescription = "Удалить",
                tint = Color.Red,
            )
        },
    ) as (Composer, Int) -> Unit

    @Suppress("UNCHECKED_CAST")
    internal val sessionTabPreview: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1321612711,
        tracked = false,
        block = @Composable {
            // The preview sets only isConnected = true, and every other MainUiState constructor
            // parameter takes its default.
            SessionTab(uiState = MainUiState(
                isConnected = true,
            ))
        },
    ) as (Composer, Int) -> Unit

    @Suppress("UNCHECKED_CAST")
    internal val sessionTabDarkPreview: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1722878609,
        tracked = false,
        block = @Composable {
            // Builds the same SessionTab with the same state as the preview above. The block sets
            // no theme of its own, so any dark look has to come from wherever this lambda is
            // invoked.
            SessionTab(uiState = MainUiState(
                isConnected = true,
            ))
        },
    ) as (Composer, Int) -> Unit
}
