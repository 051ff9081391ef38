/*
 * Keeps a single password in its own preferences file. Whether one is set depends only on the key
 * being present, so an empty string still counts as set.
 */
package com.belbero.securitycam.utils

import android.content.Context
import com.belbero.securitycam.SecurityCamApp

object PasswordUtils {
    private const val KEY_PASSWORD = "password"

    private val prefs
        get() = SecurityCamApp.instance.getSharedPreferences("password", Context.MODE_PRIVATE)

    fun setPassword(password: String) = prefs.edit().putString(KEY_PASSWORD, password).apply()

    fun removePassword() = prefs.edit().remove(KEY_PASSWORD).apply()

    fun isPasswordSet() = prefs.contains(KEY_PASSWORD)
}
