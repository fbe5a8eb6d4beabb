/*
 * Robolectric's host part: it runs no manifest provider before Application.onCreate, so WorkManager,
 * which a device's androidx.startup initializes, is initialized here before App's own onCreate.
 */
package biz.fenmedex.client

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

class TestApp : App() {
    override fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        super.onCreate()
    }
}
