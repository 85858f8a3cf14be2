@file:JvmName("I18nKt")

package com.rennodor.mercedesobd

/**
 * Picks the Spanish text for any "es" locale and English for every other locale.
 */
fun tr(spanish: String, english: String): String =
    I18n.text(spanish, english)
