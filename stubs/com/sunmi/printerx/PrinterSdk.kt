/*
 * Stand-in for the vendor's printer and customer-display SDK and for the device it drives: no
 * registry serves the SDK. It reports one default printer, and each call that would reach the
 * paper or the display is written to android.util.Log under the tag "SunmiPrinter".
 */
package com.sunmi.printerx

import android.content.Context
import android.util.Log
import com.sunmi.printerx.enums.Command
import com.sunmi.printerx.enums.DividingLine
import com.sunmi.printerx.style.BarcodeStyle
import com.sunmi.printerx.style.BaseStyle
import com.sunmi.printerx.style.TextStyle

class SdkException(message: String) : Exception(message)

class PrinterSdk private constructor() {

    interface PrinterListen {
        fun onDefPrinter(printer: Printer)
        fun onPrinters(printers: List<Printer>)
    }

    fun getPrinter(context: Context, listen: PrinterListen) {
        val printer = Printer()
        listen.onDefPrinter(printer)
        listen.onPrinters(listOf(printer))
    }

    class Printer {
        fun lcdApi() = LcdApi()
        fun lineApi() = LineApi()
    }

    class LcdApi {
        fun config(command: Command) = device("lcd $command")
        fun showDigital(text: String) = device("lcd text: $text")
    }

    class LineApi {
        fun initLine(style: BaseStyle) = device("line ${style.align}")
        fun printText(text: String, style: TextStyle) = device("text ${style.align} ${style.textSize}: $text")
        fun printTexts(texts: Array<String>, weights: IntArray, styles: Array<TextStyle>) =
            device("texts ${weights.joinToString(":")}: ${texts.joinToString(" | ")}")
        fun printDividingLine(line: DividingLine, height: Int) = device("dividing $line $height")
        fun printBarCode(data: String, style: BarcodeStyle) =
            device("barcode ${style.align} ${style.dotWidth}x${style.barHeight} ${style.readable}: $data")
        fun autoOut() = device("cut")
    }

    companion object {
        const val TAG = "SunmiPrinter"
        private val instance = PrinterSdk()

        @JvmStatic
        fun getInstance() = instance

        private fun device(what: String) {
            Log.i(TAG, what)
        }
    }
}
