/*
 * Shows the category screen in the app theme; closing it finishes the activity, and picking a
 * category opens MetricsActivity with the choice passed as the "category" extra.
 */
package com.example.clever_2

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.clever_2.ui.theme.CleverTheme

// наследуем(ComponentActivity) головной экран обертку
class CategoryActivity : ComponentActivity() {
    // когда открыли...
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the screen is laid out edge to edge, behind the system bars.
        enableEdgeToEdge()
        // рисуем наш экран
        setContent {
            CleverTheme {
                // Both callbacks run on the activity, so finish() and startActivity act on this
                // screen.
                CategoryScreen(
                    onBackClick = { finish() }, // кнопка закрыть окно
                    onCategoryClick = { category -> // Если выбрали категорию
                        val intent = Intent(this, MetricsActivity::class.java)
                        intent.putExtra("category", category) // Передаем выбранную категорию
                        startActivity(intent) // Переход
                    }
                )
            }
        }
    }
}
