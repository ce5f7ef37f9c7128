/*
 * Wraps ImageScanner for MainActivity: initializeScanner builds the scanner and a reusable
 * 1280×720 Y800 Image and applies fixed settings, decodeFrame runs one frame through them and
 * returns the first symbol's text or null, and destroyScanner frees the scanner. Exceptions from
 * initialization and destruction are logged rather than thrown.
 */
package com.ralretia.opendeskpro

import android.util.Log

import com.sunmi.camerascan.Image
import com.sunmi.camerascan.ImageScanner

class SunmiScannerCore {

    private lateinit var scanner: ImageScanner
    private lateinit var source: Image
    private val TAG = "SunmiScannerCore"
    /**
     * The frame size; MainActivity.startCamera sets the camera preview to it.
     */
    val previewSizeWidth = 1280
    val previewSizeHeight = 720
    fun initializeScanner() {
        try {
            scanner = ImageScanner()
            source = Image(previewSizeWidth, previewSizeHeight, "Y800")
            configureScanner()
            Log.i(TAG, "Scanner inicializado")
        } catch (e: Exception) {
            Log.e(TAG, "Error al inicializar scanner: ${e.message}")
        }
    }
    private fun configureScanner() {
        scanner.setConfig(0, 512, 0)
        scanner.setConfig(52, 0, 1)
        scanner.setConfig(16, 0, 1)
        scanner.setConfig(13, 0, 1)
        scanner.setConfig(9, 0, 1)
        scanner.setConfig(12, 0, 1)
        scanner.setConfig(19, 0, 1)
        scanner.setConfig(50, 0, 0)
    }
    fun decodeFrame(data: ByteArray?): String? {
        if (data == null) return null
        source.setData(data)
        val result = scanner.scanImage(source)
        // A positive scan count is needed before results are read; zero or below, or an empty
        // result list, gives null.
        if (result > 0) {
            scanner.results.firstOrNull()?.let {
                return it.result
            }
        }
        return null
    }
    fun destroyScanner() {
        try {
            scanner.destroy()
        } catch (e: Exception) {
            Log.e(TAG, "Error al destruir scanner", e)
        }
    }
}
