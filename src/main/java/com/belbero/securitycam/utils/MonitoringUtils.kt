/*
 * Each getter or setter reads or writes one key of the "monitoring" preferences file through the
 * application instance, so the settings screen and MainActivity share state through it. Writes use
 * apply, so a read right after a write sees the new value in memory while the disk write happens
 * later.
 */
package com.belbero.securitycam.utils

import android.content.Context
import com.belbero.securitycam.SecurityCamApp

/** The monitoring settings and state, kept in SharedPreferences. */
object MonitoringUtils {
    private const val KEY_MONITORING = "screen_monitoring"
    private const val KEY_BOOT_RESTART = "boot_restart"
    private const val KEY_FIRST_LAUNCH = "first_launch"
    private const val KEY_CAMERA_FAILED = "camera_failed"
    private const val KEY_NEW_DATA = "new_data"
    private const val KEY_PHOTO_DELAY = "photo_delay"
    private const val KEY_CAMERA_API = "camera_api"

    /**
     * Looked up on each access; it needs SecurityCamApp.onCreate to have run, or the lateinit
     * instance throws.
     */
    private val prefs
        get() = SecurityCamApp.instance.getSharedPreferences("monitoring", Context.MODE_PRIVATE)

    private fun put(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun isScreenMonitoringEnabled() = prefs.getBoolean(KEY_MONITORING, false)

    fun toggleScreenMonitoring(enable: Boolean) = put(KEY_MONITORING, enable)

    /**
     * Defaults to true, as first launch does; the other flags default to false and the delay to 0.
     */
    fun isBootRestartEnabled() = prefs.getBoolean(KEY_BOOT_RESTART, true)

    fun toggleServiceRestartOnBoot(enable: Boolean) = put(KEY_BOOT_RESTART, enable)

    fun isFirstLaunch() = prefs.getBoolean(KEY_FIRST_LAUNCH, true)

    fun firstLaunchHappened() = put(KEY_FIRST_LAUNCH, false)

    fun isCameraFailed() = prefs.getBoolean(KEY_CAMERA_FAILED, false)

    fun toggleCameraFailStatus(failed: Boolean) = put(KEY_CAMERA_FAILED, failed)

    fun isNewDataAvailable() = prefs.getBoolean(KEY_NEW_DATA, false)

    fun toggleNewDataStatus(available: Boolean) = put(KEY_NEW_DATA, available)

    fun getPhotoCaptureDelay() = prefs.getInt(KEY_PHOTO_DELAY, 0)

    fun setPhotoCaptureDelay(delay: Int) = prefs.edit().putInt(KEY_PHOTO_DELAY, delay).apply()

    /**
     * A missing key gives OLD_CAMERA; a stored string that is not an enum name makes valueOf throw
     * IllegalArgumentException.
     */
    fun getChosenCameraApi() = CameraApi.valueOf(prefs.getString(KEY_CAMERA_API, null) ?: CameraApi.OLD_CAMERA.name)

    fun setChosenCameraApi(api: CameraApi) = prefs.edit().putString(KEY_CAMERA_API, api.name).apply()
}
