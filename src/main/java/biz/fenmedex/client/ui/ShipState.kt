/*
 * Holds shared Compose state (shipment list, offline flag, loading flag) that screens observe,
 * filled by the suspending refresh. refresh fetches shipments for the current language, updates
 * the unread chat count, and records the highest event id in Store. Any other failure leaves the
 * previous list and offline flag untouched.
 */
package biz.fenmedex.client.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import biz.fenmedex.client.AppState
import biz.fenmedex.client.data.Api
import biz.fenmedex.client.data.OfflineException
import biz.fenmedex.client.data.Shipment
import biz.fenmedex.client.data.Store

// Общая загрузка посылок — один источник правды для экранов.
object ShipState {
    var list by mutableStateOf<List<Shipment>?>(null)
    var offline by mutableStateOf(false)
    var loading by mutableStateOf(false)
    /** Shipments whose route waits for a decision (the tab badge). */
    val pending get() = list?.count { it.route?.waiting == true } ?: 0

    suspend fun refresh() {
        loading = true
        try {
            val d = Api.shipments(AppState.lang)
            list = d.shipments
            offline = false
            AppState.unread = d.chatUnread
            // Запоминаем наибольший номер события среди всех посылок.
            val ev = d.shipments.flatMap { it.events }.maxOfOrNull { it.id } ?: 0
            // Stores the id once it is positive, or on the very first poll. Example: with
            // lastEvent 42 and an empty list, ev is 0 and polled is true, so 42 is kept.
            if (ev > 0 || !Store.polled) { Store.lastEvent = ev; Store.polled = true }
        } catch (_: OfflineException) {
            offline = true
        } catch (_: Exception) {
        } finally {
            // Runs on success, offline and any other failure, so the loading indicator always
            // clears.
            loading = false
        }
    }
}
