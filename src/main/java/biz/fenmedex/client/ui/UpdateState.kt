/*
 * The update known to the whole UI: the newer build found by the last check (null when none), and
 * the build whose dialog already opened by itself, so that happens once per build.
 */
package biz.fenmedex.client.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import biz.fenmedex.client.data.UpdateInfo
import biz.fenmedex.client.update.Updater
import kotlin.coroutines.cancellation.CancellationException

object UpdateState {
    var info by mutableStateOf<UpdateInfo?>(null)
    var promptedBuild by mutableIntStateOf(0)

    /** Null when the check failed (info kept), else whether a newer build is known. */
    suspend fun refresh(): Boolean? {
        val got = try { Updater.check() } catch (e: CancellationException) { throw e } catch (e: Exception) { return null }
        info = got
        return got != null
    }
}
