/*
 * Draws one chat message as a bubble: own messages on the right in the light brand colour with a
 * read mark and, while the server allows it, a delete button; the manager's on the left with the
 * author. A reply quote, the text and a file (image thumbnail or name) follow, then the time. A
 * deleted message shows only a placeholder.
 */
package biz.fenmedex.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.fenmedex.client.data.ChatFile
import biz.fenmedex.client.data.Msg
import coil.compose.AsyncImage

@Composable
fun MsgRow(m: Msg, readUpto: Int, onOpen: (ChatFile) -> Unit, onDelete: (Msg) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (m.mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (m.mine && !m.deleted && m.delLeft > 0) {
            IconButton(onClick = { onDelete(m) }, Modifier.size(32.dp)) {
                Icon(Icons.Filled.Delete, tr("Öçür", "Удалить", "删除"), Modifier.size(18.dp), tint = Muted)
            }
        }
        Column(
            Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(14.dp))
                .background(if (m.mine) Color(0xFFFFEFB8) else Color.White)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (m.deleted) {
                Text(tr("Habar öçürildi", "Сообщение удалено", "消息已删除"), color = Muted, fontStyle = FontStyle.Italic)
            } else {
                if (!m.mine) Text(m.author, color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                if (m.replyAuthor != null || m.replyText != null) {
                    Column(Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0x14000000)).padding(6.dp)) {
                        Text(m.replyAuthor.orEmpty(), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(m.replyText.orEmpty(), fontSize = 12.sp, color = Muted, maxLines = 2)
                    }
                }
                if (m.text.isNotEmpty()) Text(m.text)
                m.file?.let { f ->
                    if (f.image) AsyncImage(
                        abs(f.url), f.name,
                        Modifier.size(200.dp).clip(RoundedCornerShape(8.dp)).clickable { onOpen(f) },
                        contentScale = ContentScale.Crop,
                    )
                    else Text("📎 " + f.name, Modifier.clickable { onOpen(f) }, color = Color(0xFF2F6FED))
                }
                Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(m.at, color = Muted, fontSize = 11.sp)
                    if (m.mine) Text(if (m.id <= readUpto) "✓✓" else "✓", color = if (m.id <= readUpto) Ok else Muted, fontSize = 11.sp)
                }
            }
        }
    }
}
