/*
 * Posts local notifications on three channels, each opening MainActivity with an "open" extra and,
 * for shipment notices, a "tracking" extra. On Android 8+, init must run before posting so the
 * channel IDs exist. The status, chat and update helpers all go through show with a fixed or
 * tracking-derived ID, so a repeated notice replaces the earlier one instead of stacking.
 */
package biz.fenmedex.client.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import biz.fenmedex.client.MainActivity
import biz.fenmedex.client.R

/**
 * Yerel bildirimler — üç kanal. Başlık/metin çağıranda, kullanıcının dilinde oluşturulur.
 * MainActivity'ye "open" ekstrası ile açılır:
 *   • “status”  — kargo durumu değişti ("shipments" + "tracking")
 *   • “chat”    — sohbet mesajı ("chat")
 *   • “update”  — uygulama güncellemesi var
 */
object Notifier {
    const val CH_STATUS = "status"
    const val CH_CHAT   = "chat"
    const val CH_UPDATE = "update"
    const val OPEN_CHAT = "chat"
    const val OPEN_SHIPMENTS = "shipments"

    fun init(ctx: Context) {
        // Channels exist only from API 26; on older devices the priority set in show does their
        // job.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        mgr.createNotificationChannel(NotificationChannel(CH_STATUS, "Ýükler / Грузы / 货物", NotificationManager.IMPORTANCE_HIGH))
        mgr.createNotificationChannel(NotificationChannel(CH_CHAT, "Çat / Чат / 聊天", NotificationManager.IMPORTANCE_HIGH))
        mgr.createNotificationChannel(NotificationChannel(CH_UPDATE, "Täzelenme / Обновление / 更新", NotificationManager.IMPORTANCE_DEFAULT))
    }

    private fun show(ctx: Context, channel: String, id: Int, title: String, body: String, open: String?, tracking: String? = null) {
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return   // izinsiz → sessiz atla
        val intent = Intent(ctx, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .apply { if (open != null) putExtra("open", open); if (tracking != null) putExtra("tracking", tracking) }
        // The notification ID doubles as the request code, so each ID gets its own PendingIntent.
        // Extras do not count when Android matches intents, so a shared code would let
        // FLAG_UPDATE_CURRENT overwrite one shipment's tracking extra with another's.
        val pi = PendingIntent.getActivity(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title.ifEmpty { "FenmeDex" })
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(if (channel == CH_UPDATE) NotificationCompat.PRIORITY_DEFAULT else NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // notify can still throw SecurityException when posting permission is missing; the notice
        // is then dropped silently.
        try { NotificationManagerCompat.from(ctx).notify(id, notification) } catch (_: SecurityException) { }
    }

    /**
     * Masking keeps the low 16 bits, giving IDs 20000..85535, which sit above the chat and update
     * IDs. For example, a hash of -1 masks to 65535, giving ID 85535. A given tracking code always
     * maps to the same ID.
     */
    fun status(ctx: Context, tracking: String, title: String, body: String) =
        show(ctx, CH_STATUS, 20000 + (tracking.hashCode() and 0xFFFF), title, body, OPEN_SHIPMENTS, tracking)

    fun chat(ctx: Context, title: String, body: String) =
        show(ctx, CH_CHAT, 10001, title, body, OPEN_CHAT)

    fun update(ctx: Context, title: String, body: String) =
        show(ctx, CH_UPDATE, 10002, title, body, null)

    /**
     * Chat always posts under 10001, so this removes the single chat notice.
     */
    fun cancelChat(ctx: Context) = NotificationManagerCompat.from(ctx).cancel(10001)
}
