/*
 * The tab bar's parts: its icons, its short labels in the UI language, and the chat's unread count.
 */
package biz.fenmedex.client.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Person
import biz.fenmedex.client.AppState

object AppIcons {
    val Truck = Icons.Filled.LocalShipping
    val Chat = Icons.AutoMirrored.Filled.Chat
    val Person = Icons.Filled.Person
}

/** Short tab labels. */
object T {
    val shipShort get() = tr("Ýükler", "Грузы", "货物")
    val chatShort get() = tr("Çat", "Чат", "聊天")
    val profileShort get() = tr("Profil", "Профиль", "我的")
}

object ChatState { val unread get() = AppState.unread }
