/*
 * Robolectric tests that drive MainActivity and its settings fragment through real clicks, then
 * check both the views and what MonitoringUtils and PasswordUtils have stored. Each test seeds
 * preferences before start, because the screen reads them when it is built. start marks the first
 * launch as done unless asked not to, so the getting-started dialog only appears where a test
 * wants it. After every click the main looper is idled so that posted work and dialogs settle.
 * Dialogs are reached through the latest ShadowDialog, and camera permission is granted through
 * the shadow application.
 */
package com.belbero.securitycam

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import com.belbero.securitycam.utils.CameraApi
import com.belbero.securitycam.utils.MonitoringUtils
import com.belbero.securitycam.utils.PasswordUtils
import com.google.android.material.chip.Chip
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Reads the controller on each use, so it is valid only after start has run.
     */
    private val activity get() = controller.get()

    private fun start(firstLaunch: Boolean = false) {
        // Must happen before the activity is built; otherwise the getting-started dialog opens on
        // start and the no-dialog checks fail.
        if (!firstLaunch) MonitoringUtils.firstLaunchHappened()
        // setup drives the activity through create, start and resume, so the fragment's views
        // exist when the looper is idled.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    private fun startOnAndroid9() {
        // SDK_INT is a static field patched by reflection, and only around start, so the screen is
        // built as on API 28.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            start()
        } finally {
            // Runs even if start throws, because the patched static would otherwise carry into
            // later tests.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(view: View) {
        view.performClick()
        idle()
    }

    /**
     * The cast fails if no dialog has been shown yet or the latest one is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun button(which: Int) = dialog().getButton(which)

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Takes the newest line under that tag; it throws if nothing has been logged there.
     */
    private fun loggedCameraApi() = ShadowLog.getLogsForTag("AnalyticsUtils").last().msg

    private fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

    @Test
    fun startShowsSettingsScreen() {
        start()
        assertEquals("Security Cam", activity.title)
        assertEquals("Version 2.71 (301)", text(R.id.settingsVersionView))
        // The up-arrow bit must be clear, because the host's hideUpNavigation turned it off.
        assertEquals(0, activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        assertNotNull(shadowOf(activity).optionsMenu.findItem(R.id.help))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun monitoringSwitchNeedsCameraPermission() {
        start()
        val switch = view<SwitchMaterial>(R.id.settingsAppSwitchView)
        // Without permission the click is rolled back: the switch ends unchecked, nothing is
        // stored, and CAMERA is requested.
        click(switch)
        assertFalse(switch.isChecked)
        assertFalse(MonitoringUtils.isScreenMonitoringEnabled())
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

        // Once the permission is granted, the same click switches monitoring on, and a further
        // click turns it off with no permission check.
        grantCamera()
        click(switch)
        assertTrue(switch.isChecked)
        assertTrue(MonitoringUtils.isScreenMonitoringEnabled())
        click(switch)
        assertFalse(MonitoringUtils.isScreenMonitoringEnabled())
    }

    @Test
    fun storedStateIsShown() {
        // Seeded before start, so the switches must show stored state rather than defaults.
        MonitoringUtils.toggleScreenMonitoring(true)
        MonitoringUtils.toggleServiceRestartOnBoot(false)
        PasswordUtils.setPassword("secret")
        start()
        assertTrue(view<SwitchMaterial>(R.id.settingsAppSwitchView).isChecked)
        assertTrue(view<SwitchMaterial>(R.id.settingsPasswordView).isChecked)
        assertFalse(view<SwitchMaterial>(R.id.settingsBootRestartView).isChecked)
    }

    @Test
    fun passwordDialog() {
        start()
        val switch = view<SwitchMaterial>(R.id.settingsPasswordView)
        click(switch)
        // OK with an empty field shows a toast and keeps the dialog open; Cancel closes it and
        // leaves the switch off with no password stored.
        click(button(AlertDialog.BUTTON_POSITIVE))
        assertEquals("Please enter a password", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog().isShowing)

        click(button(AlertDialog.BUTTON_NEGATIVE))
        assertFalse(dialog().isShowing)
        assertFalse(switch.isChecked)
        assertFalse(PasswordUtils.isPasswordSet())

        click(switch)
        dialog().findViewById<TextInputEditText>(R.id.password_input)!!.setText("secret")
        click(button(AlertDialog.BUTTON_POSITIVE))
        assertFalse(dialog().isShowing)
        assertTrue(PasswordUtils.isPasswordSet())

        // Turning the switch off removes the password at once, with no dialog.
        click(switch)
        assertFalse(PasswordUtils.isPasswordSet())

        click(switch)
        dialog().findViewById<TextInputEditText>(R.id.password_input)!!.apply {
            setText("secret")
            // The keyboard's Done action must save the password and close the dialog just as OK
            // does.
            onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        idle()
        assertFalse(dialog().isShowing)
        assertTrue(PasswordUtils.isPasswordSet())
    }

    @Test
    fun cameraApiIsOldAndHiddenFromAndroid10() {
        // On the default SDK level a stored NEW_CAMERA is replaced by OLD_CAMERA, the picker row
        // is hidden, and the forced choice is logged.
        MonitoringUtils.setChosenCameraApi(CameraApi.NEW_CAMERA)
        start()
        assertEquals(View.GONE, view<View>(R.id.settingsCameraPickerView).visibility)
        assertEquals(CameraApi.OLD_CAMERA, MonitoringUtils.getChosenCameraApi())
        assertEquals("camera_api: OLD_CAMERA", loggedCameraApi())
    }

    @Test
    fun cameraApiPickerOnAndroid9() {
        MonitoringUtils.setChosenCameraApi(CameraApi.NEW_CAMERA)
        // On API 28 the stored choice survives, and both the description and the log show
        // NEW_CAMERA.
        startOnAndroid9()
        assertEquals("New camera API (Camera2)", text(R.id.settingsCameraApiDescriptionView))
        assertEquals("camera_api: NEW_CAMERA", loggedCameraApi())

        click(view(R.id.settingsCameraPickerView))
        val dialog = dialog()
        assertTrue(dialog.findViewById<Chip>(R.id.cameraTypeNewChip)!!.isChecked)
        // The TG chip is hidden in this dialog, while the other chips stay clickable.
        assertEquals(View.GONE, dialog.findViewById<Chip>(R.id.cameraTypeTgChip)!!.visibility)
        // Clicking a chip stores the choice, refreshes the description and closes the dialog in
        // one step.
        click(dialog.findViewById<Chip>(R.id.cameraTypeOldChip)!!)
        assertEquals(CameraApi.OLD_CAMERA, MonitoringUtils.getChosenCameraApi())
        assertEquals("Old camera API", text(R.id.settingsCameraApiDescriptionView))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun photoDelayPicker() {
        MonitoringUtils.setPhotoCaptureDelay(500)
        start()
        assertEquals("500 ms", text(R.id.settingsDelayPickerValueView))

        click(view(R.id.settingsDelayPickerView))
        // AlertDialog.setView places the picker as the only child of the custom container, so
        // child 0 is the NumberPicker.
        val picker = dialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as NumberPicker
        assertEquals(20, picker.displayedValues.size)
        assertEquals("500", picker.displayedValues[picker.value])
        // NumberPicker has no getter for its listener, so it is read by reflection; calling it
        // directly runs the same path as a scroll.
        val listener = ReflectionHelpers.getField<NumberPicker.OnValueChangeListener>(picker, "mOnValueChangeListener")
        // Index 19 is the last of the 20 entries and maps to 2000 ms; index 0 maps to 0, which the
        // row shows as "No delay".
        listener.onValueChange(picker, 4, 19)
        assertEquals(2000, MonitoringUtils.getPhotoCaptureDelay())
        assertEquals("2000 ms", text(R.id.settingsDelayPickerValueView))
        listener.onValueChange(picker, 19, 0)
        assertEquals(0, MonitoringUtils.getPhotoCaptureDelay())
        assertEquals("No delay", text(R.id.settingsDelayPickerValueView))
    }

    @Test
    fun galleryButtonAndNewDataIndicator() {
        MonitoringUtils.toggleNewDataStatus(true)
        start()
        val gallery = view<TextView>(R.id.settingsGalleryButton)
        // compoundDrawables holds start, top, end and bottom, so index 2 is the indicator icon at
        // the end of the button.
        assertEquals(R.drawable.ic_new_data, shadowOf(gallery.compoundDrawables[2]).createdFromResId)

        click(gallery)
        assertFalse(MonitoringUtils.isNewDataAvailable())
        // makeMainSelectorActivity puts the gallery category on the selector, not on the outer
        // intent.
        val intent = shadowOf(activity).nextStartedActivity
        assertTrue(intent.selector!!.hasCategory(Intent.CATEGORY_APP_GALLERY))
        // The indicator is only refreshed on resume, so a pause and resume cycle is needed before
        // the icon changes.
        controller.pause().resume()
        assertEquals(R.drawable.ic_no_new_data, shadowOf(gallery.compoundDrawables[2]).createdFromResId)
    }

    @Test
    fun restartOnBootAsksBeforeDisabling() {
        start()
        val switch = view<SwitchMaterial>(R.id.settingsBootRestartView)
        click(switch)
        // Turning the switch off asks for confirmation: the positive button keeps restart-on-boot
        // on and rechecks the switch.
        click(button(AlertDialog.BUTTON_POSITIVE))
        assertTrue(switch.isChecked)
        assertTrue(MonitoringUtils.isBootRestartEnabled())

        click(switch)
        // The negative button confirms, so the switch stays off and the stored flag becomes false.
        click(button(AlertDialog.BUTTON_NEGATIVE))
        assertFalse(switch.isChecked)
        assertFalse(MonitoringUtils.isBootRestartEnabled())
    }

    @Test
    fun gettingStartedOnFirstLaunchAndFromHelp() {
        // Granted first so that the getting-started dialog can turn monitoring on without a
        // permission request.
        grantCamera()
        start(firstLaunch = true)
        val first = dialog()
        assertTrue(first.isShowing)
        // The positive button both records that the first launch happened and turns monitoring on.
        click(first.getButton(AlertDialog.BUTTON_POSITIVE))
        assertFalse(MonitoringUtils.isFirstLaunch())
        assertTrue(view<SwitchMaterial>(R.id.settingsAppSwitchView).isChecked)
        assertTrue(MonitoringUtils.isScreenMonitoringEnabled())

        shadowOf(activity).clickMenuItem(R.id.help)
        idle()
        // The identity check shows that the help item builds a new dialog rather than reshowing
        // the first one.
        assertTrue(dialog() !== first && dialog().isShowing)
    }

    @Test
    fun cameraFailureOffersOldCamera() {
        MonitoringUtils.setChosenCameraApi(CameraApi.NEW_CAMERA)
        // With a stored camera failure on API 28, start must clear the flag and offer a dialog
        // whose negative button falls back to OLD_CAMERA.
        MonitoringUtils.toggleCameraFailStatus(true)
        startOnAndroid9()
        assertFalse(MonitoringUtils.isCameraFailed())
        click(button(AlertDialog.BUTTON_NEGATIVE))
        assertEquals(CameraApi.OLD_CAMERA, MonitoringUtils.getChosenCameraApi())
        assertEquals("Old camera API", text(R.id.settingsCameraApiDescriptionView))
    }
}
