/*
 * Shows the login screen until a client exists, then a three-tab shell (shipments, chat, profile)
 * with a bottom navigation bar. The shell registers push once, refreshes shipments every 30 s
 * while the app is in the foreground, and switches tabs on requests left in AppState.pendingOpen.
 * It writes the chat-tab selection back to AppState.chatOpen. Tab badges read their counts from
 * ShipState and ChatState.
 */
package biz.fenmedex.client.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import biz.fenmedex.client.AppState
import kotlinx.coroutines.delay

@Composable
fun Root() {
    // A null client means no session, so only the login screen is shown.
    if (AppState.client == null) LoginScreen() else MainScreen()
}

@Composable
private fun MainScreen() {
    val context = LocalContext.current
    var tab by remember { mutableIntStateOf(0) }   // 0=грузы,1=чат,2=профиль
    LaunchedEffect(Unit) { AppState.registerPush(context) }   // регистрация push
    // авто-рефреш грузов каждые 30 с, пока приложение на переднем плане;
    // перезапускается при смене языка.
    val lang = AppState.lang
    // Each start or restart refreshes at once, then waits. In the background an iteration only
    // skips the refresh; the loop still wakes every 30 s.
    LaunchedEffect(lang) { while (true) { if (AppState.foreground) ShipState.refresh(); delay(30_000) } }
    // Keyed on the request value, so each new request reruns this effect; values other than the
    // two handled ones are just cleared.
    LaunchedEffect(AppState.pendingOpen) {
        when (AppState.pendingOpen) {
            "chat" -> tab = 1
            "shipments" -> { tab = 0; ShipState.refresh() }
        }
        // Clearing lets the same request be honoured again later; the reset reruns the effect once
        // with nothing to do.
        if (AppState.pendingOpen != null) AppState.pendingOpen = null
    }
    // Runs after every successful composition, so chatOpen tracks the current tab.
    SideEffect { AppState.chatOpen = tab == 1 }
    Scaffold(bottomBar = {
        NavigationBar(containerColor = Color.White) {
            listOf(
                Triple(AppIcons.Truck, T.shipShort, 0),
                Triple(AppIcons.Chat, T.chatShort, 1),
                Triple(AppIcons.Person, T.profileShort, 2),
            ).forEach { (icon, label, idx) ->
                // бейдж: грузы — ждущие решения, чат — непрочитанные
                val badge = when (idx) { 0 -> ShipState.pending; 1 -> ChatState.unread; else -> 0 }
                NavigationBarItem(selected = tab == idx, onClick = { tab = idx },
                    icon = {
                        BadgedBox(badge = {
                            if (badge > 0 && idx != tab) Badge(badge)
                        }) {
                            Icon(icon, contentDescription = label)
                        }
                    },
                    label = { Text(label) })
            }
        }
    }, containerColor = Bg) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            when (tab) {
                0 -> ShipmentsTab()
                1 -> ChatTab()
                else -> ProfileTab()
            }
        }
    }
}
