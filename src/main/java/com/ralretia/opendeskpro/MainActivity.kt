/*
 * Hosts a web point-of-sale page in a WebView and feeds it codes read from the back camera. The
 * first start asks for a subdomain and a kiosco/desk type, stores them in preferences and builds
 * the page URL from them; later starts load it directly. While the activity is resumed a preview
 * runs offscreen, each frame that passes a 300 ms throttle is decoded by SunmiScannerCore, and a
 * new code is handed to the page's buscarCodigoSunmi function, with a beep when that function
 * exists.
 */
package com.ralretia.opendeskpro

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RadioGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.sunmi.printerx.PrinterSdk

import org.json.JSONObject

class MainActivity : AppCompatActivity(), Camera.PreviewCallback {

    private lateinit var webView: WebView
    private var camera: Camera? = null
    private var toneGenerator: ToneGenerator? = null

    private val scannerCore = SunmiScannerCore()

    private var surfaceTexture: SurfaceTexture? = null

    private var isScannerInitialized = false

    var selectPrinter: PrinterSdk.Printer? = null
    private var sunmiBridge: SunmiBridge? = null

    /**
     * lastFrameTime starts at 0, so the first frame always passes the throttle; both intervals
     * below are milliseconds compared with System.currentTimeMillis differences.
     */
    private var lastFrameTime: Long = 0
    private var lastResult: String? = null
    private var lastResultTime: Long = 0
    private val DUPLICATE_TIMEOUT = 2000
    private val FRAME_INTERVAL = 300

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)
        // Must be created before setupWebView, which registers it with !! and would throw if it
        // were still null.
        sunmiBridge = SunmiBridge(this, selectPrinter)

        setupWebView()
        
        // Inicializar Scanner solo si tenemos permiso
        if (hasCameraPermission()) {
            initScannerLogic()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 100)
        }
        
        toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)

        checkDeploymentAndLoad()
    }

    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun initScannerLogic() {
        // The flag makes the calls from onCreate, onResume and the permission result create the
        // scanner only once.
        if (!isScannerInitialized) {
            scannerCore.initializeScanner()
            isScannerInitialized = true
        }
    }

    private fun checkDeploymentAndLoad() {
        val sharedPref = getSharedPreferences("OpenDeskPrefs", Context.MODE_PRIVATE)
        val savedSubdomain = sharedPref.getString("deployment_url", null)
        val savedType = sharedPref.getString("app_type", null)

        // Both values must be saved; if either is missing the dialog is shown instead of loading a
        // page.
        if (savedSubdomain == null || savedType == null) {
            showConfigDialog()
        } else {
            initializeApp(savedSubdomain, savedType)
        }
    }

    private fun showConfigDialog() {
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.dialog_config, null)

        val etSubdomain = view.findViewById<TextInputEditText>(R.id.etSubdomain)
        val rgType = view.findViewById<RadioGroup>(R.id.rgType)

        MaterialAlertDialogBuilder(this)
            .setView(view)
            .setCancelable(false)
            .setPositiveButton("Configurar") { _, _ ->
                val subdomain = etSubdomain.text.toString().trim()
                val type = if (rgType.checkedRadioButtonId == R.id.rbKiosco) "kiosco" else "desk"

                // An empty or whitespace-only entry reopens the dialog, and since it can't be
                // cancelled no page loads until a subdomain is given.
                if (subdomain.isNotEmpty()) {
                    val sharedPref = getSharedPreferences("OpenDeskPrefs", Context.MODE_PRIVATE)
                    with (sharedPref.edit()) {
                        putString("deployment_url", subdomain)
                        putString("app_type", type)
                        apply()
                    }
                    initializeApp(subdomain, type)
                } else {
                    showConfigDialog()
                }
            }
            .show()
    }

    private fun initializeApp(deployment: String, type: String) {
        val url = "https://$deployment.pos-panel.example/$type"
        webView.loadUrl(url)
        sunmiBridge?.actualizarPantallaSunmi("")
    }

    private fun setupWebView() {
        val ws: WebSettings = webView.settings
        ws.javaScriptEnabled = true
        ws.domStorageEnabled = true
        ws.databaseEnabled = true
        ws.cacheMode = WebSettings.LOAD_DEFAULT
        // The interface is registered before initializeApp loads a page, so that page's scripts
        // see the object named sunmi.
        webView.addJavascriptInterface(sunmiBridge!!, "sunmi")
        // Only the deployment's own pages keep the bridge; a link to another site opens outside the app.
        // API 21-23 call only this form, and later levels reach it through the other one.
        webView.webViewClient = object : WebViewClient() {
            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                // Returning false lets the WebView load the link in place; the true below cancels
                // the in-app load after handing the link to another app, or after logging when
                // none can open it.
                if (uri.host == Uri.parse(view.url ?: "").host) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    Log.e("MainActivity", "Sin aplicación para abrir $url")
                }
                return true
            }
        }
        webView.webChromeClient = WebChromeClient()
    }

    //start camera
    private fun startCamera() {
        if (!hasCameraPermission()) return

        // Stays -1 when no back-facing camera exists, and the method then returns silently;
        // otherwise the first back camera in index order is used.
        var cameraId = -1
        try {
            val cameraInfo = Camera.CameraInfo()
            val numberOfCameras = Camera.getNumberOfCameras()

            for (i in 0 until numberOfCameras) {
                Camera.getCameraInfo(i, cameraInfo)
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i
                    break
                }
            }

            if (cameraId == -1) return

            camera = Camera.open(cameraId)

            surfaceTexture = SurfaceTexture(10)
            camera?.setPreviewTexture(surfaceTexture)

            val params = camera?.parameters
            // The preview must have the size of the scanner's frame buffer.
            params?.setPreviewSize(scannerCore.previewSizeWidth, scannerCore.previewSizeHeight)

            val fpsRanges = params?.supportedPreviewFpsRange
            fpsRanges?.let { ranges ->
                val bestRange = ranges.firstOrNull { it[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] <= 15000 } ?: ranges[0]
                params?.setPreviewFpsRange(bestRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], bestRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX])
            }

            // Changes on params reach the camera only when assigned back here; if the device
            // rejects a value this throws and the catch below logs it.
            camera?.parameters = params

            camera?.setPreviewCallback(this)

            camera?.startPreview()

        } catch (e: Exception) {
            Log.e("MainActivity", "Error al iniciar cámara", e)
        }
    }

    private fun stopCamera() {
        try {
            // Preview stops and the callback is cleared before release so no further frame reaches
            // onPreviewFrame; nulling the fields makes a second call, as from onPause then
            // onDestroy, do nothing.
            camera?.stopPreview()
            camera?.setPreviewCallback(null)

            camera?.release()
            camera = null

            surfaceTexture?.release()
            surfaceTexture = null
        } catch (e: Exception) {
            Log.e("MainActivity", "Error al detener cámara")
        }
    }

    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        val currentTime = System.currentTimeMillis()
        
        // Frames closer than FRAME_INTERVAL to the last handled one are dropped before decoding;
        // lastFrameTime moves even when nothing decodes, so at most one frame per 300 ms is
        // scanned.
        if (currentTime - lastFrameTime < FRAME_INTERVAL) return
        lastFrameTime = currentTime

        val result = scannerCore.decodeFrame(data)
        
        result?.let {
            // The same code is ignored for 2000 ms after it was last accepted: held in view and
            // checked every 300 ms, it passes at 0 ms, is skipped through 1800 ms and passes again
            // at 2100 ms; a different code passes at once.
            if (it == lastResult && (currentTime - lastResultTime) < DUPLICATE_TIMEOUT) return

            lastResult = it
            lastResultTime = currentTime

            runOnUiThread {
                // El código escaneado se pasa como literal de cadena escapado
                val script = "(function() { if(typeof buscarCodigoSunmi === 'function') {   buscarCodigoSunmi(${JSONObject.quote(it)});   return true; } return false; })();"

                // evaluateJavascript reports the script's value as JSON text, so "true" means
                // buscarCodigoSunmi existed and was called, and only then does the beep play.
                webView.evaluateJavascript(script) { result ->
                    if (result == "true") {
                        toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The camera opens on each resume and closes in onPause, so it is held only while the
        // activity is in the foreground.
        if (hasCameraPermission()) {
            initScannerLogic()
            startCamera()
        }
    }

    override fun onPause() {
        super.onPause()
        stopCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        // destroyScanner is called only when initializeScanner ran, since the scanner property is
        // lateinit.
        if (isScannerInitialized) {
            scannerCore.destroyScanner()
        }
        stopCamera()
        toneGenerator?.release()
    }
    
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 100 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initScannerLogic()
            startCamera()
        }
    }
}
