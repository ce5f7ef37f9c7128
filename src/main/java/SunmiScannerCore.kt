/*
 * Wraps the camera-scan SDK's ImageScanner for single frames. initializeScanner must run first: it
 * creates the scanner and one reusable 1280×720 Y800 Image, then applies fixed settings. Each
 * decodeFrame loads bytes into that same Image and returns the first symbol's text or null;
 * destroyScanner frees the scanner.
 */
import android.util.Log

import com.sunmi.camerascan.Image
import com.sunmi.camerascan.ImageScanner

class SunmiScannerCore {
    private lateinit var scanner: ImageScanner
    private lateinit var source: Image
    private val TAG = "SunmiScannerCore"

    private val previewSizeWidth = 1280
    private val previewSizeHeight = 720

    fun initializeScanner() {
        Log.i("App", "Inicializando escaner")
        scanner = ImageScanner()
        // Inicializamos la imagen con la resolución y formato Y800 (Gris)
        source = Image(previewSizeWidth, previewSizeHeight, "Y800")
        configureScanner()
    }
    
    private fun configureScanner() {
        Log.i("App", "Configurando escaner")

        scanner.setConfig(0, 512, 0)
        scanner.setConfig(52, 0, 1)
        scanner.setConfig(52, 513, 2)

        scanner.setConfig(16, 0, 1)
        scanner.setConfig(50, 0, 0)

        scanner.setConfig(13, 0, 1)
        scanner.setConfig(9, 0, 1)
        scanner.setConfig(12, 0, 1)
        scanner.setConfig(19, 0, 1)
    }

    fun decodeFrame(data: ByteArray?): String? {
        Log.i("App", "Decodificando imagen")
        // A null frame returns null before the shared Image is touched.
        if (data == null) return null

        // Usamos la clase Image propia del SDK
        source.setData(data)

        // Escaneo
        val result = scanner.scanImage(source)

        // Results are read only after a positive scanImage return; zero or below falls through to
        // null.
        if (result > 0) {
            val syms = scanner.results
            // With several symbols in one frame only the first is returned, and an empty list also
            // gives null.
            syms.firstOrNull()?.let {
                val type = it.symbolName // El nombre del simbolo
                val scanResult = it.result
                Log.d(TAG, "Resultado encontrado - Tipo: $type, Valor: $scanResult")
                return scanResult
            }
        }
        return null
    }

    /**
     * Like decodeFrame, this throws if initializeScanner never ran, because scanner is lateinit.
     */
    fun destroyScanner() {
        scanner.destroy()
    }
}
