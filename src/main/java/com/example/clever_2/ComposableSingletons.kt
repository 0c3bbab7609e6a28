/*
 * Holds reusable Compose content lambdas for the service screen, covering button labels, dialog
 * titles and bodies, icons and an empty slot. Each one is a val created once, when its enclosing
 * object is first accessed. Callers therefore pass the same lambda instance on every recomposition
 * instead of allocating a new one. The receiver type of each lambda matches the slot it fills:
 * RowScope lambdas go into button content, ColumnScope into column content, and receiverless ones
 * into title, text or icon parameters. Nothing here holds state or depends on call order.
 */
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
 * Nested objects group the lambdas by the screen they serve; only the service activity group is
 * declared here.
 */
internal object ComposableSingletons {

    // --- SERVICE ACTIVITY ---
    internal object ServiceActivityKt {
        /**
         * The RowScope receiver lets this be passed directly as the content of a Material 3
         * button, whose content slot has that receiver type.
         */
        internal val goToConnectionLabel: @Composable RowScope.() -> Unit = {
            Text("Перейти к подключению")
        }

        internal val notConnectedCloseLabel: @Composable RowScope.() -> Unit = {
            Text("Закрыть")
        }

        /**
         * Title and body of the dialog shown when the analyzer is not connected. The body string
         * embeds newline characters, so Text renders its numbered steps on separate lines.
         */
        internal val notConnectedTitle: @Composable () -> Unit = {
            Text("Анализатор не подключен")
        }

        internal val notConnectedText: @Composable () -> Unit = {
            Text("Для выполнения сервисных операций сначала необходимо установить связь с прибором.\n\nПорядок действий:\n1. Подключите USB OTG кабель или включите Bluetooth.\n2. Включите анализатор в сервисном режиме (на экране номер прибора).\n3. На главном экране приложения нажмите «Подключить прибор», чтобы статус сменился на «Подключено».\n4. Вернитесь в Сервис и повторите попытку.")
        }

        /**
         * Start label, cancel label, title and instructions of the full memory snapshot dialog.
         * The cancel label is its own val even though its text matches the history and import
         * cancel labels.
         */
        internal val startSnapshotLabel: @Composable RowScope.() -> Unit = {
            Text("Начать считывание")
        }

        internal val snapshotCancelLabel: @Composable RowScope.() -> Unit = {
            Text("Отмена")
        }

        internal val snapshotTitle: @Composable () -> Unit = {
            Text("Сделать полный снимок памяти")
        }

        internal val snapshotText: @Composable () -> Unit = {
            Text("Инструкция по снятию снимка памяти:\n\n1. Подключение: Анализатор подключен и готов к передаче.\n2. Сервисный режим: Убедитесь, что прибор включен и на его экране отображается номер прибора (например, 6175 или 6191).\n3. Процесс: Приложение выполнит считывание полного снимка памяти прибора.\n4. Экспорт: По завершении формируется файл снимка памяти и откроется окно «Поделиться».")
        }

        /**
         * Labels, title and instructions of the dialog that downloads the stored measurement
         * archive. The body follows the same newline-separated step format as the snapshot
         * instructions.
         */
        internal val startHistoryLabel: @Composable RowScope.() -> Unit = {
            Text("Начать скачивание")
        }

        internal val historyCancelLabel: @Composable RowScope.() -> Unit = {
            Text("Отмена")
        }

        internal val historyTitle: @Composable () -> Unit = {
            Text("Считать архив измерений")
        }

        internal val historyText: @Composable () -> Unit = {
            Text("Инструкция по заполнению Блокнота из прибора:\n\n1. Скачивание: Приложение затребует только блок сохраненных измерений (около 5.4 КБ) с прибора.\n2. Время: Загрузка займет около 10–15 секунд.\n3. Импорт: После скачивания вы сможете отфильтровать замеры на воде и сохранить всё в Блокнот.")
        }

        internal val importLabel: @Composable RowScope.() -> Unit = {
            Text("Импортировать")
        }

        internal val importCancelLabel: @Composable RowScope.() -> Unit = {
            Text("Отмена")
        }

        internal val importTitle: @Composable () -> Unit = {
            Text("Импорт измерений")
        }

        /**
         * Renders nothing. It fits where a composable parameter is required but no content should
         * appear.
         */
        internal val emptySlot: @Composable () -> Unit = {
        }

        internal val sendCloseLabel: @Composable RowScope.() -> Unit = {
            Text("Закрыть")
        }

        internal val sendTitle: @Composable () -> Unit = {
            Text("Отправить снимок памяти")
        }

        /**
         * The confirm label is drawn bold and in the theme's error colour to mark the deletion as
         * destructive, while the cancel label keeps the default style.
         */
        internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
            Text("ДА, УДАЛИТЬ",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold)
        }

        internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
            Text("ОТМЕНА")
        }

        internal val deleteTitle: @Composable () -> Unit = {
            Text("Удалить снимок?")
        }

        internal val screenTitle: @Composable () -> Unit = {
            Text("Сервис и диагностика")
        }

        /**
         * The second argument is the content description read by accessibility services. The
         * AutoMirrored icon flips the arrow in right-to-left layouts.
         */
        internal val backIcon: @Composable () -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                "Назад"
            )
        }

        /**
         * The ColumnScope receiver fits a Column body. The 24.dp padding and onSurfaceVariant
         * colour set this text apart as a placeholder for an empty snapshot list.
         */
        internal val noSnapshotsText: @Composable ColumnScope.() -> Unit = {
            Text(
                "Нет сохранённых снимков памяти",
                modifier = Modifier.padding(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        /**
         * The 12.sp font keeps this button compact next to the send button, which uses the same
         * size.
         */
        internal val importButtonContent: @Composable RowScope.() -> Unit = {
            Text("Импорт",
                    fontSize = 12.sp)
        }

        /**
         * The icon height is limited to 16.dp and followed by a 4.dp spacer, so the icon and label
         * sit in one row with a small gap.
         */
        internal val sendButtonContent: @Composable RowScope.() -> Unit = {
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
         * Tinted with the error colour, matching the delete confirmation label.
         */
        internal val deleteIcon: @Composable () -> Unit = {
            Icon(
                Icons.Default.Delete,
                "Удалить",
                tint = MaterialTheme.colorScheme.error
            )
        }

        /**
         * Wraps ServiceScreen with no arguments, so the whole screen can be passed wherever a
         * no-argument composable is expected.
         */
        internal val serviceScreen: @Composable () -> Unit = {
            ServiceScreen()
        }
    }
}
