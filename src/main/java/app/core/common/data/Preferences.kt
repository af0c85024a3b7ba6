package app.core.common.data

import android.content.Context

/** The app's stored values, kept in SharedPreferences so that they survive a restart. */
class Preferences(context: Context) {
    /**
     * Every accessor reads this one file named "preferences", so all instances in the process see
     * the same values.
     */
    private val prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    var utmSource: String?
        get() = prefs.getString("utm_source", null)
        set(value) = prefs.edit().putString("utm_source", value).apply()

    var installReferrer: String?
        get() = prefs.getString("install_referrer", null)
        set(value) = prefs.edit().putString("install_referrer", value).apply()
}
