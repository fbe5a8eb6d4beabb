/*
 * Hosts the Compose UI and passes Android intents and lifecycle events into AppState. Notification
 * extras go through handle on both a cold launch and onNewIntent, which leaves a pending page and
 * tracking for the UI to act on. onStart and onStop keep the foreground flag current.
 */
package biz.fenmedex.client

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import biz.fenmedex.client.ui.FenmedexTheme
import biz.fenmedex.client.ui.Root

class MainActivity : ComponentActivity() {

    // Android 13+ runtime notification permission, asked once on startup.
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* no-op */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)                      // captures "open"/"tracking" from a cold launch
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request, and the result is ignored either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent { FenmedexTheme { Root() } }
    }

    // A new notification tapped while this activity is alive → route without recreate.
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handle(intent) }

    private fun handle(i: Intent?) {
        i?.getStringExtra("open")?.let {
            AppState.pendingOpen = it
            // tracking is read only when "open" is present, so a tracking extra on its own changes
            // nothing.
            AppState.pendingTracking = i.getStringExtra("tracking")
        }
    }

    // Foreground flag in AppState.
    override fun onStart() { super.onStart(); AppState.foreground = true }
    override fun onStop() { AppState.foreground = false; super.onStop() }
}
