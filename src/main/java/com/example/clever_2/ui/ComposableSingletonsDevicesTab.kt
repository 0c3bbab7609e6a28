/*
 * Supplies fixed composable pieces for a devices screen: dialog labels and a title, a text-field
 * label and placeholder, a manual-add label, a swipe-to-delete background, two icons, and three
 * previews of KleverConnectButton. Each value is built once, when the object initializes, with
 * composableLambdaInstance and cast to a plain function type taking a Composer and an Int, so the
 * same instance can be passed to content slots on every recomposition. The Function3 values also
 * take a RowScope, which they ignore.
 */
package com.example.clever_2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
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

// Shared composable lambdas used by the devices tab and its previews.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsDevicesTab {
    /**
     * Red bold "Delete" text. The RowScope parameter is ignored, so no row weight or alignment is
     * applied.
     */
    internal val deleteConfirmLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1025102376, false
    ) @Composable { _: RowScope ->
        Text("Удалить", color = Color.Red, fontWeight = FontWeight.Bold)
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Plain "Cancel" text with no color or weight of its own, so it takes the surrounding default
     * style.
     */
    internal val deleteCancelLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -578356506, false
    ) @Composable { _: RowScope ->
        Text("Отмена")
    } as Function3<RowScope, Composer, Int, Unit>

    internal val forgetDeviceTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        801317953, false
    ) @Composable {
        // Title text asking whether to forget the device.
        Text("Забыть прибор?")
    } as Function2<Composer, Int, Unit>

    internal val serialNumberLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -335388393, false
    ) @Composable {
        // Field label naming the value as the serial number used as the ID for Arshin.
        Text("Заводской номер (ID для Аршин)")
    } as Function2<Composer, Int, Unit>

    internal val serialNumberPlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1026292362, false
    ) @Composable {
        // Placeholder hint "For example: 5591". It is hint text only, not a default value.
        Text("Например: 5591")
    } as Function2<Composer, Int, Unit>

    /**
     * Bold "+ MANUALLY" text whose explicit 11 sp size overrides the default text size.
     */
    internal val manualAddLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -987694459, false
    ) @Composable { _: RowScope ->
        Text("+ ВРУЧНУЮ", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Modifier order matters here. Vertical padding comes before the background, so the red
     * rounded shape is inset 4 dp top and bottom. Horizontal padding comes after it, so the red
     * spans the full width and only the icon is moved 16 dp in from the end.
     */
    internal val swipeDeleteBackground: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        460555794, false
    ) @Composable { _: RowScope ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(vertical = 4.dp)
                .background(Color.Red, RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp), contentAlignment = Alignment.CenterEnd
        ) {
            // White delete icon on the red background. The "Delete" description is its
            // accessibility label.
            Icon(Icons.Default.Delete, "Удалить", tint = Color.White)
        }
    } as Function3<RowScope, Composer, Int, Unit>

    internal val forgetDeviceIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1241065998, false
    ) @Composable {
        // Delete icon at 60% alpha of onSurfaceVariant, with the description "Forget device".
        Icon(
            Icons.Default.Delete,
            "Забыть прибор",
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
        )
    } as Function2<Composer, Int, Unit>

    internal val refreshVerificationIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1674683355, false
    ) @Composable {
        // Refresh icon in the primary color, described as updating the verification in FGIS
        // Arshin.
        Icon(
            Icons.Default.Refresh,
            "Обновить поверку в ФГИС Аршин",
            tint = MaterialTheme.colorScheme.primary
        )
    } as Function2<Composer, Int, Unit>

    internal val connectButtonIdlePreview: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -295053816, false
    ) @Composable {
        // Idle state: not connecting, with button text "Start". The empty click lambda makes taps
        // do nothing.
        val state = MainUiState(isConnecting = false, connectButtonText = "Начать")
        KleverConnectButton(state, {})
    } as Function2<Composer, Int, Unit>

    internal val connectButtonConnectingPreview: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -709204475, false
    ) @Composable {
        // Sets isConnecting to true with "Connecting..." text, showing the button during
        // connection.
        val state = MainUiState(isConnecting = true, connectButtonText = "Соединение...")
        KleverConnectButton(state, {})
    } as Function2<Composer, Int, Unit>

    internal val connectButtonConnectedPreview: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1561317682, false
    ) @Composable {
        // isConnecting is false, as in the idle preview, so only the text "Disconnect all (1)"
        // differs. The count is part of the literal string.
        val state = MainUiState(isConnecting = false, connectButtonText = "Отключить всё (1)")
        KleverConnectButton(state, {})
    } as Function2<Composer, Int, Unit>
}
