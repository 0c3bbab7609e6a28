/*
 * Shows a privacy policy as two Compose alert dialogs: a modal consent prompt and a scrollable
 * viewer for the full text. The consent prompt does not open the full text itself. It only calls
 * onShowFullPolicy, so the caller must keep the state that decides which dialog is visible.
 * Agreement or refusal reaches the caller only through onResult from the consent prompt. The
 * full-text dialog reports nothing but its closing. All titles and body text come from string
 * resources.
 */
package com.example.clever_2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * 一个包含隐私政策同意和全文展示功能的组合式对话框。
 * 该对话框分为两部分：
 * 1. `ConsentDialog`: 一个简洁的对话框，用于展示并获取用户同意。
 * 2. `FullPolicyDialog`: 一个可滚动的、包含完整隐私政策条款的对话框。
 */
object PrivacyPolicyDialog {

    /**
     * 隐私政策**同意**对话框。
     * 此对话框不可通过点击外部或返回键关闭，必须由用户做出选择。
     *
     * @param onResult 一个回调函数，其参数为用户是否同意（`true` 或 `false`）。
     * @param onShowFullPolicy 当用户点击“查看完整条款”时触发的回调，用于打开完整政策对话框。
     */
    @Composable
    fun ConsentDialog(
        onResult: (Boolean) -> Unit,
        onShowFullPolicy: () -> Unit
    ) {
        // onDismissRequest does nothing, and back press and outside taps are turned off, so the
        // dialog stays up until one of its two buttons calls onResult.
        AlertDialog(
            onDismissRequest = { /* 此对话框为模态，用户必须做出选择 */ },
            title = {
                Text(
                    text = stringResource(R.string.privacy_policy_title),
                    style = MaterialTheme.typography.headlineSmall
                )
            },
            text = {
                // 使用可滚动的容器展示同意提示和查看全文的按钮
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                ) {
                    // The message sits in a scrolling column, so on a short screen a long message
                    // can be scrolled to reach the read-more button below it.
                    Text(
                        text = stringResource(id = R.string.privacy_policy_message),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The 12.dp spacer separates the message from the link-style button.
                    Spacer(modifier = Modifier.height(12.dp))
                    // This button neither closes the consent dialog nor calls onResult. Whether
                    // the consent dialog stays underneath while the full text shows is left to the
                    // caller's handling of onShowFullPolicy.
                    TextButton(onClick = onShowFullPolicy) {
                        Text(stringResource(R.string.privacy_policy_read))
                    }
                }
            },
            confirmButton = {
                Button(onClick = { onResult(true) }) {
                    Text(stringResource(R.string.privacy_policy_agree))
                }
            },
            dismissButton = {
                TextButton(onClick = { onResult(false) }) {
                    Text(stringResource(R.string.privacy_policy_disagree))
                }
            },
            properties = DialogProperties(
                dismissOnBackPress = false,   // 禁止返回键关闭
                dismissOnClickOutside = false, // 禁止点击外部关闭
                usePlatformDefaultWidth = true
            )
        )
    }

    /**
     * 完整的隐私政策**显示**对话框。
     *
     * @param onDismiss 当用户关闭对话框时执行的回调。
     */
    @Composable
    fun FullPolicyDialog(onDismiss: () -> Unit) {
        // Back press and outside taps keep their default dismissal here and route to onDismiss,
        // the same callback as the close button, so onDismiss can fire from any of these paths.
        AlertDialog(
            onDismissRequest = onDismiss,
            title = {
                Text(stringResource(R.string.privacy_policy_title), style = MaterialTheme.typography.headlineSmall)
            },
            text = {
                // 内容可滚动
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                ) {
                    // Inside the verticalScroll column, long policy text scrolls within the dialog
                    // body instead of stretching the dialog.
                    Text(stringResource(R.string.privacy_policy_full_text), style = MaterialTheme.typography.bodyMedium)
                }
            },
            confirmButton = {
                Button(onClick = onDismiss) {
                    // This button only closes the policy. Acceptance comes from ConsentDialog's
                    // onResult(true).
                    Text("Закрыть")
                }
            },
            properties = DialogProperties(
                usePlatformDefaultWidth = true
            )
        )
    }
}
