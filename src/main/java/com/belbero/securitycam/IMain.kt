/*
 * Callbacks the settings screen makes into its activity: switching monitoring, opening the gallery
 * and hiding up navigation.
 */
package com.belbero.securitycam

/** What [com.belbero.securitycam.fragments.SettingsFragment] asks of its host activity. */
interface IMain {
    /** Returns false when the monitoring state could not be changed. */
    fun toggleScreenMonitoring(enable: Boolean): Boolean
    fun onGalleryButtonClick()
    fun hideUpNavigation()
}
