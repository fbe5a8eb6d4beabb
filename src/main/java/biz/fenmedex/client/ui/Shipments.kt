/*
 * Builds the shipments tab from ShipState: a header with the update bell, an offline notice, an
 * empty state, and a list of cards with shipments not yet delivered first and the delivered ones
 * under their own heading. Tapping a card replaces the list with that shipment's details (route
 * and events) until back is pressed. A notification's AppState.pendingTracking opens its shipment
 * once the list holds it, and is then cleared.
 */
package biz.fenmedex.client.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.fenmedex.client.AppState
import biz.fenmedex.client.data.Shipment

@Composable
fun ShipmentsTab() {
    var open by remember { mutableStateOf<Shipment?>(null) }
    val all = ShipState.list
    val state = rememberLazyListState()
    // Reruns when a notification asks for a tracking and again when a refresh brings the list.
    LaunchedEffect(AppState.pendingTracking, all) {
        val t = AppState.pendingTracking ?: return@LaunchedEffect
        all?.firstOrNull { it.tracking == t }?.let { open = it; AppState.pendingTracking = null }
    }
    // The details follow refreshes of the same shipment.
    val o = open
    if (o != null) { Details(all?.firstOrNull { it.id == o.id } ?: o) { open = null }; return }

    Column(Modifier.fillMaxSize().background(Bg)) {
        Row(
            Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().padding(start = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(tr("Ýükler", "Грузы", "货物"), Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            UpdateBell()
        }
        if (ShipState.loading && all == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (ShipState.offline) Text(
            tr("Internet ýok", "Нет связи", "无网络"), color = Warn,
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 4.dp),
        )
        if (all != null && all.isEmpty()) Empty(tr("Ýük ýok", "Грузов нет", "暂无货物"))
        else if (all != null) {
            val (done, active) = all.partition { it.delivered }
            LazyColumn(
                Modifier.fillMaxSize(), state,
                contentPadding = PaddingValues(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(active) { s -> ShipCard(s) { open = s } }
                if (done.isNotEmpty()) {
                    item(content = ComposableSingletonsShipments.deliveredHeader)
                    items(done) { s -> ShipCard(s) { open = s } }
                }
            }
        }
    }
}

/** White rounded block used by the cards and the detail sections. */
@Composable
private fun Block(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).then(modifier).background(Color.White).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp), content = content,
    )

@Composable
private fun ShipCard(s: Shipment, onClick: () -> Unit) = Block(Modifier.clickable(onClick = onClick)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(s.tracking, Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(s.statusName, color = colorOf(s.color), fontWeight = FontWeight.SemiBold)
    }
    if (s.transport.isNotEmpty()) Text(s.transport, color = Muted)
    Text("${s.places} ${tr("ýer", "мест", "件")} · ${money(s.weight)} ${tr("kg", "кг", "公斤")} · ${money(s.volume)} m³")
    Text(
        tr("Jemi", "Итого", "总计") + ": ${money(s.total)} ${s.currency} · " +
            tr("Tölenen", "Оплачено", "已付") + ": ${money(s.paid)} ${s.currency}",
    )
    Text(s.updatedAt, color = Muted, fontSize = 12.sp)
}

@Composable
private fun Details(s: Shipment, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(Bg)) {
        Row(
            Modifier.fillMaxWidth().background(Color.White).statusBarsPadding(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Yza", "Назад", "返回")) }
            Text(s.tracking, Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        LazyColumn(contentPadding = PaddingValues(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Block {
                    Text(s.statusName, color = colorOf(s.color), fontWeight = FontWeight.Bold)
                    if (s.transport.isNotEmpty()) Text(s.transport, color = Muted)
                }
            }
            s.route?.let { r ->
                item {
                    Block {
                        Text(tr("Ýol", "Маршрут", "路线"), fontWeight = FontWeight.Bold)
                        if (r.etaMin.isNotEmpty() || r.etaMax.isNotEmpty()) Text(
                            tr("Geler", "Прибытие", "预计到达") + ": " +
                                listOf(r.etaMin, r.etaMax).filter { it.isNotEmpty() }.distinct().joinToString(" – "),
                        )
                        if (r.leftMax > 0) Text(
                            tr("Galan gün", "Осталось дней", "剩余天数") + ": " +
                                if (r.leftMin == r.leftMax) "${r.leftMax}" else "${r.leftMin}–${r.leftMax}",
                        )
                        if (r.waiting) Text(
                            tr("Siziň kararyňyza garaşýar", "Ждёт вашего решения", "等待您的决定"),
                            color = Warn, fontWeight = FontWeight.Bold,
                        )
                        r.points.forEach { p ->
                            val (c, label) = when (p.state) {
                                "done" -> Ok to tr("Geçdi", "Пройдено", "已过")
                                "current" -> Warn to tr("Şu ýerde", "Сейчас здесь", "当前")
                                else -> Muted to tr("Öňde", "Впереди", "待到")
                            }
                            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(p.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                                Text(label, color = c, fontSize = 13.sp)
                            }
                            if (p.at.isNotEmpty()) Text(p.at, color = Muted, fontSize = 12.sp)
                            else if (p.due.isNotEmpty()) Text(tr("Plan", "План", "计划") + ": " + p.due, color = Muted, fontSize = 12.sp)
                        }
                    }
                }
            }
            if (s.events.isNotEmpty()) item {
                Text(tr("Taryh", "История", "历史"), color = Muted, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
            }
            items(s.events) { e ->
                Block {
                    Text(e.statusName, fontWeight = FontWeight.SemiBold)
                    if (e.comment.isNotEmpty()) Text(e.comment)
                    Text(e.createdAt, color = Muted, fontSize = 12.sp)
                }
            }
        }
    }
}
