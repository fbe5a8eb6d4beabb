/*
 * Runs every 15 minutes on any network and posts update and account notifications from the
 * background. Each run checks for a newer build. Only when the user is logged in and the app is
 * not in the foreground does it ask Api.summary for events after the stored cursor. The lastEvent
 * and lastChatMsg cursors in Store are shared with PushService, so a notice already shown by push
 * is not repeated here. schedule enqueues the job once under the unique name "poll".
 */
package biz.fenmedex.client.push

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import biz.fenmedex.client.AppState
import biz.fenmedex.client.data.Api
import biz.fenmedex.client.data.Store
import biz.fenmedex.client.data.UpdateInfo
import biz.fenmedex.client.update.Updater
import java.util.concurrent.TimeUnit

/**
 * Periodic background job, every 15 min, requiring only network connectivity. It does two jobs:
 *  1) check for an app update (independent of login) and notify once per build,
 *  2) (only while logged in and the app is in the background) pull account events and show them
 *     as local notifications.
 */
class PollWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {

    override suspend fun doWork(): Result {
        val app = applicationContext
        // The worker may run in a process where the app's own startup never ran, so Store and the
        // channels are prepared before any read or notify.
        Store.init(app)
        Notifier.init(app) // kanalları garantiye al
        val lang = AppState.currentLang()

        // Updates — independent of authorization
        var info: UpdateInfo? = null
        try { info = Updater.check() } catch (_: Throwable) { /* kontrol başarısız → güncelleme bildirimi yok */ }
        try {
            // notifiedBuild holds the last build announced, so each build triggers at most one
            // notice; a failed check leaves info null and skips this step.
            if (info != null && info.build > Store.notifiedBuild) {
                Notifier.update(app, tr3(lang,
                    "Täze FenmeDex wersiýasy bar",
                    "Доступна новая версия FenmeDex",
                    "FenmeDex 有新版本"
                ), "${info.version} — " + tr3(lang,
                    "Programmany açyp täzeläň",
                    "откройте приложение и обновите",
                    "请打开应用更新"
                ))
                Store.notifiedBuild = info.build
            }

            // Unauthorized → updates are enough
            if (Store.token == null) return Result.success()

            // Account events — only when the app is backgrounded
            if (AppState.foreground) return Result.success()
            // polled stays false until the first summary succeeds, so a fresh login does not
            // replay old history.
            val first = !Store.polled
            val sum = Api.summary(Store.lastEvent, lang)
            if (first) {
                // First arm: only set the baseline, don't spam old events
                Store.lastEvent = sum.maxEventId
                Store.lastChatMsg = sum.lastChatId
                Store.polled = true
            } else {
                // The tracking code serves as both the ID source and the title, so each shipment
                // keeps one notice showing its latest status plus the comment when present.
                sum.events.forEach { ev ->
                    Notifier.status(app, ev.tracking, ev.tracking,
                        ev.statusName + (if (ev.comment.isNotEmpty()) " — ${ev.comment}" else ""))
                }
                Store.lastEvent = sum.maxEventId
                // Chat — only if a new message arrived (unread>0 and id newer than baseline)
                if (sum.chatUnread > 0 && sum.lastChatId > Store.lastChatMsg) {
                    Notifier.chat(app, sum.lastChatAuthor.ifEmpty { "FenmeDex" }, sum.lastChatText.ifEmpty { "…" })
                    Store.lastChatMsg = sum.lastChatId
                }
            }
        } catch (_: Exception) { /* sessizlik */ }
        // Errors are swallowed and success is returned, so no retry is scheduled; the next
        // periodic run resumes from whatever cursors were saved.
        return Result.success()
    }

    companion object {
        fun schedule(ctx: Context) {
            val req = PeriodicWorkRequest.Builder(PollWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP: çağıran ne çağırırsa çağırsın mevcut işi bozma
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("poll", ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }
}

// Picks the text for the UI language; Turkmen is the default
fun tr3(lang: String, tm: String, ru: String, zh: String) =
    when (lang) { "ru" -> ru; "zh" -> zh; else -> tm }
