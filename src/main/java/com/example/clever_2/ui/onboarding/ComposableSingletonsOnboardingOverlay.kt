/*
 * Defines two shared composable lambdas that show fixed text inside a RowScope, such as a button's
 * content slot.
 */
package com.example.clever_2.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val skipButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Пропустить")
    }
internal val backButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Назад")
    }
