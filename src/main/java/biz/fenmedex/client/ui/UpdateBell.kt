/*
 * Shows a bell icon that reflects whether UpdateState holds a newer build, adds a red dot when it
 * does, and opens a dialog for downloading and installing that build. On first composition it
 * refreshes UpdateState and auto-opens the dialog once per build. Tapping the bell opens the
 * dialog and rechecks only when no update is known. Downloads run through Updater in the
 * composable's scope, and a float progress state, negative when idle, controls both dismissal and
 * which buttons appear.
 */
package biz.fenmedex.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import biz.fenmedex.client.data.OfflineException
import biz.fenmedex.client.update.Updater
import kotlinx.coroutines.launch

/**
 * Täzelenme duýduryşy. Programmada hemişe bell nyşany dur — täze wersiýa bar
 * bolsa gyzyl nokat ýanýar. Açylanda dialog içinde ýüklemek & gurnamak görünýär.
 */
@Composable
fun UpdateBell(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // This scope belongs to the composition, so leaving the composition cancels any check or
    // download still running in it.
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }
    // Holds the last status or error text, and an empty string means nothing is shown. It is
    // cleared on every bell tap and before each download.
    var note by remember { mutableStateOf("") }
    var progress by remember { mutableFloatStateOf(-1f) } // -1 = ýük ýok, 0..1 = ýüklenýär

    // Programma açylanda barla we täze wersiýa bar bolsa ony gyzyl nokady bilen görkez.
    LaunchedEffect(Unit) {
        // Reads info only after the suspending refresh returns, so the comparison below sees the
        // fresh result.
        UpdateState.refresh()
        val fresh = UpdateState.info
        // Auto-opens only when promptedBuild differs from the fresh build. A build already
        // prompted stays closed until the user taps, while the next newer build opens once.
        if (fresh != null && UpdateState.promptedBuild != fresh.build) {
            // Ilkinji açylanda — awtomatiki dialog (her wersiýa üçin bir gezek).
            UpdateState.promptedBuild = fresh.build
            open = true
        }
    }

    // Read once per composition and shared by the bell tint, the red dot and the whole dialog.
    val info = UpdateState.info // hemme ýerde bir paýlaşylan wersiýa

    Box(modifier) { // bell we gyzyl nokat bir blokda
    IconButton(onClick = {
        open = true
        note = ""
        if (UpdateState.info == null) {   // täze wersiýa DÄL bolsa — indi barlap gör
            // The check runs only when no update is known. With an update already present, the tap
            // just opens the dialog.
            scope.launch {
                checking = true
                val got = UpdateState.refresh()
                // refresh results map to notes: null gives the no-connection text, true gives an
                // empty note because info now fills the dialog, and false gives the already-latest
                // text.
                note = if (got == null) tr("Internet ýok", "Нет связи", "无网络") else if (got) "" else tr("Iň soňky wersiýa guruldy", "У вас последняя версия", "已是最新版本")
                checking = false
            }
        }
    }) {
        Icon(
            Icons.Filled.Notifications,
            contentDescription = tr("Täzelenme", "Обновление", "更新"),
            tint = if (info != null) Color(0xFF1F2937) else Muted,
        )
    }
    if (info != null) {
        // An 11dp circle anchored at the top-end corner and shifted 9dp inward and down, so it
        // overlaps the icon.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .offset((-9).dp, 9.dp)
                .size(11.dp)
                .background(Color(0xFFE53935), CircleShape),
        )
    }
    } // /Box

    if (open) {
        // Back presses and outside taps are ignored while progress is 0 or more, so the dialog
        // stays open for the whole download.
        AlertDialog(
            onDismissRequest = { if (progress < 0f) open = false },
            title = {
                Text(
                    if (info != null)
                        tr("Täze wersiýa bar", "Доступна новая версия", "有新版本")
                    else
                        tr("Täzelenme", "Обновление", "更新"),
                )
            },
            text = {
                Column {
                    if (info != null) {
                        Text("${info.version} (${info.build})")
                        if (info.notes.isNotEmpty()) {
                            Text(info.notes, color = Muted)
                        }
                        if (progress >= 0f) {
                            Spacer(Modifier.height(10.dp))
                            LinearProgressIndicator(
                                progress = { progress },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    } else if (checking) {
                        // The checking text shows only while no update is known.
                        Text(tr("Barlanýar…", "Проверяем…", "检查中…")) // täze bell basyldy — barlaýar
                    }
                    if (note.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        // Uses warn when an update exists, since the note then reports a download
                        // or install problem. Check results use muted.
                        Text(note, color = if (info != null) Warn else Muted)
                    }
                }
            },
            confirmButton = {
                // Diňe bar bolsa VE häzir ýüklenilmeýän bolsa — gutular çift basylmasyn.
                if (info != null && progress < 0f) {
                    // Setting progress to 0 before launching hides both buttons at once, so a
                    // second tap cannot start another download.
                    TextButton(onClick = {
                        progress = 0f
                        note = ""
                        scope.launch {
                            try {
                                val apk = Updater.download(ctx, info) { p -> progress = p }
                                // Progress is reset before install, so the buttons and dismissal
                                // come back whether or not installation proceeds.
                                progress = -1f
                                if (!Updater.install(ctx, apk)) {
                                    // Gurnamaga rugsat ýok: ulanyjy rugsat berip täzeden basmaly.
                                    note = tr(
                                        "Gurnamaga rugsat beriň we täzeden basyň",
                                        "Разрешите установку из этого приложения и нажмите ещё раз",
                                        "请允许从本应用安装，然后再点一次",
                                    )
                                }
                            } catch (e: OfflineException) {
                                // Every failure path resets progress to -1, which lets the user
                                // close the dialog or retry.
                                progress = -1f
                                note = tr("Internet ýok", "Нет связи", "无网络")
                            } catch (e: Exception) {
                                progress = -1f
                                // The suffix is added only when the exception message is exactly
                                // "sha256". Any other message gives the plain failure text.
                                note = tr("Ýüklenmedi", "Не удалось скачать", "下载失败") +
                                    if (e.message == "sha256") " (sha256)" else ""
                            }
                        }
                    }) { Text(tr("Ýüklemek we gurnamak", "Скачать и установить", "下载并安装")) }
                }
            },
            dismissButton = {
                if (progress < 0f) {
                    // This button is hidden during a download, matching the onDismissRequest
                    // guard.
                    TextButton(onClick = { open = false }) { Text(tr("Ýap", "Закрыть", "关闭")) }
                }
            },
        )
    }
}
