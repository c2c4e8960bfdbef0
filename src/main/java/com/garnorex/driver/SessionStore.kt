/*
 * Keeps the driver's session in private shared preferences: the server base URL, the auth token,
 * the role, the name and the keys of the last assignment notified and shown as a popup. Each
 * property reads and writes its own key, with unset keys read as "" and writes made through
 * apply(). login passes this store to ApiClient, and clear undoes the login without touching the
 * base URL.
 */
package com.garnorex.driver

import android.content.Context

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("routeflow_driver", Context.MODE_PRIVATE)

    var baseUrl: String
        get() {
            val saved = prefs.getString("base_url", "").orEmpty()
            val fallback = BuildConfig.DEFAULT_BASE_URL
            // Blank or old local development addresses are replaced by the default server.
            val value = if (
                saved.isBlank() ||
                saved == "http://10.12.98.15/quotation-system" ||
                saved == "http://10.0.2.2/quotation-system" ||
                saved == "http://10.188.28.15/quotation-system"
            ) fallback else saved

            // When the normalized value differs from what was stored, it is written back, so a
            // blank or old address is replaced by the default in storage on first read.
            return normalizeBaseUrl(value).also { normalized ->
                if (normalized != saved) {
                    prefs.edit().putString("base_url", normalized).apply()
                }
            }
        }
        set(value) = prefs.edit().putString("base_url", normalizeBaseUrl(value)).apply()

    // Cuts the URL off at the first "/api/" segment.
    private fun normalizeBaseUrl(value: String): String {
        var url = value.trim()
        val apiIndex = url.indexOf("/api/")
        if (apiIndex >= 0) {
            url = url.substring(0, apiIndex)
        }
        return url.trimEnd('/')
    }

    var token: String
        get() = prefs.getString("token", "").orEmpty()
        set(value) = prefs.edit().putString("token", value).apply()

    var userRole: String
        get() = prefs.getString("user_role", "").orEmpty()
        set(value) = prefs.edit().putString("user_role", value).apply()

    var userName: String
        get() = prefs.getString("user_name", "").orEmpty()
        set(value) = prefs.edit().putString("user_name", value).apply()

    var lastNotifiedAssignmentKey: String
        get() = prefs.getString("last_notified_assignment_key", "").orEmpty()
        set(value) = prefs.edit().putString("last_notified_assignment_key", value).apply()

    var lastPopupAssignmentKey: String
        get() = prefs.getString("last_popup_assignment_key", "").orEmpty()
        set(value) = prefs.edit().putString("last_popup_assignment_key", value).apply()

    // Signs in at the server, then keeps what the next start needs to open the right screen.
    fun login(username: String, password: String) {
        // If the call throws, none of the three values below is stored.
        val (newToken, me) = ApiClient(this).login(username, password)
        token = newToken
        userRole = me.role
        userName = me.userName
    }

    /**
     * This also removes the older trip-id keys. It leaves base_url, so the chosen server survives
     * a logout.
     */
    fun clear() {
        prefs.edit()
            .remove("token")
            .remove("user_role")
            .remove("user_name")
            .remove("last_notified_trip_id")
            .remove("last_popup_trip_id")
            .remove("last_notified_assignment_key")
            .remove("last_popup_assignment_key")
            .apply()
    }
}
