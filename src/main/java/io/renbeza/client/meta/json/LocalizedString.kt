package io.renbeza.client.meta.json

import java.util.Locale

/**
 * A text known by its key, in the locales given, in order of preference, and its short form.
 */
class LocalizedString(val key: String, val texts: Map<Locale, String>, val short: String?) {

    /** The text for the locale, else for its language, else the preferred one. */
    fun text(locale: Locale): String =
            texts[locale] ?: texts.entries.firstOrNull { it.key.language == locale.language }?.value
            ?: texts.values.firstOrNull() ?: key

    override fun toString(): String = key
}
