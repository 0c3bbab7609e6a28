package com.example.clever_2

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each entry is a composable lambda that captures no state and is created once. Every caller gets
 * the same instance, so the slot parameter compares equal across recompositions.
 */
internal object ComposableSingletons {

    // --- SERVICE ACTIVITY ---
    internal object ServiceActivityKt {
        internal val `lambda$1152492574`: @Composable RowScope.() -> Unit = {
            Text("Перейти к подключению")
        }

        internal val `lambda$2074019631`: @Composable RowScope.() -> Unit = {
            Text("Закрыть")
        }

        internal val `lambda$_489942134`: @Composable () -> Unit = {
            Text("Анализатор не подключен")
        }

        /**
         * The quoted button and status labels refer to text shown on the main screen. Keep them in
         * step if those labels change, or the steps stop matching what the user sees.
         */
        internal val `lambda$_1527058711`: @Composable () -> Unit = {
            Text("Для выполнения сервисных операций сначала необходимо установить связь с прибором.\n\nПорядок действий:\n1. Подключите USB OTG кабель или включите Bluetooth.\n2. Включите анализатор в сервисном режиме (на экране номер прибора).\n3. На главном экране приложения нажмите «Подключить прибор», чтобы статус сменился на «Подключено».\n4. Вернитесь в Сервис и повторите попытку.")
        }

        internal val `lambda$_1562604843`: @Composable RowScope.() -> Unit = {
            Text("Начать считывание")
        }

        internal val `lambda$_738366042`: @Composable RowScope.() -> Unit = {
            Text("Отмена")
        }

        internal val `lambda$605605697`: @Composable () -> Unit = {
            Text("Сделать полный снимок памяти")
        }

        /**
         * The device numbers are examples of what the display shows. The text does not enforce
         * them.
         */
        internal val `lambda$368987872`: @Composable () -> Unit = {
            Text("Инструкция по снятию снимка памяти:\n\n1. Подключение: Анализатор подключен и готов к передаче.\n2. Сервисный режим: Убедитесь, что прибор включен и на его экране отображается номер прибора (например, 6175 или 6191).\n3. Процесс: Приложение выполнит считывание полного снимка памяти прибора.\n4. Экспорт: По завершении формируется файл снимка памяти и откроется окно «Поделиться».")
        }

        internal val `lambda$_860670250`: @Composable RowScope.() -> Unit = {
            Text("Начать скачивание")
        }

        internal val `lambda$_36431449`: @Composable RowScope.() -> Unit = {
            Text("Отмена")
        }

        internal val `lambda$1307540290`: @Composable () -> Unit = {
            Text("Считать архив измерений")
        }

        /**
         * The size and duration are fixed wording, not computed from the transfer. Update them if
         * the requested block changes.
         */
        internal val `lambda$1070922465`: @Composable () -> Unit = {
            Text("Инструкция по заполнению Блокнота из прибора:\n\n1. Скачивание: Приложение затребует только блок сохраненных измерений (около 5.4 КБ) с прибора.\n2. Время: Загрузка займет около 10–15 секунд.\n3. Импорт: После скачивания вы сможете отфильтровать замеры на воде и сохранить всё в Блокнот.")
        }

        internal val `lambda$548940301`: @Composable RowScope.() -> Unit = {
            Text("Импортировать")
        }

        internal val `lambda$485306140`: @Composable RowScope.() -> Unit = {
            Text("Отмена")
        }

        internal val `lambda$_1535659999`: @Composable () -> Unit = {
            Text("Импорт измерений")
        }

        /**
         * This lambda emits no UI. A slot given it stays empty.
         */
        internal val `lambda$_12228332`: @Composable () -> Unit = {
        }

        internal val `lambda$1516326483`: @Composable RowScope.() -> Unit = {
            Text("Закрыть")
        }

        internal val `lambda$693084696`: @Composable () -> Unit = {
            Text("Отправить снимок памяти")
        }

        /**
         * This is the confirm label of a destructive action. The error colour and bold weight set
         * it apart from the plain cancel label beside it.
         */
        internal val `lambda$1865604562`: @Composable RowScope.() -> Unit = {
            Text("ДА, УДАЛИТЬ",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold)
        }

        internal val `lambda$_2076706220`: @Composable RowScope.() -> Unit = {
            Text("ОТМЕНА")
        }

        internal val `lambda$1395019289`: @Composable () -> Unit = {
            Text("Удалить снимок?")
        }

        internal val `lambda$677020987`: @Composable () -> Unit = {
            Text("Сервис и диагностика")
        }

        /**
         * Accessibility services read the content description aloud.
         */
        internal val `lambda$_485265412`: @Composable () -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                "Назад"
            )
        }

        /**
         * This is the empty-list text. The padding keeps it clear of the column edges.
         */
        internal val `lambda$_1881419737`: @Composable ColumnScope.() -> Unit = {
            Text(
                "Нет сохранённых снимков памяти",
                modifier = Modifier.padding(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        internal val `lambda$_2069815043`: @Composable RowScope.() -> Unit = {
            Text("Импорт",
                    fontSize = 12.sp)
        }

        /**
         * The 16 dp icon height keeps the icon in proportion to the 12 sp label. The 4 dp spacer
         * separates them inside a compact button.
         */
        internal val `lambda$654450303`: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Default.Share,
                "Отправить",
                Modifier.height(16.dp)
            )
            Spacer(Modifier.width(4.dp))
            Text("Отправить",
                fontSize = 12.sp)
        }

        /**
         * The error tint marks deletion as destructive.
         */
        internal val `lambda$_892908182`: @Composable () -> Unit = {
            Icon(
                Icons.Default.Delete,
                "Удалить",
                tint = MaterialTheme.colorScheme.error
            )
        }

        /**
         * This is the whole service screen as a single entry, not a label or icon.
         */
        internal val `lambda$1024060235`: @Composable () -> Unit = {
            ServiceScreen()
        }
    }
}
