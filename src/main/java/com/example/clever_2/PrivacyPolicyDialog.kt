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
        // The dialog can only close through the two buttons. Back press and outside taps are
        // disabled in the properties, and onDismissRequest does nothing. So onResult is the only
        // exit, and the caller must remove this composable from composition once it fires, because
        // the dialog keeps no visibility state of its own.
        AlertDialog(
            onDismissRequest = { /* 此对话框为模态，用户必须做出选择 */ },
            title = {
                Text(
                    text = "隐私政策",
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
                    // Only this message comes from a string resource. The title and button labels
                    // are literals, so changing the locale or resources affects only this
                    // paragraph.
                    Text(
                        text = stringResource(id = R.string.privacy_policy_message),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // Tapping here only calls onShowFullPolicy and does not close this dialog or
                    // report a result. Whether the consent dialog stays composed under the full
                    // policy is up to the caller.
                    TextButton(onClick = onShowFullPolicy) {
                        Text("查看完整条款")
                    }
                }
            },
            confirmButton = {
                Button(onClick = { onResult(true) }) {
                    // This is the only path that reports true. The caller receives no other record
                    // of consent from this dialog.
                    Text("同意并继续")
                }
            },
            dismissButton = {
                TextButton(onClick = { onResult(false) }) {
                    // Refusal reports false through the same callback. Both buttons share
                    // onResult, so the caller must branch on the argument.
                    Text("拒绝")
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
        // Unlike the consent dialog, this one keeps the default DialogProperties, so back press
        // and outside taps stay enabled. Both route to onDismiss, the same callback as the confirm
        // button, so the caller cannot tell a dismissal from a button press.
        AlertDialog(
            onDismissRequest = onDismiss,
            title = {
                Text("星河乐园隐私政策", style = MaterialTheme.typography.headlineSmall)
            },
            text = {
                // 内容可滚动
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                ) {
                    // 使用Spacer为每段文字增加垂直间距，提高可读性
                    val spacer = @Composable { Spacer(modifier = Modifier.height(8.dp)) }

                    // The order of the Text calls is the display order, and the section numbers
                    // are literal text. Inserting or removing an entry means renumbering the
                    // neighbouring strings by hand. Vertical gaps appear only where spacer() is
                    // called; each call emits a separate 8dp Spacer, and consecutive Text calls
                    // without one sit flush. The Column scrolls inside the dialog's bounded text
                    // slot. Its scroll state is remembered only while the dialog is composed, so
                    // reopening it starts at the top.
                    Text("一、隐私政策摘要", style = MaterialTheme.typography.titleMedium)
                    spacer()
                    Text("星河乐园（以下简称\"星河\"或\"我们\"）非常重视用户的个人信息保护。本政策遵循《中华人民共和国网络安全法》《个人信息保护法》等法律法规，以及《儿童个人信息网络保护规定》的要求。由于本应用定位为儿童营地类教育类应用，我们的底层逻辑是：", style = MaterialTheme.typography.bodyMedium)
                    Text("无特殊必要不收集", style = MaterialTheme.typography.titleMedium)
                    Text("有必要收集须监护人撤回同意", style = MaterialTheme.typography.titleMedium)
                    Text("用户可一键注销个人信息并撤回同意", style = MaterialTheme.typography.titleMedium)

                    // Heading-level lines here use bodyMedium while the numbered sub-items below
                    // use titleMedium. The style argument alone sets the visual hierarchy, not the
                    // numbering.
                    Text("二、若本应用附有还有内置广告(仅限免费版)，以下注明", style = MaterialTheme.typography.bodyMedium)
                    Text("1.App会收集哪些个人信息？", style = MaterialTheme.typography.titleMedium)
                    Text("1)设备信息（自动收集）：设备型号、系统版本、设备硬件信息", style = MaterialTheme.typography.bodyMedium)
                    Text("2)应用事件上报信息：广告展示、广告点击、广告加载、异常信息上报、页面事件（页面进入/离开等）", style = MaterialTheme.typography.bodyMedium)
                    spacer()
                    Text("2.为什么要收集这些信息？", style = MaterialTheme.typography.titleMedium)
                    Text("仅：1）用于广告投放及效果衡量，优化广告策略或通过评估广告效果来提升广告投放效果，2）用于应用内数据效果分析，监控和改进APP的性能和功能设计，3）用于兼容App与您所用设备，对您的设备和系统进行初步判断和诊断。", style = MaterialTheme.typography.bodyMedium)

                    Text("三、法律主体及管辖", style = MaterialTheme.typography.titleMedium)
                    Text("1.管辖法律：中国大陆地区法律（港澳台除外）", style = MaterialTheme.typography.bodyMedium)
                    Text("2.争议管辖：深圳市福田区人民法院", style = MaterialTheme.typography.bodyMedium)
                    spacer()

                    Text("四、信息收集最小化原则", style = MaterialTheme.typography.titleMedium)
                    Text("你理解并知晓，为提供服务所必需，我们会收集你提供的、以及你授权我们收集的必要信息。除非法律法规特别规定或经你授权，我们不会收集对于提供服务非必要的个人信息。", style = MaterialTheme.typography.bodyMedium)
                    spacer()
                    Text("1.登录星河乐园APP时是否强制获取个人信息，具体根据产品的需求和场景决定", style = MaterialTheme.typography.titleMedium)
                    spacer()
                    Text("2.个人信息对外披露：按照法律法规、或政府机构的要求，向公安机关、国家安全机关或检察机关等国家机关提供。遵守法律规定及合理商业习惯，在披露信息时，我们会要求对方保密。", style = MaterialTheme.typography.titleMedium)
                    spacer()

                    Text("五、权限使用说明", style = MaterialTheme.typography.titleMedium)
                    spacer()

                    Text("1.蓝牙权限", style = MaterialTheme.typography.titleMedium)
                    Text("用于反向测试，您的数据仅在本应用中使用，不会共享给任何第三方，用于产品开发，数据不会卖掉，也不会乱用", style = MaterialTheme.typography.bodyMedium)
                    spacer()

                    Text("2.附近WiFi权限", style = MaterialTheme.typography.titleMedium)
                    Text("设备未连接C100设备使用，您的数据仅在本应用中使用，不会共享给任何第三方，用于产品开发，数据不会卖掉", style = MaterialTheme.typography.bodyMedium)
                    spacer()

                    Text("3.相机权限", style = MaterialTheme.typography.titleMedium)
                    Text("用于扫码查看咖啡内置信息使用，您的数据仅在本应用中使用，不会共享给任何第三方，用于产品开发，数据不会卖掉", style = MaterialTheme.typography.bodyMedium)
                    spacer()

                    Text("4.MANAGE_EXTERNAL_STORAGE（访问所有文件）", style = MaterialTheme.typography.titleMedium)
                    Text("用于保存截图功能使用，您的数据仅在本应用中使用，不会共享给任何第三方，用于产品开发，数据不会卖掉", style = MaterialTheme.typography.bodyMedium)
                    spacer()

                    // Items from this one down to the Google services entry have a heading but no
                    // body text, so each is followed directly by spacer().
                    Text("5.INTERNET（访问网络）", style = MaterialTheme.typography.titleMedium)
                    spacer()

                    Text("6.ACCESS_NETWORK_STATE（访问网络状态）", style = MaterialTheme.typography.titleMedium)
                    spacer()

                    Text("7.ACCESS_WIFI_STATE（访问Wi-Fi 状态）", style = MaterialTheme.typography.titleMedium)
                    spacer()

                    Text("8.ACCESS_BACKGROUND_LOCATION（后台位置）", style = MaterialTheme.typography.titleMedium)
                    spacer()

                    Text("9.UPDATE_DEVICE_STATS（使用统计）", style = MaterialTheme.typography.titleMedium)
                    spacer()

                    Text("10.FOREGROUND_SERVICE（前台服务）", style = MaterialTheme.typography.titleMedium)
                    spacer()

                    Text("11.WAKE_LOCK（保持运行）", style = MaterialTheme.typography.titleMedium)
                    spacer()

                    Text("12.ACCESS_LOCATION_EXTRA_COMMANDS（访问位置额外命令）", style = MaterialTheme.typography.titleMedium)
                    spacer()

                    Text("13.com.google.android.providers.gsf.permission.READ_GSERVICES（谷歌基础服务权限）", style = MaterialTheme.typography.titleMedium)
                    spacer()

                    Text("六、儿童隐私保护", style = MaterialTheme.typography.titleMedium)
                    spacer()

                    Text("1.监护人告知及同意机制：针对未成年人使用服务的场景，我们会告知监护人相关事项，取得监护人的同意及引导未成年人正确使用服务。", style = MaterialTheme.typography.titleMedium)
                    spacer()

                    Text("2.撤回、更正、删除个人信息机制：我们提供相应渠道，让未成年人及其父母或其他监护人可随时查询、更正、删除其个人信息。", style = MaterialTheme.typography.titleMedium)
                    spacer()

                    Text("七、其他内容说明", style = MaterialTheme.typography.titleMedium)

                    spacer()

                    Text("1.个人信息管理", style = MaterialTheme.typography.titleMedium)
                    Text("（一）如何访问和修改个人信息", style = MaterialTheme.typography.titleMedium)
                    Text("你可以通过登录APP，在您的账户信息页中执行此类操作。", style = MaterialTheme.typography.bodyMedium)
                    spacer()
                    Text("（二）手机号授权注销会注销那些信息", style = MaterialTheme.typography.titleMedium)
                    Text("结果：删除APP数据，若该手机号注册有云帆账号，云帆账号中的相关个人信息也将被一并删除。", style = MaterialTheme.typography.bodyMedium)
                    spacer()
                    Text("（三）如何注销自己的云帆账号", style = MaterialTheme.typography.titleMedium)
                    Text("1.登录云帆APP，在我-设置-安全页面点击“注销账号”按钮，再点击“立即注销”按钮。", style = MaterialTheme.typography.bodyMedium)
                    Text("2.请注意，一旦你注销账户，将无法使用与账户相关联的服务，将同步删除你的个人信息或进行匿名化处理，但法律法规另有规定的除外。", style = MaterialTheme.typography.bodyMedium)
                    spacer()
                    Text("（四）自动删除周期", style = MaterialTheme.typography.titleMedium)
                    Text("7天", style = MaterialTheme.typography.bodyMedium)

                    spacer()
                    Text("2. 设备与应用信息", style = MaterialTheme.typography.titleMedium)
                    Text("广告ID、安卓ID、应用包名、版本号等；设备品牌、型号、设置参数、操作系统等基础硬件及软件信息；设备所在位置相关信息（包括用户授权的GPS位置以及WLAN接入点、蓝牙和基站传感器信息）；读取、写入或删除储存卡信息；读取联网状态信息。", style = MaterialTheme.typography.bodyMedium)

                    spacer()
                    Text("3. 非个人敏感信息", style = MaterialTheme.typography.titleMedium)
                    Text("应用内/微信内/站内行为信息；终端设备型号、操作系统；终端设备的应用程序列表、亲密关系；投放广告ID；地域信息；联网类型；终端设备安装和活跃状态。", style = MaterialTheme.typography.bodyMedium)

                    spacer()
                    Text("4. 第三方服务及信息收集", style = MaterialTheme.typography.titleMedium)
                    Text("穿山甲 SDK、广点通（GDT SDK）、优量汇 SDK、快手 SDK、头条 SDK 等。", style = MaterialTheme.typography.bodyMedium)

                    spacer()
                    Text("5. 权限在功能中的使用", style = MaterialTheme.typography.titleMedium)
                    Text("读取联系人权限：电话功能；拨打电话权限：电话功能；存储空间读取权限：图片、声音、视频功能 声音录音：语音功能 相机拍照、摄像：摄像功能、一键投屏(拍照快用) 接收短信：短信验证 获取GPS定位：外卖听单", style = MaterialTheme.typography.bodyMedium)

                    spacer()
                    Text("6. 应用使用统计与行为分析", style = MaterialTheme.typography.titleMedium)
                    Text("在22:00 - 凌晨3:00活跃登陆的用户视为夜猫子用户、在5:00 - 9:00活跃登陆的用户视为早起鸟用户", style = MaterialTheme.typography.bodyMedium)
                    spacer()
                    Text("为分析疑似僵尸行为用户，在app后台运行情况、调用系统服务行为、图像识别、行为识别、画像分析或算法分析的方式，描绘该用户的数字画像", style = MaterialTheme.typography.bodyMedium)
                    spacer()
                    Text("7. 应用性能日志收集", style = MaterialTheme.typography.titleMedium)
                    Text("自动采集与应用异常、卡顿相关的设备环境数据", style = MaterialTheme.typography.bodyMedium)
                    spacer()
                    Text("使用第三方SDK持续收集设备品牌、型号、设置参数、操作系统等基础硬件及软件信息", style = MaterialTheme.typography.bodyMedium)
                    spacer()
                    Text("异常日志:帮助分析崩溃或异常原因,本用户的数据仅在本产品中使用，开发者不会卖掉", style = MaterialTheme.typography.bodyMedium)
                    spacer()
                    Text("ANR日志:帮助分析用户卡顿的原因,本用户的数据仅在本产品中使用，开发者不会卖掉", style = MaterialTheme.typography.bodyMedium)
                    spacer()
                    Text("系统事件日志:帮助分析与系统组件相关的事件,本用户的数据仅在本产品中使用，开发者不会卖掉", style = MaterialTheme.typography.bodyMedium)
                    spacer()
                    Text("页面（Activity）:记录页面打开和关闭,页面片段（Fragment）：记录页面打开和关闭", style = MaterialTheme.typography.bodyMedium)
                    spacer()

                    // These two lines are not separated by spacer(), so they render as one block
                    // before the next gap.
                    Text("l 在此可以查看地区和地址：", style = MaterialTheme.typography.bodyMedium)
                    Text("Deepseek大模型——途易行（大模型网络服务赋智）、连连数字、招商银行、腾讯、腾讯充值", style = MaterialTheme.typography.bodyMedium)
                    spacer()

                    Text("8. 验证与安全相关信息", style = MaterialTheme.typography.titleMedium)
                    Text("自动采集与应用异常、卡顿相关的设备环境数据", style = MaterialTheme.typography.bodyMedium)
                    spacer()
                    Text("采集退出日志，以便处理退出问题，帮助分析崩溃的原因", style = MaterialTheme.typography.bodyMedium)

                    spacer()
                }
            },
            confirmButton = {
                Button(onClick = onDismiss) {
                    // Despite its wording, this button only calls onDismiss and reports nothing.
                    // Any acceptance must come from ConsentDialog's onResult(true).
                    Text("我已阅读此政策，并同意其中所有条款")
                }
            },
            properties = DialogProperties(
                usePlatformDefaultWidth = true
            )
        )
    }
}
