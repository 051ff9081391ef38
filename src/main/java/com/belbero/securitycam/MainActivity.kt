/*
 * Hosts the settings fragment and carries out its requests: monitoring is switched on only once
 * camera permission is held, and opening the gallery clears the new-data flag first.
 */
package com.belbero.securitycam

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.belbero.securitycam.fragments.SettingsFragment
import com.belbero.securitycam.utils.MonitoringUtils

class MainActivity : AppCompatActivity(), IMain {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // itself, and replacing it again would build a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }

    override fun toggleScreenMonitoring(enable: Boolean): Boolean {
        // Turning monitoring off never needs the permission. Without it, the permission is
        // requested and false is returned, so the caller keeps the switch off and the user must
        // toggle again after granting.
        if (enable && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 0)
            return false
        }
        MonitoringUtils.toggleScreenMonitoring(enable)
        return true
    }

    override fun onGalleryButtonClick() {
        // Cleared before the gallery opens, so the indicator shows no new data when this screen
        // resumes.
        MonitoringUtils.toggleNewDataStatus(false)
        startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY))
    }

    override fun hideUpNavigation() {
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }
}
