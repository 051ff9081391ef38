/*
 * Selectable camera backends, each with its description string resource; the constant's name is
 * what gets stored.
 */
package com.belbero.securitycam.utils

import com.belbero.securitycam.R

enum class CameraApi(val descriptionResId: Int) {
    OLD_CAMERA(R.string.camera_old_description),
    NEW_CAMERA(R.string.camera_new_description),
    TG_CAMERA(R.string.camera_tg_description)
}
