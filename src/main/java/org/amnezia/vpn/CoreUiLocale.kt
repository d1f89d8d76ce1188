/*
 * Picks the UI language and builds contexts localized to it. The in-memory choice wins, then the
 * stored preference; CoreUiLocalePolicy settles these against the system language. apply saves the
 * choice, rebuilds the notification channel and broadcasts it, and accept lets receivers take it
 * up from the broadcast.
 */
package org.amnezia.vpn

import android.content.Context
import android.content.Intent
import android.content.res.Configuration

import java.util.Locale

import org.amnezia.vpn.util.Log

object CoreUiLocale {
    private const val PREFERENCES = "CoreVPN-Ui"
    private const val LANGUAGE = "languageTag"
    private const val EXTRA_LANGUAGE = "language"
    const val ACTION_CHANGED = "app.corevpn.client.UI_LANGUAGE_CHANGED"

    /**
     * Volatile so a language set by apply or accept is seen by other threads.
     */
    @Volatile private var activeLanguage: String? = null

    fun text(base: Context, resource: Int): String = context(base).getString(resource)

    fun context(base: Context): Context {
        // Reading through the all map with as? String turns a value of another type into null
        // instead of throwing.
        val stored = activeLanguage ?: base.getSharedPreferences(PREFERENCES, 0).all[LANGUAGE] as? String
        val system = base.resources.configuration.locales
            .let { if (it.isEmpty) "en" else it[0].language }
        val locale = Locale.forLanguageTag(CoreUiLocalePolicy.selected(stored, system))
        // A copied configuration leaves the base context unchanged, and layout direction follows
        // the chosen locale, as for right-to-left languages.
        val configuration = Configuration(base.resources.configuration).apply {
            setLocale(locale)
            setLayoutDirection(locale)
        }
        return base.createConfigurationContext(configuration)
    }

    /**
     * Persist the selected language, recreate the notification channel, and broadcast the change
     * to the app's own receivers.
     */
    @JvmStatic
    fun apply(context: Context, language: String) {
        // An unsupported language is ignored without saving or broadcasting.
        if (language !in CoreUiLocalePolicy.supported)
            return
        val app = context.applicationContext
        val preferences = app.getSharedPreferences(PREFERENCES, 0)
        // The preference is written only when the value differs. commit is synchronous, and a
        // failed write is only logged, so activeLanguage still changes.
        if (preferences.all[LANGUAGE] != language && !preferences.edit().putString(LANGUAGE, language).commit())
            Log.w("CoreUiLocale", "UI language preference could not be saved")
        activeLanguage = language
        ServiceNotification.createNotificationChannel(app)
        // setPackage limits delivery to this app's own receivers.
        app.sendBroadcast(
            Intent(ACTION_CHANGED)
                .setPackage(app.packageName)
                .putExtra(EXTRA_LANGUAGE, language)
        )
    }

    /** Adopts the language from a change broadcast if it names a supported language. */
    fun accept(intent: Intent?): Boolean {
        if (intent?.action != ACTION_CHANGED)
            return false
        val language = intent.getStringExtra(EXTRA_LANGUAGE) ?: return false
        if (language !in CoreUiLocalePolicy.supported)
            return false
        activeLanguage = language
        return true
    }
}
