/*
 * Chooses between Spanish and English text from the current locale, and maps known Spanish mode
 * and adapter-profile labels to their translations.
 */
package com.rennodor.mercedesobd

import java.util.Locale

object I18n {
    /**
     * Can be replaced, e.g. in tests. The locale is read anew on every text call, so a change
     * applies to the next lookup.
     */
    var localeProvider: () -> Locale = { Locale.getDefault() }

    val locale: Locale
        get() = localeProvider()

    /**
     * Matches on the language alone, so any Spanish region counts as Spanish.
     */
    fun isSpanish(locale: Locale): Boolean = locale.language.equals("es", ignoreCase = true)

    fun text(spanish: String, english: String): String =
        if (isSpanish(locale)) spanish else english

    /**
     * Labels not in this list are returned unchanged.
     */
    fun mode(value: String): String = when (value) {
        "PARADO" -> tr("PARADO", "STOPPED")
        "AGRUPADO" -> tr("AGRUPADO", "GROUPED")
        "DEMO · SIN COCHE" -> tr("DEMO · SIN COCHE", "DEMO · NO CAR")
        "INICIANDO" -> tr("INICIANDO", "STARTING")
        else -> value
    }

    fun profile(value: String): String = when (value) {
        "STN P3 adaptador" -> tr("STN P3 adaptador", "STN adapter P3")
        "STN rápido P4=0" -> tr("STN rápido P4=0", "STN fast P4=0")
        else -> value
    }
}

/**
 * Shorthand used across the app for a two-language string, with the Spanish text first.
 */
fun tr(spanish: String, english: String): String =
    I18n.text(spanish, english)
