package com.dalletor.app.core

import java.util.Locale

import org.json.JSONObject

// Localization. The UI keeps English strings as keys and looks them up here, so
// untranslated items simply stay English. {token} placeholders are filled by tr().
object I18n {
    val languages: List<Pair<String, String>> = listOf(
        "en" to "English",
        "ar" to "العربية",
        "tr" to "Türkçe",
        "ru" to "Русский",
        "fa" to "فارسی",
        "es" to "Español",
        "fr" to "Français",
        "de" to "Deutsch",
        "zh" to "简体中文",
        "pt" to "Português",
    )

    var lang: String = "en"
        private set
    private var map: Map<String, String> = emptyMap()

    // RTL layout applies to the right-to-left scripts; every other language is LTR.
    val rtl: Boolean get() = lang == "fa" || lang == "ar"

    // Locale of the current language.
    val locale: Locale get() = Locale(lang)

    /**
     * An empty choice falls back to the system language, and an unlisted code falls back to "en".
     * A missing or unreadable file leaves an empty map, so the UI stays English.
     */
    fun use(choice: String) {
        val code = choice.ifEmpty { Locale.getDefault().language }
            .takeIf { it in languages.map { l -> l.first } } ?: "en"
        map = if (code == "en") {
            emptyMap()
        } else {
            runCatching {
                val text = I18n::class.java.classLoader?.getResourceAsStream("i18n/$code.json")!!
                    .bufferedReader().use { it.readText() }
                JSONObject(text).let { o -> o.keys().asSequence().associateWith { o.getString(it) } }
            }.getOrDefault(emptyMap())
        }
        // Set after the map so rtl and locale follow the table actually loaded.
        lang = code
    }

    // A key without a translation comes back as-is, i.e. in English.
    fun text(s: String): String = map[s] ?: s
}

/**
 * Placeholders are filled after translation, so the translated text keeps its {token}s. For
 * example, "{n} servers" with "n" to 3 gives "3 servers".
 */
fun tr(s: String, vararg args: Pair<String, Any>): String {
    var out = I18n.text(s)
    for ((k, v) in args) out = out.replace("{$k}", v.toString())
    return out
}
