/*
 * Robolectric's host part: it runs no manifest provider before Application.onCreate, so WorkManager,
 * which a device's androidx.startup initializes, is initialized here before App's own onCreate.
 * Each test is a new process with its own data dir, but FileProvider's static path cache outlives
 * the test; it is emptied here, as a fresh process on a device starts with it empty.
 */
package biz.fenmedex.client

import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

class TestApp : App() {
    override fun onCreate() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        super.onCreate()
    }
}
