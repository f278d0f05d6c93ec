/*
 * Tests the mostrar screen. It lists the budgets from the file in a spinner, shows the chosen one
 * as text columns, and offers menu items to create the PDF, view it and open modificar. PDFs are
 * written beside the budget file as jalnenia/<name>.pdf and read back with iText's PdfReader to
 * check page counts and text. conLineas builds budgets of any length to exercise the page layout.
 * Some lengths make the screen ask first, in a dialog with separados and juntos buttons.
 */
package com.jalnenia.mateo.generadorpresupuestos;

import static com.jalnenia.mateo.generadorpresupuestos.Apoyo.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Spinner;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MostrarTest {

    private static String conLineas(int lineas, String concepto) {
        StringBuilder texto = new StringBuilder("pre_Larg|1|5 de marzo de 2026|Largo|Calle 3;pre_Larg|2|Cuenca|6|Z;");
        // Each row is 1 × 2, so n rows total 2n. Thirty rows give 60 €, and the 72.6 € checked
        // later is 60 plus 21%.
        for (int i = 1; i <= lineas; i++) texto.append("pre_Larg|3|1|" + concepto + " " + i + "|2;");
        return texto.toString();
    }

    private static File archivoPdf(String nombre) {
        return new File(Environment.getExternalStorageDirectory(), "jalnenia/" + nombre + ".pdf");
    }

    private static PdfReader pdf(String nombre) throws Exception {
        return new PdfReader(archivoPdf(nombre).getPath());
    }

    private static void crearPdf(mostrar pantalla) {
        shadowOf(pantalla).clickMenuItem(R.id.action_settings1);
    }

    @Test
    public void listaLosPresupuestos() throws Exception {
        mostrar pantalla = mostrarPresupuesto(GARCIA + LOPEZ, "pre_Garc");
        Spinner spinner = (Spinner) pantalla.findViewById(R.id.vista03);
        assertEquals(2, spinner.getCount());
        // Columns are joined with newlines: the concept indented three spaces, the quantity, the
        // price as typed, and the amount with two decimals. Here 2 × 12.50 = 25.00 and 1 × 10 =
        // 10.00, for 35.00 €.
        assertEquals("   Tabique\n   Pintura\n", texto(pantalla, R.id.vistas16));
        assertEquals("2\n1\n", texto(pantalla, R.id.vistas17));
        assertEquals("12.50\n10\n", texto(pantalla, R.id.vistas18));
        assertEquals("25.00\n10.00\n", texto(pantalla, R.id.vistas19));
        assertEquals("35.00 €", texto(pantalla, R.id.vista05));

        pantalla = mostrarPresupuesto(GARCIA + LOPEZ, "pre_Lope");
        assertEquals("   Alicatado\n", texto(pantalla, R.id.vistas16));
        // 4 × 20 = 80.00.
        assertEquals("80.00 €", texto(pantalla, R.id.vista05));

        // Back leaves mostrar and starts the menu.
        pantalla.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ActivityJalnenia.class.getName(), shadowOf(pantalla).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void crearElPdf() throws Exception {
        mostrar pantalla = mostrarPresupuesto(GARCIA + LOPEZ, "pre_Garc");
        crearPdf(pantalla);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("separados", dialogo.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("juntos", dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The separados answer is the one whose output is checked below as a single page.
        responder(DialogInterface.BUTTON_POSITIVE);
        assertEquals("El PDF fue creado", ShadowToast.getTextOfLatestToast());

        PdfReader lector = pdf("pre_Garc");
        assertEquals(1, lector.getNumberOfPages());
        String pagina = PdfTextExtractor.getTextFromPage(lector, 1);
        for (String dato : new String[] {"Garcia", "Calle Mayor 1", "Madrid", "600000000", "12345678Z", "5 de marzo de 2026",
                "Tabique", "12.50 €", "25 €", "Pintura", "10 €", "35 €", "7.35 €", "42.35 €"}) {
            assertTrue(dato + " en " + pagina, pagina.contains(dato));
        }
        // Only the chosen budget goes into its PDF.
        assertTrue(!pagina.contains("Lopez"));
    }

    @Test
    public void pdfDeDosPaginas() throws Exception {
        mostrar pantalla = mostrarPresupuesto(conLineas(30, "Linea"), "pre_Larg");
        // Thirty rows bring no dialog, so the toast follows the menu click directly.
        crearPdf(pantalla);
        assertEquals("El PDF con dos paginas fue creado", ShadowToast.getTextOfLatestToast());
        PdfReader lector = pdf("pre_Larg");
        assertEquals(2, lector.getNumberOfPages());
        // Rows 1 to 17 fit on page 1, and rows 18 to 30 go with the totals on page 2.
        assertTrue(PdfTextExtractor.getTextFromPage(lector, 1).contains("Linea 17"));
        String segunda = PdfTextExtractor.getTextFromPage(lector, 2);
        assertTrue(segunda, segunda.contains("Linea 18") && segunda.contains("Linea 30") && segunda.contains("60 €") && segunda.contains("72.6 €"));
    }

    @Test
    public void conceptoSinEspaciosSeParte() throws Exception {
        String x = "x".repeat(60);
        mostrar pantalla = mostrarPresupuesto(CABECERA_GARCIA + "pre_Garc|3|1|Tabique " + x + "|2;", "pre_Garc");
        // The 60-character word has no space to break at, so it is cut into 44 x's on the second
        // line and 16 on the third, each after the indent shown.
        assertEquals("   Tabique\n           " + x.substring(16) + "\n          " + x.substring(44) + "\n", texto(pantalla, R.id.vistas16));
        crearPdf(pantalla);
        responder(DialogInterface.BUTTON_POSITIVE);
        assertEquals("El PDF fue creado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sinPresupuestosElMenuNoHaceNada() throws Exception {
        mostrar pantalla = desdeMenu(R.id.mostrar);
        // On a screen opened without writing a budget file first, none of the three menu items
        // starts an activity or shows a dialog.
        for (int id : new int[] {R.id.action_settings, R.id.action_settings1, R.id.action_settings2}) shadowOf(pantalla).clickMenuItem(id);
        assertNull(shadowOf(pantalla).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void verElPdf() throws Exception {
        mostrar pantalla = mostrarPresupuesto(GARCIA, "pre_Garc");
        shadowOf(pantalla).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(pantalla).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        // The viewer intent points at the budget's PDF through a file URI.
        assertEquals(Uri.fromFile(archivoPdf("pre_Garc")), intent.getData());

        // checkActivities(true) makes Robolectric throw ActivityNotFoundException when no activity
        // matches an intent. The second click therefore takes the no-viewer path and shows the
        // toast.
        shadowOf(pantalla.getApplication()).checkActivities(true);
        shadowOf(pantalla).clickMenuItem(R.id.action_settings);
        assertEquals("No ahi aplicacion para ver PDF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void plantillaSegunLineas() throws Exception {
        String[] conceptos = {"Linea",
                "Concepto largo de dos lineas que pasa de los cincuenta y cinco caracteres",
                "Concepto muy largo de tres lineas que pasa de los cincuenta y cinco caracteres y tambien de los ciento diez del todo",
                "Concepto larguisimo de cuatro lineas que pasa de los cincuenta y cinco caracteres, de los ciento diez y tambien de los ciento sesenta y cinco caracteres del todo para llegar"};
        // {lineas, concepto, boton ("separados", "juntos" or -1 for no dialog), paginas}; the last four are the
        // budgets that count exactly 25 or 70 lines, with and without a blank line between rows
        int[][] casos = {{5, 0, 1, 1}, {5, 0, 0, 1}, {20, 0, 1, 2}, {20, 0, 0, 1}, {18, 1, 1, 2}, {40, 0, 1, 3}, {40, 0, 0, 2}, {25, 2, 0, 3},
                {5, 3, 1, 2}, {25, 0, -1, 2}, {35, 0, 1, 3}, {35, 1, 0, 3}};
        for (int[] caso : casos) {
            // Deleting the last PDF and resetting the dialogs keeps each case's page count and
            // dialog check from reading the previous case's results.
            archivoPdf("pre_Larg").delete();
            ShadowAlertDialog.reset();
            mostrar pantalla = mostrarPresupuesto(conLineas(caso[0], conceptos[caso[1]]), "pre_Larg");
            crearPdf(pantalla);
            if (caso[2] < 0) assertNull(ShadowAlertDialog.getLatestAlertDialog());
            else responder(caso[2] == 1 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
            // Example: {20, 0, 1, 2} is 20 one-line rows answered separados, giving two pages,
            // while {20, 0, 0, 1}, answered juntos, fits on one.
            assertEquals(caso[0] + " lineas", caso[3], pdf("pre_Larg").getNumberOfPages());
        }
    }

    @Test
    public void anchoDeLineaSegunMayusculas() throws Exception {
        mostrar pantalla = mostrarPresupuesto(GARCIA, "pre_Garc");
        // longitud_cadena sets the public field espacio from its argument. "ABCdefg" gives 40,
        // "Abcdefg" gives 55, and the empty string gives 40 again.
        pantalla.longitud_cadena("ABCdefg");
        assertEquals(40, pantalla.espacio);
        pantalla.longitud_cadena("Abcdefg");
        assertEquals(55, pantalla.espacio);
        pantalla.longitud_cadena("");
        assertEquals(40, pantalla.espacio);
    }
}
