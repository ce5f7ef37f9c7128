/*
 * Takes sale tickets and queue-turn tickets as JSON strings from WebView JavaScript and prints
 * them on a Sunmi printer. It also sends text to the printer's customer display. Each exposed
 * method asks PrinterSdk for the default printer, and all output happens inside the onDefPrinter
 * callback, after that printer is stored in selectPrinter. The ticket methods decode the JSON into
 * the nested serializable classes declared below, then print the sections in a fixed order, skip
 * empty strings, and finish with autoOut. Decoding failures are logged, and SdkException from
 * getPrinter is printed as a stack trace.
 */
package com.ralretia.opendeskpro

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.SdkException
import com.sunmi.printerx.enums.Align
import com.sunmi.printerx.enums.Command
import com.sunmi.printerx.enums.DividingLine
import com.sunmi.printerx.enums.HumanReadable
import com.sunmi.printerx.style.BarcodeStyle
import com.sunmi.printerx.style.BaseStyle
import com.sunmi.printerx.style.TextStyle
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Holds the context that PrinterSdk.getPrinter needs and a printer reference. Each exposed method
 * overwrites that reference with the default printer it receives, so these methods never read the
 * value passed to the constructor.
 */
class SunmiBridge(
    val context: Context,
    var selectPrinter: PrinterSdk.Printer?
) {
    /**
     * Callable from page JavaScript; it shows textoPantalla on the printer's LCD through
     * showDigital. If lcdApi returns null, the safe calls skip every lcd step, so nothing is shown
     * and no error is raised.
     */
    @JavascriptInterface
    fun actualizarPantallaSunmi(textoPantalla: String) {
        try {
            // Only onDefPrinter does any work, and the list given to onPrinters is ignored, so
            // output always goes to the default printer.
            PrinterSdk.getInstance().getPrinter(context, object : PrinterSdk.PrinterListen {
                override fun onDefPrinter(printer: PrinterSdk.Printer) {
                    selectPrinter = printer
                    val lcd = selectPrinter?.lcdApi()

                    lcd?.config(Command.INIT)       // Inicializa la pantalla
                    lcd?.config(Command.CLEAR)  // Limpia el contenido anterior
                    lcd?.showDigital(textoPantalla)
                }

                override fun onPrinters(printers: List<PrinterSdk.Printer>) {}
            })
        } catch (e: SdkException) {
            // The exception is printed, not rethrown, so the JavaScript caller gets no sign that
            // the display update failed.
            e.printStackTrace()
        }
    }

    // Recibe el ticket completo y lo imprime línea por línea
    @JavascriptInterface
    fun imprimirTicketSunmi(jsonString: String) {
        // One outer try covers both decoding and printing. Any exception other than SdkException,
        // including malformed JSON or a missing field, ends as a log line, and nothing is printed.
        try {
            // ignoreUnknownKeys lets the page send extra properties. No TicketSunmi property has a
            // default, though, so each one must be present and non-null, or decodeFromString
            // throws before a printer is requested.
            val json = Json { ignoreUnknownKeys = true }
            val ticket = json.decodeFromString<TicketSunmi>(jsonString)
            try {
                PrinterSdk.getInstance().getPrinter(context, object : PrinterSdk.PrinterListen {
                    override fun onDefPrinter(printer: PrinterSdk.Printer) {
                        selectPrinter = printer
                        val api = selectPrinter?.lineApi()

                        // Estilos para todo el ticket
                        val startStyle = BaseStyle.getStyle().setAlign(Align.CENTER)
                        // The three text styles are built once and reused by every printText call.
                        // Each section's initLine gets a fresh BaseStyle whose alignment matches
                        // the text style used in that section.
                        val centerStyle = TextStyle.getStyle().setAlign(Align.CENTER)
                        val leftStyle = TextStyle.getStyle().setAlign(Align.LEFT)
                        val rightStyle = TextStyle.getStyle().setAlign(Align.RIGHT)
                        val barcodeStyle = BarcodeStyle.getStyle()
                            .setAlign(Align.CENTER)
                            .setDotWidth(2)
                            .setBarHeight(100)
                            .setReadable(HumanReadable.POS_TWO)

                        // Inicializar impresion
                        api?.initLine(startStyle)
                        // Each header field prints only when it is not empty, so an unset field
                        // leaves no blank line. The test compares only against "", so a string of
                        // spaces still prints.
                        if(ticket.nombreComercial != "") {
                            api?.printText(ticket.nombreComercial, centerStyle)
                        }
                        if(ticket.razonSocial != "") {
                            api?.printText(ticket.razonSocial, centerStyle)
                        }
                        if(ticket.rfc != "") {
                            api?.printText(ticket.rfc, centerStyle)
                        }
                        if(ticket.regimenFiscal != "") {
                            api?.printText(ticket.regimenFiscal, centerStyle)
                        }
                        if(ticket.telefono != "") {
                            api?.printText(ticket.telefono, centerStyle)
                        }
                        if(ticket.domicilio != "") {
                            api?.printText(ticket.domicilio, centerStyle)
                        }
                        if(ticket.canalVenta != "") {
                            api?.printText(ticket.canalVenta, centerStyle)
                        }

                        // Usuario y Cliente
                        api?.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                        if(ticket.usuario != "") {
                            api?.printText("Usuario: " + ticket.usuario, leftStyle)
                        }
                        if(ticket.cliente != "") {
                            api?.printText("Cliente: " + ticket.cliente, leftStyle)
                        }

                        // Productos
                        api?.printDividingLine(DividingLine.EMPTY, 30)
                        // This is the column header row: "Producto" at the left and "Subtotal" at
                        // the right. It uses the same weights and styles as each product's
                        // quantity row below, so the columns line up.
                        api?.printTexts(arrayOf("Producto", "Subtotal"), intArrayOf(1, 1), arrayOf(leftStyle, rightStyle))
                        api?.printDividingLine(DividingLine.SOLID, 2)
                        // Each product prints its name and an optional description. Then comes a
                        // two-column row with the SKU on the left and quantity by unit price on
                        // the right, followed by its metrage lines, its lot lines and the optional
                        // subscription text.
                        for (producto in ticket.productos) {
                            api?.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                            api?.printText(producto.nombre, leftStyle)
                            if(producto.descripcion != "") {
                                api?.printText(producto.descripcion, leftStyle)
                            }
                            // Quantity and price are joined as received, with no number
                            // formatting. For cantidad "2" and precioUnitario "15.00", the right
                            // column reads "2x 15.00".
                            api?.printTexts(arrayOf(producto.sku, producto.cantidad + "x " + producto.precioUnitario), intArrayOf(1, 1), arrayOf(leftStyle, rightStyle))

                            api?.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                            for (metrajes in producto.metrajes) {
                                // The Int and Double values become text through Kotlin's toString.
                                // For example, cantidad 3, ancho 1.5 and largo 2.0 print as "3 -
                                // 1.5x2.0", keeping the trailing ".0".
                                api?.printText(metrajes.cantidad.toString() + " - " + metrajes.ancho + "x" + metrajes.largo, leftStyle)
                            }
                            for (lotes in producto.lotes) {
                                // A lot with cantidad 4, numeroLote "L7" and caducidad "X" prints
                                // "4 - L7 X"; the expiry text is not reformatted.
                                api?.printText(lotes.cantidad.toString() + " - " + lotes.numeroLote + " " + lotes.caducidad, leftStyle)
                            }

                            if(producto.suscripcion != "") {
                                api?.printText(producto.suscripcion, leftStyle)
                            }
                        }

                        api?.printDividingLine(DividingLine.EMPTY, 30)

                        api?.initLine(BaseStyle.getStyle().setAlign(Align.RIGHT))
                        if(ticket.subtotal != "") {
                            api?.printText("Subtotal: " + ticket.subtotal, rightStyle)
                        }
                        if(ticket.descuento != "") {
                            api?.printText("Descuento: " + ticket.descuento, rightStyle)
                        }
                        if(ticket.envio != "") {
                            api?.printText("Envío: " + ticket.envio, rightStyle)
                        }
                        // Taxes print in list order between shipping and total. There is no empty
                        // check, so a tax named "Tax" with an empty total still prints "Tax: ".
                        for (impuestos in ticket.impuestos) {
                            api?.printText(impuestos.nombre + ": " + impuestos.total, rightStyle)
                        }
                        if(ticket.total != "") {
                            api?.printText("Total: " + ticket.total, rightStyle)
                        }

                        api?.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                        if(ticket.importeConLetra != "") {
                            api?.printText(ticket.importeConLetra, leftStyle)
                        }

                        // Abonos y saldo
                        api?.printDividingLine(DividingLine.SOLID, 2)

                        api?.initLine(BaseStyle.getStyle().setAlign(Align.RIGHT))
                        // A payment is skipped only when its estatus is exactly "CANCELADO". Any
                        // other value, including a different letter case, prints as "[method]
                        // amount".
                        for (abonos in ticket.abonos) {
                            if(abonos.estatus != "CANCELADO") {
                                api?.printText("[" + abonos.metodoPago + "] " + abonos.monto, rightStyle)
                            }
                        }
                        // Whether the saldo line prints depends on the list size, not on how many
                        // payments were printed. With a single cancelled payment, no payment line
                        // appears, but "Saldo:" still prints if saldo is not empty.
                        if (ticket.abonos.size > 0) {
                            if(ticket.saldo != "") {
                                api?.printText("Saldo: " + ticket.saldo, rightStyle)
                            }
                        }

                        // Pie de pagina y folio
                        api?.printDividingLine(DividingLine.EMPTY, 30)

                        // The header's centered base style is reused for the footer, the barcode
                        // and the date. The barcode encodes ticket.id as text, so id 1523 gives
                        // "1523".
                        api?.initLine(startStyle)
                        if(ticket.piePagina != "") {
                            api?.printText(ticket.piePagina, centerStyle)
                        }

                        // Espacio vertical
                        api?.printDividingLine(DividingLine.EMPTY, 30)

                        // Imprimir código de barras a partir del ID de la venta
                        api?.printBarCode(ticket.id.toString(), barcodeStyle)

                        // Imprimir la fecha de la venta
                        if(ticket.fecha != "") {
                            api?.printText(ticket.fecha, centerStyle)
                        }

                        // Corte final
                        api?.autoOut()
                    }

                    override fun onPrinters(printers: List<PrinterSdk.Printer>) {}
                })
            } catch (e: SdkException) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            Log.e("SunmiBridge", "Error al parsear el ticket: ${e.message}")
        }
    }

    // Recibe el ticket de turno completo y lo imprime línea por línea
    @JavascriptInterface
    fun imprimirTicketTurnoSunmi(jsonString: String) {
        // Follows the same pattern as the sale ticket: decoding errors and non-SDK exceptions are
        // logged here, while SdkException from getPrinter is printed in the inner catch.
        try {
            val json = Json { ignoreUnknownKeys = true }
            // Every TicketTurnoSunmi property must be present in the JSON, not only the ones that
            // are printed.
            val ticket = json.decodeFromString<TicketTurnoSunmi>(jsonString)
            try {
                PrinterSdk.getInstance().getPrinter(context, object : PrinterSdk.PrinterListen {
                    override fun onDefPrinter(printer: PrinterSdk.Printer) {
                        selectPrinter = printer
                        val api = selectPrinter?.lineApi()

                        // Estilos para todo el ticket
                        val startStyle = BaseStyle.getStyle().setAlign(Align.CENTER)
                        val centerStyle = TextStyle.getStyle().setAlign(Align.CENTER)
                        // This is the only style here with a text size set. It is used for the
                        // ticket code, which sits between two blank separators.
                        val bigStyle = TextStyle.getStyle().setAlign(Align.CENTER).setTextSize(48)

                        // Nombre comercial y servicio centrados
                        api?.initLine(startStyle)
                        if(ticket.nombreComercial != "") {
                            api?.printText(ticket.nombreComercial, centerStyle)
                        }
                        if(ticket.servicio != "") {
                            api?.printText(ticket.servicio, centerStyle)
                        }

                        // Espacio antes del código grande
                        api?.printDividingLine(DividingLine.EMPTY, 40)

                        // Código de ticket en tamaño grande
                        if(ticket.codigo != "") {
                            // When codigo is empty this is skipped, and the two blank separators
                            // print back to back.
                            api?.printText(ticket.codigo, bigStyle)
                        }

                        // Espacio después del código grande
                        api?.printDividingLine(DividingLine.EMPTY, 40)

                        // Pie de página y lugar de impresión
                        if(ticket.piePagina != "") {
                            api?.printText(ticket.piePagina, centerStyle)
                        }
                        if(ticket.impresoEn != "") {
                            api?.printText(ticket.impresoEn, centerStyle)
                        }

                        // Corte final
                        api?.autoOut()
                    }

                    override fun onPrinters(printers: List<PrinterSdk.Printer>) {}
                })
            } catch (e: SdkException) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            Log.e("SunmiBridge", "Error al parsear el ticket de turno: ${e.message}")
        }
    }

    /**
     * Mirrors the JSON the page sends for a sale ticket. Amounts are strings printed verbatim, and
     * id is an Int used for the barcode. Any list may be empty, in which case its loop prints
     * nothing.
     */
    @Serializable
    data class TicketSunmi(
        val nombreComercial: String,
        val razonSocial: String,
        val rfc: String,
        val regimenFiscal: String,
        val telefono: String,
        val domicilio: String,
        val canalVenta: String,
        val usuario: String,
        val cliente: String,
        val productos: List<Producto>,
        val subtotal: String,
        val descuento: String,
        val envio: String,
        val impuestos: List<Impuestos>,
        val total: String,
        val importeConLetra: String,
        val abonos: List<Abonos>,
        val saldo: String,
        val piePagina: String,
        val id: Int,
        val fecha: String
    )

    /**
     * A single line item. cantidad and precioUnitario are text rather than numbers, so no
     * arithmetic is done on them before printing.
     */
    @Serializable
    data class Producto(
        val sku: String,
        val nombre: String,
        val descripcion: String,
        val cantidad: String,
        val precioUnitario: String,
        val importe: String,
        val lotes: List<Lotes>,
        val metrajes: List<Metrajes>,
        val suscripcion: String
    )

    /**
     * cantidad is an Int, so a fractional value in the JSON makes decoding of the whole ticket
     * fail.
     */
    @Serializable
    data class Lotes(val cantidad: Int, val numeroLote: String, val caducidad: String)

    /**
     * Width and length are Doubles, so whole values print with ".0" on the metrage line.
     */
    @Serializable
    data class Metrajes(val cantidad: Int, val ancho: Double, val largo: Double)

    @Serializable
    data class Impuestos(val nombre: String, val total: String)

    /**
     * estatus decides whether a payment is printed, and metodoPago and monto make up its printed
     * line.
     */
    @Serializable
    data class Abonos(val estatus: String, val usuarioCancelo: String, val motivoCancelacion: String, val fechaCancelacion: String, val usuarioAbono: String, val monto: String, val cambio: String, val metodoPago: String, val fechaAbono: String, val comentarios: String)

    /**
     * Payload for a queue-turn ticket. As with TicketSunmi, a missing field makes decoding fail
     * and nothing is printed.
     */
    @Serializable
    data class TicketTurnoSunmi(
        val tipo: String,
        val nombreComercial: String,
        val servicio: String,
        val consecutivoDiario: Int,
        val codigo: String,
        val impresoEn: String,
        val piePagina: String,
        val id: Int
    )
}
