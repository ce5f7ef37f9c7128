/* Part of the stand-in for the vendor's printer SDK (see PrinterSdk.kt): the styles the app sets. */
package com.sunmi.printerx.style

import com.sunmi.printerx.enums.Align
import com.sunmi.printerx.enums.HumanReadable

/**
 * Plain style holders: each setter stores its value and returns the same object for chaining, and
 * every getStyle call builds fresh defaults.
 */
class BaseStyle {
    var align = Align.LEFT
    fun setAlign(align: Align) = apply { this.align = align }

    companion object {
        @JvmStatic
        fun getStyle() = BaseStyle()
    }
}

class TextStyle {
    var align = Align.LEFT
    var textSize = 24
    fun setAlign(align: Align) = apply { this.align = align }
    fun setTextSize(textSize: Int) = apply { this.textSize = textSize }

    companion object {
        @JvmStatic
        fun getStyle() = TextStyle()
    }
}

class BarcodeStyle {
    var align = Align.LEFT
    var dotWidth = 2
    var barHeight = 162
    var readable: HumanReadable? = null
    fun setAlign(align: Align) = apply { this.align = align }
    fun setDotWidth(dotWidth: Int) = apply { this.dotWidth = dotWidth }
    fun setBarHeight(barHeight: Int) = apply { this.barHeight = barHeight }
    fun setReadable(readable: HumanReadable) = apply { this.readable = readable }

    companion object {
        @JvmStatic
        fun getStyle() = BarcodeStyle()
    }
}
