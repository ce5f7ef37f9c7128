/*
 * Robolectric tests for MainActivity covering the first-run setup dialog, the start with a saved
 * deployment, routing of links, the camera permission flow and the barcode scanner that feeds the
 * page. Each test first fills the "OpenDeskPrefs" preferences or grants CAMERA, and only then
 * builds the activity with setup(), because those two decide at start whether a dialog or the page
 * appears and whether the camera opens. Frames made by frame() are pushed through the shadow
 * camera's preview callback. Robolectric's clock is advanced between frames because the scanner
 * gates decoding by elapsed time.
 */
package com.ralretia.opendeskpro

import android.Manifest.permission.CAMERA
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

// Instrumenting the app lets its System.currentTimeMillis follow Robolectric's clock.
@Config(instrumentedPackages = ["com.ralretia.opendeskpro"])
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A getter, so the preferences are fetched when a test uses them, not when the test object is
     * built.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("OpenDeskPrefs", Context.MODE_PRIVATE)

    @Before
    fun addBackCamera() {
        // Gives the activity a back-facing camera with id 0 to find when it starts scanning.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    }

    private fun saveDeployment() {
        prefs.edit().putString("deployment_url", "tienda").putString("app_type", "desk").commit()
    }

    /**
     * Grants in the shadow application, so the activity's permission check passes; calling this
     * before buildActivity lets the camera open at start with no request.
     */
    private fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA)

    private fun webView(activity: MainActivity) = shadowOf(activity.findViewById<WebView>(R.id.webview))

    /**
     * Reads the activity's private camera field by reflection; null means scanning is off.
     */
    private fun camera(activity: MainActivity) = ReflectionHelpers.getField<Camera?>(activity, "camera")

    private fun pressConfigurar(dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work posted by the click, such as reopening the dialog or loading the page,
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firstStartSavesTheChosenDeploymentAndLoadsIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The spaces check trimming: " tienda " is saved as "tienda", and Kiosco gives app_type
        // "kiosco" and the path /kiosco.
        dialog.findViewById<EditText>(R.id.etSubdomain)!!.setText(" tienda ")
        dialog.findViewById<RadioButton>(R.id.rbKiosco)!!.isChecked = true
        pressConfigurar(dialog)

        assertEquals("tienda", prefs.getString("deployment_url", null))
        assertEquals("kiosco", prefs.getString("app_type", null))
        assertEquals("https://tienda.pos-panel.example/kiosco", webView(activity).lastLoadedUrl)
    }

    @Test
    fun emptySubdomainReopensTheDialogAndTheDefaultChoiceIsDesk() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val first = ShadowDialog.getLatestDialog() as AlertDialog
        // With the field left empty, nothing is saved and a new dialog replaces the first.
        pressConfigurar(first)
        val second = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotSame(first, second)
        assertTrue(second.isShowing)
        assertFalse(prefs.contains("deployment_url"))

        second.findViewById<EditText>(R.id.etSubdomain)!!.setText("caja")
        pressConfigurar(second)
        // No radio button was touched, so the default type desk gives the path /desk.
        assertEquals("https://caja.pos-panel.example/desk", webView(activity).lastLoadedUrl)
    }

    @Test
    fun laterStartLoadsTheSavedDeploymentWithNoDialog() {
        saveDeployment()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A saved deployment skips the setup dialog entirely.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("https://tienda.pos-panel.example/desk", webView(activity).lastLoadedUrl)

        // The deployment's own links stay in the app; another site opens outside it, away from the bridge.
        val view = activity.findViewById<WebView>(R.id.webview)
        assertFalse(webView(activity).webViewClient.shouldOverrideUrlLoading(view, "https://tienda.pos-panel.example/ventas"))
        assertTrue(webView(activity).webViewClient.shouldOverrideUrlLoading(view, "https://otro.example/"))
        // The outside link leaves as a started activity whose data is the URL itself.
        assertEquals("https://otro.example/", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun withoutPermissionTheStartAsksForTheCameraAndADenialLeavesScanningOff() {
        saveDeployment()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no grant, the start asks for CAMERA with request code 100; the other tests reply
        // with that same code.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(100, request.requestCode)
        assertArrayEquals(arrayOf(CAMERA), request.requestedPermissions)
        assertNull(camera(activity))

        // A denial leaves the camera unopened, while the page stays loaded.
        activity.onRequestPermissionsResult(100, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(camera(activity))
        assertEquals("https://tienda.pos-panel.example/desk", webView(activity).lastLoadedUrl)
    }

    @Test
    fun aGrantStartsTheScannerAndTheCamera() {
        saveDeployment()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Granted before the result is delivered, so the permission state agrees with the GRANTED
        // value passed in.
        grantCamera()
        activity.onRequestPermissionsResult(100, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))

        val camera = camera(activity)!!
        assertTrue(shadowOf(camera).isPreviewing)
        // Moves the clock, which the instrumented app reads, one second ahead so this frame falls
        // outside the 300 ms decode gap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        shadowOf(camera).invokePreviewCallback(frame("A-1"))
        // The decoded text reaches the page as a buscarCodigoSunmi call run through
        // evaluateJavascript.
        assertTrue(webView(activity).lastEvaluatedJavascript.contains("buscarCodigoSunmi(\"A-1\")"))
    }

    @Test
    fun scannedCodesReachThePageOnceAndBeepWhenThePageTakesThem() {
        saveDeployment()
        grantCamera()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val page = webView(controller.get())
        val camera = camera(controller.get())!!
        // The preview is set to 1280 wide, which matches the frames built by frame().
        assertEquals(1280, camera.parameters.previewSize.width)

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // A blank frame decodes to nothing, so no script is run.
        shadowOf(camera).invokePreviewCallback(frame(null))
        assertNull(page.lastEvaluatedJavascript)

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        shadowOf(camera).invokePreviewCallback(frame("7501234567893"))
        assertTrue(page.lastEvaluatedJavascript.contains("buscarCodigoSunmi(\"7501234567893\")"))
        val answer = page.lastEvaluatedJavascriptCallback
        // The callback gets the page's answer: "false" gives no tone, and "true" below plays
        // exactly one.
        answer.onReceiveValue("false")
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        answer.onReceiveValue("true")
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)

        // Within 300 ms of the last frame even another code is not decoded.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        shadowOf(camera).invokePreviewCallback(frame("B-2"))
        // The same code again within 2000 ms is dropped.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        // B-2 came at +100 ms and this frame at +600 ms, which is past the 300 ms gap. The code
        // was sent 600 ms ago, under 2000 ms, so it is dropped and the callback stays the same.
        shadowOf(camera).invokePreviewCallback(frame("7501234567893"))
        assertSame(answer, page.lastEvaluatedJavascriptCallback)
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        // Now 2100 ms have passed since the code was sent, so it goes to the page again with a new
        // callback.
        shadowOf(camera).invokePreviewCallback(frame("7501234567893"))
        assertNotSame(answer, page.lastEvaluatedJavascriptCallback)

        // Pausing releases the camera and clears the field.
        controller.pause()
        assertTrue(shadowOf(camera).isReleased)
        assertNull(camera(controller.get()))
    }

    /** A 1280x720 preview frame (NV21) that shows the code, or nothing when code is null. */
    private fun frame(code: String?): ByteArray {
        // An NV21 frame is 1280*720 luminance bytes plus half as many chroma bytes, 1,382,400 in
        // all. -1 (0xFF) makes every pixel white.
        val data = ByteArray(1280 * 720 * 3 / 2) { -1 }
        // An 800x200 Code 128 matrix; a null code returns the blank frame.
        val bits = code?.let { MultiFormatWriter().encode(it, BarcodeFormat.CODE_128, 800, 200) } ?: return data
        for (y in 0 until bits.height) for (x in 0 until bits.width) {
            // Dark modules are set to 0 in the luminance plane, offset (1280-800)/2 = 240 from the
            // left and (720-200)/2 = 260 from the top, so the code is centred. The index is row *
            // 1280 + column.
            if (bits[x, y]) data[(y + 260) * 1280 + x + 240] = 0
        }
        return data
    }
}
