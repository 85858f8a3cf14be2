/*
 * Sets I18n's locale source to the configuration's first locale at startup.
 */
package com.rennodor.mercedesobd

import android.app.Application

class MercedesApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        I18n.localeProvider = { resources.configuration.locales[0] }
    }
}
