/*
 * Runs once at process start and sets up shared services: it restores the session, prepares
 * notifications, schedules background polling and installs one image loader.
 */
package biz.fenmedex.client

import android.app.Application
import biz.fenmedex.client.data.Api
import biz.fenmedex.client.push.Notifier
import biz.fenmedex.client.push.PollWorker
import coil.Coil
import coil.ImageLoader

open class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Goes first so Store and any saved client are ready.
        AppState.init(this)
        Notifier.init(this)
        PollWorker.schedule(this)
        // One image loader for the whole app, riding the shared OkHttp client.
        Coil.setImageLoader(ImageLoader.Builder(this).okHttpClient(Api.client).build())
    }
}
