/*
 * Supplies the app's Material 3 colours. CleverTheme builds a dark or a light scheme from the
 * brand colours declared here and passes it, with the content, to MaterialTheme. Only the light
 * scheme sets the on-primary and primary-container roles.
 */
package com.example.clever_2.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Colours of res/values/colors.xml (brand_blue, brand_blue_container, brand_blue_dark, brand_green)
val BrandBlue = Color(0xFF1967D2)
val BrandBlueContainer = Color(0xFFE3F2FD)
val BrandBlueDark = Color(0xFF0D47A1)
val HardwareConnectedGreen = Color(0xFF34A853)
val HardwareConnectingYellow = Color(0xFFFBBC04)
val HardwareConnectingText = Color(0xFF3C4043)

/** The app is always light (KleverApplication forces MODE_NIGHT_NO); previews may ask for dark. */
@Composable
fun CleverTheme(darkTheme: Boolean = false, content: @Composable () -> Unit) {
    val colors = if (darkTheme) {
        // Only primary and secondary are set here, so every other dark role keeps the Material 3
        // dark default.
        darkColorScheme(primary = BrandBlue, secondary = HardwareConnectedGreen)
    } else {
        lightColorScheme(
            primary = BrandBlue, onPrimary = Color.White, primaryContainer = BrandBlueContainer,
            onPrimaryContainer = BrandBlueDark, secondary = HardwareConnectedGreen
        )
    }
    MaterialTheme(colorScheme = colors, content = content)
}
