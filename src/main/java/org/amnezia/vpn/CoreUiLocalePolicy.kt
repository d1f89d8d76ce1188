package org.amnezia.vpn

/**
 * Maps a stored language tag, or else the system language code, to one of the supported tags.
 */
object CoreUiLocalePolicy {
    val supported = setOf("ru-RU", "en-US", "ka-GE", "zh-CN")

    /**
     * For example, stored "fr-FR" is unsupported, so system "zh" gives "zh-CN"; no stored tag with
     * system "de" gives "en-US".
     */
    fun selected(stored: String?, systemLanguage: String): String =
        stored?.takeIf(supported::contains) ?: when (systemLanguage) {
            "ru" -> "ru-RU"
            "ka" -> "ka-GE"
            "zh" -> "zh-CN"
            else -> "en-US"
        }
}
