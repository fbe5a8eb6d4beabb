/*
 * Draws the profile tab as a scrolling column of white rounded cards: the logged-in client's name
 * and code, language chips, notification status with a settings shortcut, the version with a
 * manual update check, logout, and a link to the web cabinet. The current client comes from
 * AppState, and nothing is drawn when none is set. The update check runs UpdateState.refresh on a
 * coroutine scope tied to this composition. Its outcome is kept in remembered state, so the
 * message survives recomposition but is lost when the tab leaves composition.
 */
package biz.fenmedex.client.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import biz.fenmedex.client.AppState
import biz.fenmedex.client.BuildConfig
import biz.fenmedex.client.data.Store
import kotlinx.coroutines.launch

@Composable
fun ProfileTab() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Returning before any remember call means the tab renders blank while no client is logged in,
    // and the update message state only exists while one is.
    val client = AppState.client ?: return
    // Holds the text for the last manual update check's outcome; it stays null until the button is
    // first pressed, which keeps the message line hidden.
    var updateMsg by remember { mutableStateOf<String?>(null) }
    // whether the app may post notifications (cargo-status alerts)
    val notifGranted = NotificationManagerCompat.from(context).areNotificationsEnabled()

    Column(
        Modifier
            .fillMaxSize()
            .background(Bg)
            .verticalScroll(rememberScrollState()),
    ) {
        // header with update-available bell
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .statusBarsPadding()
                .padding(start = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                tr("Profil", "Профиль", "我的"),
                fontSize = 20.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            UpdateBell()
        }
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // who is logged in
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(16.dp)
            ) {
                Text(client.name, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // the client's code, shown without a caption
                if (client.code.isNotEmpty()) {
                    Text(client.code, color = Muted)
                }
            }

            // language
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(tr("Dil", "Язык", "语言"), fontWeight = FontWeight.Bold)
                LangChips()
            }

            // push status — warning and a settings shortcut when disabled
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(tr("Bildirişler", "Уведомления", "通知"), fontWeight = FontWeight.Bold)
                // The text and its colour switch together on the same flag: ok with the short
                // enabled label, or bad with a warning that cargo-status news will be missed.
                Text(
                    if (notifGranted) tr("Açyk", "Включены", "已开启")
                    else tr(
                        "Ýapyk — ýüküň ýagdaýyny bilmersiňiz",
                        "Выключены — вы не узнаете о статусе груза",
                        "已关闭 — 将收不到货物状态通知",
                    ),
                    color = if (notifGranted) Ok else Bad,
                )
                if (!notifGranted) {
                    OutlinedButton(onClick = {
                        runCatching {
                            // runCatching swallows the failure if no activity can handle the
                            // app-notification settings screen, so the button then does nothing
                            // instead of crashing.
                            context.startActivity(
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                                    // The package extra tells the settings screen which app's
                                    // notification page to open.
                                    putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                    // NEW_TASK lets startActivity work even when the composition's
                                    // context is not an Activity.
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                },
                            )
                        }
                    }) { Text(tr("Sazlamalary aç", "Открыть настройки", "打开设置")) }
                }
            }

            // version + manual update check
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The build's version name and code follow the translated label, so in Russian it
                // reads "Версия 1.0.0 (1)".
                Text(tr("Wersiýa", "Версия", "版本") + " ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", color = Muted)
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // refresh yields a nullable Boolean that maps to three messages: null
                            // means no connection, false means already up to date, and true points
                            // the user to the header bell. Because the coroutine belongs to this
                            // composition, leaving the tab mid-check cancels it and no message is
                            // set.
                            val has = UpdateState.refresh()
                            updateMsg = when (has) {
                                null -> tr("Internet ýok", "Нет связи", "无网络")
                                false -> tr("Iň soňky wersiýa guruldy", "У вас последняя версия", "已是最新版本")
                                true -> tr("Täze wersiýa bar — jaňy basyň", "Есть новая версия — нажмите колокольчик", "有新版本 — 请点右上角铃铛")
                            }
                        }
                    },
                ) { Text(tr("Täze wersiýany barla", "Проверить обновление", "检查新版本")) }
                updateMsg?.let { Text(it, color = Muted, fontSize = 13.sp) }
            }

            OutlinedButton(onClick = { AppState.logout() }, modifier = Modifier.fillMaxWidth()) {
                Text(tr("Hasapdan çyk", "Выйти из аккаунта", "退出账号"))
            }
            // opens the web cabinet on the configured server
            TextButton(onClick = {
                runCatching {
                    // trimEnd keeps the path to a single slash, so a server value ending in "/"
                    // still yields one "/kabinet" segment. runCatching keeps the tap from crashing
                    // when no app can open the URL.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(Store.server.trimEnd('/') + "/kabinet"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }) { Text(tr("Amatly hasap — saýtda", "Полный аккаунт — на сайте", "完整账户 — 在网站上")) }
        }
    }
}

// Labels of ProfileTab's three OutlinedButtons, shared through ComposableSingletonsProfile.
internal val profileOpenSettingsLabel: @Composable RowScope.() -> Unit = { Text(tr("Sazlamalary aç", "Открыть настройки", "打开设置")) }
internal val profileCheckUpdateLabel: @Composable RowScope.() -> Unit = { Text(tr("Täze wersiýany barla", "Проверить обновление", "检查新版本")) }
internal val profileLogoutLabel: @Composable RowScope.() -> Unit = { Text(tr("Hasapdan çyk", "Выйти из аккаунта", "退出账号")) }
