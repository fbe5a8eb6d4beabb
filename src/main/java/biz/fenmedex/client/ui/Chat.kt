/*
 * Builds the chat tab: a message list fed by a three-second poll, a composer for text and
 * attachments, a delete dialog and a full-screen image viewer. ChatTab owns all screen state in
 * remembered Compose state and hands getter/setter lambdas to the top-level send and sendUri
 * helpers, which launch on the tab's coroutine scope. Picked files pass through readUri, which
 * downscales photos or reads raw bytes under MAX_FILE, before upload. Tapping a file goes through
 * openFile, which routes images back into ChatTab's viewing state and downloads everything else
 * for an external viewer.
 */
package biz.fenmedex.client.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import biz.fenmedex.client.AppState
import biz.fenmedex.client.data.Api
import biz.fenmedex.client.data.ApiException
import biz.fenmedex.client.data.ChatFile
import biz.fenmedex.client.data.Img
import biz.fenmedex.client.data.Msg
import biz.fenmedex.client.data.OfflineException
import biz.fenmedex.client.data.Store
import biz.fenmedex.client.push.Notifier
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

/** Upload limit — bigger files are refused up front. */
private const val MAX_FILE = 20L * 1024 * 1024

/** Resolves a server-relative path against the backend origin; absolute
 *  URLs pass through unchanged. */
fun abs(path: String): String =
    if (path.startsWith("http")) path else Store.server.trimEnd('/') + path

/**
 * Composable with no parameters; every piece of state is remembered here, so leaving the
 * composition discards the history and the next entry starts polling again from id 0.
 */
@Composable
fun ChatTab() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The whole history lives here and grows as polls return deltas — the
    // conversation is long‑lived state, not a screen that re‑fetches.
    val msgs = remember { mutableStateListOf<Msg>() }
    // Read cursor sent by the server on every poll and passed to each MsgRow unchanged.
    var readUpto by remember { mutableStateOf(0) }
    var text by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // Message waiting for delete confirmation; a non-null value is what shows the AlertDialog
    // below.
    var deleting by remember { mutableStateOf<Msg?>(null) }
    // Image currently open in the viewer Dialog; openFile sets it only for non-archived image
    // files.
    var viewing by remember { mutableStateOf<ChatFile?>(null) }
    // Becomes true after the first successful poll, so the empty-state hint never flashes while
    // the first request is still in flight.
    var loaded by remember { mutableStateOf(false) }
    val list = rememberLazyListState()

    // Opening the conversation kills the chat notification.
    DisposableEffect(Unit) {
        Notifier.cancelChat(ctx)
        onDispose { }
    }

    // Poll for new messages, and re‑check deletions. Offline is not an
    // error worth surfacing on a live chat: the list stays on screen, the
    // next tick just tries again.
    LaunchedEffect(Unit) {
        while (true) {
            try {
                // Asks only for messages after the highest id held, for example 57 when the list
                // ends at 57, and 0 on an empty list, which fetches the whole history.
                val page = Api.chat(msgs.maxOfOrNull { it.id } ?: 0)
                readUpto = page.readUpto
                // Drops ids already in the list, so a poll that returns overlapping messages never
                // creates duplicate rows or clashing LazyColumn keys.
                val fresh = page.messages.filter { m -> msgs.none { it.id == m.id } }
                if (fresh.isNotEmpty()) {
                    // Measured before appending. With 20 messages, first visible index 12 and 7
                    // rows on screen, 12 + 7 = 19 ≥ 19, so the view counts as at the bottom and
                    // follows the new messages.
                    val atBottom = msgs.isEmpty() ||
                        list.firstVisibleItemIndex + list.layoutInfo.visibleItemsInfo.size >= msgs.size - 1
                    msgs += fresh
                    // Advance the notification cursor past what the screen
                    // already shows.
                    Store.lastChatMsg = fresh.maxOf { it.id }
                    // A user who has scrolled up is left in place unless one of the new messages
                    // is their own.
                    if (atBottom || fresh.any { it.mine }) list.scrollToItem(msgs.size - 1)
                }
                // Deleted ids become placeholders in place rather than being removed, which keeps
                // list positions and keys stable; ids not held locally are ignored.
                page.gone.forEach { id ->
                    val i = msgs.indexOfFirst { it.id == id }
                    if (i >= 0) msgs[i] = msgs[i].copy(text = "", deleted = true, file = null)
                }
                // Runs after every successful poll, so the unread badge stays cleared while the
                // tab is open. The guard avoids writing the state when it is already 0.
                if (AppState.unread != 0) AppState.unread = 0
                loaded = true
            } catch (e: Exception) { /* keep last state */ }
            // Any exception skips straight to this delay, so failures simply retry on the next
            // tick until the effect leaves composition.
            delay(3_000)
        }
    }

    // A null uri means the picker was cancelled and nothing is sent. Otherwise the current
    // composer text goes along as the caption.
    val pickFile = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri -> if (uri != null) sendUri(scope, { sending = it }, ctx, { text }, { text = it }, uri) }

    Column(Modifier.fillMaxSize().imePadding()) {
        // Own header — the chat is the tab, not a screen behind a chevron.
        Row(
            Modifier.fillMaxWidth().background(Color.White)
                .statusBarsPadding().padding(start = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                tr("FenmeDex bilen çat", "Чат с FenmeDex", "与 FenmeDex 聊天"),
                Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold,
            )
            UpdateBell()
        }

        // ── messages ─────────────────────────────────────────────────
        Box(Modifier.weight(1f).fillMaxWidth().background(Bg)) {
            // Drawn in the same Box as the list, and only after the first successful poll returned
            // nothing.
            if (loaded && msgs.isEmpty()) Empty(
                tr("Habar ýazyň — menejer jogap berer", "Напишите сообщение — менеджер ответит", "请留言，经理会回复您"),
            )
            LazyColumn(
                Modifier.fillMaxSize(), list,
                contentPadding = PaddingValues(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keying on id lets the in-place placeholder swap for deleted messages update a
                // row without recreating its neighbours.
                items(msgs, key = { it.id }) { m ->
                    MsgRow(
                        m, readUpto,
                        onOpen = { openFile(ctx, it, scope) { f -> viewing = f } },
                        onDelete = { deleting = it },
                    )
                }
            }
        }

        // ── composer ─────────────────────────────────────────────────
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Disabled while any send is running, so a second upload cannot start from the button.
            IconButton(onClick = { pickFile.launch("*/*") }, enabled = !sending) {
                Icon(Icons.Default.AttachFile, null)
            }
            OutlinedTextField(
                text, { text = it }, Modifier.weight(1f),
                placeholder = { Text(tr("Habar", "Сообщение", "消息")) },
                maxLines = 5,
                shape = RoundedCornerShape(20.dp),
            )
            // The enabled check and the checks inside send both guard against blank or concurrent
            // sends.
            IconButton(
                onClick = { send(scope, { text }, { text = it }, { sending }, { sending = it }, ctx) },
                enabled = text.isNotBlank() && !sending,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.Send, null,
                    tint = if (text.isNotBlank()) Color(0xFF2F6FED) else Muted,
                )
            }
        }
    }

    // ── delete confirmation ──────────────────────────────────────────
    // No optimistic removal: the row changes only once the server call
    // succeeds.
    deleting?.let { m ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    scope.launch { runCatching { Api.chatDelete(m.id) }.onSuccess { msgs.remove(m) } }
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } },
            title = { Text(tr("Bu habary öçürmekçimi?", "Удалить это сообщение?", "删除这条消息？")) },
        )
    }

    // ── in‑app image viewer ──────────────────────────────────────────
    val shown = viewing
    // Copied to a local val so the smart cast survives while viewing is reset from inside the
    // Dialog.
    if (shown != null) {
        Dialog(onDismissRequest = { viewing = null }) {
            Box(
                Modifier.fillMaxSize().background(Color.Black).clickable { viewing = null },
                contentAlignment = Alignment.Center,
            ) {
                AsyncImage(
                    abs(shown.url), null,
                    Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * Sends the trimmed composer text. Reads and writes go through lambdas because the state lives in
 * ChatTab. The message is not appended locally; it arrives on the next poll and triggers the
 * scroll because it is mine.
 */
private fun send(
    scope: CoroutineScope, text: () -> String, setText: (String) -> Unit,
    sending: () -> Boolean, setSending: (Boolean) -> Unit, ctx: Context,
) {
    val v = text().trim()
    // Whitespace-only text is dropped, and a second tap during a send is ignored.
    if (v.isEmpty() || sending()) return
    setSending(true)
    scope.launch {
        try {
            Api.chatSend(v)
            // Cleared only on success, so after an offline or server error the draft is still
            // there to resend.
            setText("")
        } catch (e: OfflineException) {
            Toast.makeText(ctx, tr("Internet ýok", "Нет связи", "无网络"), Toast.LENGTH_SHORT).show()
        } catch (e: ApiException) {
            Toast.makeText(
                ctx,
                if (e.error == "slow_down") tr("Haýalladyň", "Слишком часто", "发送过快")
                else tr("Ýalňyşlyk", "Ошибка", "错误"),
                Toast.LENGTH_SHORT,
            ).show()
        } finally {
            // In finally so the composer unlocks on every outcome, including exceptions other than
            // the two caught here.
            setSending(false)
        }
    }
}

/**
 * Uploads one picked file together with the composer text as its caption. It shares the sending
 * flag with send, so text and attachments never go out together.
 */
private fun sendUri(
    scope: CoroutineScope, setSending: (Boolean) -> Unit,
    ctx: Context, text: () -> String, setText: (String) -> Unit, uri: Uri,
) {
    setSending(true)
    scope.launch {
        try {
            // Reading and downscaling run on the IO dispatcher so large files do not block the
            // main thread.
            val p = withContext(Dispatchers.IO) { readUri(ctx, uri) }
            // readUri signals both "too large" and "unreadable" with null bytes, so both end in
            // the size toast.
            if (p.bytes == null) {
                Toast.makeText(ctx, tr("Faýl uly (20 MB-dan köp)", "Файл слишком большой (больше 20 МБ)", "文件过大（超过20 MB）"), Toast.LENGTH_SHORT).show()
                return@launch
            }
            // An empty trimmed caption is passed through as is, and the text field is cleared only
            // after the upload succeeds.
            Api.chatFile(p.bytes, p.name, p.mime, text().trim())
            setText("")
        } catch (e: OfflineException) {
            Toast.makeText(ctx, tr("Internet ýok", "Нет связи", "无网络"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(ctx, tr("Ugradyp bolmady", "Не удалось отправить", "发送失败"), Toast.LENGTH_SHORT).show()
        } finally {
            setSending(false)
        }
    }
}

/**
 * Result of readUri; a null bytes field means the file must not be sent.
 */
class Picked(val bytes: ByteArray?, val name: String, val mime: String)

/** Photos (GIFs excepted) are downscaled and re‑compressed on the client.
 *  Anything else is sent raw up to MAX_FILE, with the picked file's own
 *  type. */
fun readUri(ctx: Context, uri: Uri): Picked {
    /**
     * Fallback name used when the provider gives no display name; size stays -1 when the size is
     * unknown, which skips the early size check.
     */
    var name = "file"
    var size = -1L
    ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
        if (c.moveToFirst()) {
            val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (ni >= 0) name = c.getString(ni) ?: name
            val si = c.getColumnIndex(OpenableColumns.SIZE)
            if (si >= 0) size = c.getLong(si)
        }
    }
    val mime = ctx.contentResolver.getType(uri) ?: "application/octet-stream"
    /**
     * Photos are tried through Img.fromUri first. The reported size is ignored on this path, and a
     * null result falls through to the raw path below.
     */
    if (mime.startsWith("image/") && mime != "image/gif") {
        Img.fromUri(ctx, uri)?.let {
            // The extension is swapped to match the re-encoded data, for example IMG_01.png
            // becomes IMG_01.jpg; a name without a dot, like photo, becomes photo.jpg.
            return Picked(it, name.substringBeforeLast('.') + ".jpg", "image/jpeg")
        }
    }
    /**
     * MAX_FILE is 20 × 1024 × 1024 = 20,971,520 bytes. A file the provider already reports as
     * larger is refused before any bytes are read.
     */
    if (size > MAX_FILE) return Picked(null, name, mime)
    /**
     * A provider that returns no stream yields a refusal rather than an exception.
     */
    val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: return Picked(null, name, mime)
    /**
     * Checked again after reading, because the provider's size may be missing or may not match the
     * real byte count.
     */
    if (bytes.size > MAX_FILE) return Picked(null, name, mime)
    return Picked(bytes, name, mime)
}

/** Archived files don't open; images go to the in‑app viewer, anything
 *  else is downloaded to the cache and handed to whatever app can view it. */
fun openFile(ctx: Context, f: ChatFile, scope: CoroutineScope, onImage: (ChatFile) -> Unit) {
    // Archived files stop here with a toast; nothing is downloaded or opened.
    if (f.archived) {
        Toast.makeText(ctx, tr("Faýl arhiwde", "Файл в архиве", "文件已归档"), Toast.LENGTH_LONG).show()
        return
    }
    if (f.image) { onImage(f); return }
    scope.launch {
        try {
            val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
            // Every character outside letters, digits, dot, underscore and hyphen becomes an
            // underscore, so "отчёт 1.pdf" becomes "______1.pdf". An empty name falls back to
            // "file". Files with the same cleaned name overwrite each other in the share folder.
            val file = File(dir, f.name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "file" })
            Api.download(abs(f.url), file) { } // no progress shown
            // The authority must match the FileProvider declared as the package name plus
            // ".files"; a mismatch throws and lands in the catch toast.
            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
            val type = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(file.extension) ?: "*/*"
            // NEW_TASK is added because ctx may not be an Activity. A missing viewer app or a
            // failed download also ends in the catch toast.
            ctx.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, type)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    f.name,
                )
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (e: Exception) {
            Toast.makeText(ctx, tr("Açyp bolmady", "Не удалось открыть", "无法打开"), Toast.LENGTH_SHORT).show()
        }
    }
}
