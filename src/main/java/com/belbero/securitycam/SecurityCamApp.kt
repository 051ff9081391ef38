/*
 * Exposes the running Application as a static instance, set in onCreate before any utils read
 * preferences.
 */
package com.belbero.securitycam

import android.app.Application

class SecurityCamApp : Application() {

    companion object {
        /** Gives the utils the context for their SharedPreferences. */
        lateinit var instance: SecurityCamApp
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
