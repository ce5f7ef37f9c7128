/*
 * Replacement for the vendor's camera-scan decoder SDK, which no registry serves: it decodes the
 * grey (Y800) plane of a camera frame with ZXing. setConfig takes the vendor's symbology codes,
 * which nothing here defines; every format that ZXing reads is decoded.
 */
package com.sunmi.camerascan

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

class Image(val width: Int, val height: Int, val format: String) {
    internal var plane = ByteArray(width * height)

    fun setData(data: ByteArray) {
        plane = data
    }
}

class Symbol(val symbolName: String, val result: String)

class ImageScanner {
    private val reader = GenericMultipleBarcodeReader(MultiFormatReader())

    var results: List<Symbol> = emptyList()
        private set

    fun setConfig(symbology: Int, config: Int, value: Int) {}

    /** Returns how many symbols the image holds; they are then in results. */
    fun scanImage(image: Image): Int {
        val source = PlanarYUVLuminanceSource(image.plane, image.width, image.height, 0, 0, image.width, image.height, false)
        results = try {
            reader.decodeMultiple(BinaryBitmap(HybridBinarizer(source))).map { Symbol(it.barcodeFormat.name, it.text) }
        } catch (e: NotFoundException) {
            emptyList()
        }
        return results.size
    }

    fun destroy() {
        results = emptyList()
    }
}
