/*
 * Holds session and preference values in one private SharedPreferences file, exposed as properties
 * that read and write it on every access. init must run before any property is used, and later
 * calls keep the first instance. All writes use apply(), so they are asynchronous.
 */
package biz.fenmedex.client.data

import android.content.Context
import android.content.SharedPreferences

object Store {
    private lateinit var sp: SharedPreferences
    fun init(ctx: Context) {
        if (!::sp.isInitialized) sp = ctx.getSharedPreferences("fenmedex", Context.MODE_PRIVATE)
    }

    val server: String get() = System.getProperty("fenmedex.server") ?: "https://crm.cargo-portal.example"

    /**
     * Setting null removes the key rather than storing an empty value.
     */
    var token: String?
        get() = sp.getString("token", null)
        set(v) { sp.edit().apply { if (v == null) remove("token") else putString("token", v) }.apply() }
    var clientJson: String?
        get() = sp.getString("client", null)
        set(v) { sp.edit().apply { if (v == null) remove("client") else putString("client", v) }.apply() }
    var lang: String?
        get() = sp.getString("lang", null)
        set(v) { sp.edit().apply { if (v == null) remove("lang") else putString("lang", v) }.apply() }
    var lastLogin: String
        get() = sp.getString("last_login", "") ?: ""
        set(v) { sp.edit().putString("last_login", v).apply() }
    var fcmSent: String?
        get() = sp.getString("fcm_sent", null)
        set(v) { sp.edit().apply { if (v == null) remove("fcm_sent") else putString("fcm_sent", v) }.apply() }
    // Only stored when larger than the current value
    var lastEvent: Int
        get() = sp.getInt("last_event", 0)
        set(v) { if (v > lastEvent) sp.edit().putInt("last_event", v).apply() }
    /**
     * Follows the same higher-only rule: with 10 stored, setting 7 is ignored and setting 12
     * stores 12.
     */
    var lastChatMsg: Int
        get() = sp.getInt("last_chat", 0)
        set(v) { if (v > lastChatMsg) sp.edit().putInt("last_chat", v).apply() }
    var polled: Boolean
        get() = sp.getBoolean("polled", false)
        set(v) { sp.edit().putBoolean("polled", v).apply() }
    var notifiedBuild: Int
        get() = sp.getInt("notified_build", 0)
        set(v) { sp.edit().putInt("notified_build", v).apply() }

    /**
     * Leaves lang, last_login and notified_build in place, so lastEvent and lastChatMsg read 0
     * again and accept any positive id.
     */
    fun clearSession() {
        sp.edit().remove("token").remove("client").remove("fcm_sent")
            .remove("last_event").remove("last_chat").remove("polled").apply()
    }
}
