/*
 * Writes the chosen camera API to the debug log as "camera_api: NAME" under the AnalyticsUtils
 * tag.
 */
package com.belbero.securitycam.utils

/** No analytics service is part of this app: events are written to the log. */
class AnalyticsUtils {

    companion object {
        private const val TAG = "AnalyticsUtils"
    }

    fun logCameraApi(api: CameraApi) {
        LogUtils.d(TAG, "camera_api: ${api.name}")
    }
}
