/*
 * Tests that act as the web page: they call the SunmiBridge object that MainActivity registers on
 * its WebView under "sunmi". They then compare what the printer stub logged under "SunmiPrinter"
 * with the expected sequence of line starts, alignments, text sizes, dividers, barcode and cut.
 * Errors are counted from ERROR-level logs under "SunmiBridge". Each ticket is a JSON string, and
 * a ticket missing a key must give one error and no output to the device.
 */
package com.ralretia.opendeskpro

import android.content.Context
import android.util.Log
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Plays the page: it calls the `sunmi` interface that MainActivity hands to its WebView. */
@RunWith(RobolectricTestRunner::class)
class SunmiBridgeTest {

    /**
     * Set in startTheApp before each test.
     */
    private lateinit var sunmi: SunmiBridge

    @Before
    fun startTheApp() {
        // Saves a deployment so the start goes straight to the page, with no setup dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("OpenDeskPrefs", Context.MODE_PRIVATE).edit()
            .putString("deployment_url", "tienda").putString("app_type", "desk").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        sunmi = shadowOf(activity.findViewById<WebView>(R.id.webview)).getJavascriptInterface("sunmi") as SunmiBridge
        // Drops the logs made during start-up, so only the bridge's output is compared.
        ShadowLog.clear()
    }

    /** What reached the paper or the display. */
    private fun device() = ShadowLog.getLogsForTag("SunmiPrinter").map { it.msg }

    /**
     * Only ERROR-level entries count, so informational logs from the bridge do not fail the tests.
     */
    private fun errors() = ShadowLog.getLogsForTag("SunmiBridge").filter { it.type == Log.ERROR }

    @Test
    fun customerDisplayIsClearedAndShowsTheText() {
        sunmi.actualizarPantallaSunmi("Total 150.00")
        // The display is initialised, then cleared, then shown the text, in that order.
        assertEquals(listOf("lcd INIT", "lcd CLEAR", "lcd text: Total 150.00"), device())
    }

    /**
     * One payment object that holds every key the bridge needs, with unused ones left blank.
     */
    private fun abono(metodo: String, monto: String, estatus: String) =
        """{"estatus":"$estatus","usuarioCancelo":"","motivoCancelacion":"","fechaCancelacion":"","usuarioAbono":"",""" +
            """"monto":"$monto","cambio":"","metodoPago":"$metodo","fechaAbono":"","comentarios":""}"""

    /**
     * Two products, one with a lot and one with a length measurement, and two payments, one of
     * them cancelled. The extra key "extra" checks that unknown keys do no harm.
     */
    private val ticket = """{"nombreComercial":"Ferreteria","razonSocial":"","rfc":"XAXX010101000","regimenFiscal":"",
        "telefono":"","domicilio":"","canalVenta":"","usuario":"ana","cliente":"","productos":[
        {"sku":"A1","nombre":"Tornillo","descripcion":"","cantidad":"2","precioUnitario":"15.00","importe":"30.00",
         "lotes":[{"cantidad":2,"numeroLote":"L7","caducidad":"2027-01"}],"metrajes":[],"suscripcion":""},
        {"sku":"B2","nombre":"Lona","descripcion":"","cantidad":"1","precioUnitario":"90.00","importe":"90.00",
         "lotes":[],"metrajes":[{"cantidad":3,"ancho":1.5,"largo":2}],"suscripcion":""}],
        "subtotal":"120.00","descuento":"20.00","envio":"","impuestos":[{"nombre":"IVA","total":"16.00"}],"total":"116.00",
        "importeConLetra":"","abonos":[${abono("EFECTIVO", "100.00", "PAGADO")},${abono("TARJETA", "50.00", "CANCELADO")}],
        "saldo":"16.00","piePagina":"Gracias","id":42,"fecha":"2026-12-16","extra":true}"""

    @Test
    fun saleTicketPrintsLineByLineWithTheBarcodeOfItsIdAndACut() {
        sunmi.imprimirTicketSunmi(ticket)
        // Blank fields such as razonSocial, telefono and envio print nothing, and the cancelled
        // TARJETA payment is left out. The largo value 2 prints as 2.0. The barcode carries the
        // ticket id 42 at dot width 2 and height 100, with the date below it.
        assertEquals(
            listOf(
                "line CENTER", "text CENTER 24: Ferreteria", "text CENTER 24: XAXX010101000",
                "line LEFT", "text LEFT 24: Usuario: ana",
                "dividing EMPTY 30", "texts 1:1: Producto | Subtotal", "dividing SOLID 2",
                "line LEFT", "text LEFT 24: Tornillo", "texts 1:1: A1 | 2x 15.00", "line LEFT", "text LEFT 24: 2 - L7 2027-01",
                "line LEFT", "text LEFT 24: Lona", "texts 1:1: B2 | 1x 90.00", "line LEFT", "text LEFT 24: 3 - 1.5x2.0",
                "dividing EMPTY 30", "line RIGHT", "text RIGHT 24: Subtotal: 120.00", "text RIGHT 24: Descuento: 20.00",
                "text RIGHT 24: IVA: 16.00", "text RIGHT 24: Total: 116.00", "line LEFT",
                "dividing SOLID 2", "line RIGHT", "text RIGHT 24: [EFECTIVO] 100.00", "text RIGHT 24: Saldo: 16.00",
                "dividing EMPTY 30", "line CENTER", "text CENTER 24: Gracias",
                "dividing EMPTY 30", "barcode CENTER 2x100 POS_TWO: 42", "text CENTER 24: 2026-12-16", "cut"
            ),
            device()
        )
        assertTrue(errors().isEmpty())
    }

    @Test
    fun saleTicketWithAMissingKeyIsLoggedAndNothingPrinted() {
        // Removing only "id" gives one error and no output at all, so the whole ticket is read
        // before the first line goes out.
        sunmi.imprimirTicketSunmi(ticket.replace("\"id\":42,", ""))
        assertEquals(1, errors().size)
        assertTrue(device().isEmpty())
    }

    @Test
    fun shiftTicketPrintsTheCodeInBigTypeAndBadJsonIsLogged() {
        // The code C-007 prints at size 48 between empty dividers of height 40. tipo and
        // consecutivoDiario are not printed, and piePagina comes before impresoEn.
        sunmi.imprimirTicketTurnoSunmi(
            """{"tipo":"turno","nombreComercial":"Clinica","servicio":"Caja","consecutivoDiario":7,"codigo":"C-007",
               "impresoEn":"Sucursal Centro","piePagina":"Espere su turno","id":9}"""
        )
        assertEquals(
            listOf(
                "line CENTER", "text CENTER 24: Clinica", "text CENTER 24: Caja", "dividing EMPTY 40",
                "text CENTER 48: C-007", "dividing EMPTY 40", "text CENTER 24: Espere su turno",
                "text CENTER 24: Sucursal Centro", "cut"
            ),
            device()
        )
        ShadowLog.clear()
        // JSON that holds only codigo lacks the other keys, so it is logged once as an error and
        // nothing prints.
        sunmi.imprimirTicketTurnoSunmi("{\"codigo\":\"C-008\"}")
        assertEquals(1, errors().size)
        assertTrue(device().isEmpty())
    }
}
