/*
 * Covers crear2 as reached from the menu through crear1. The tests check the budget name it
 * derives from the client, the price bases it loads before signalling with a toast, and searching
 * and choosing items. They also check entering rows, saving to the budget file, and leaving only
 * after confirmation. Each test starts from nuevoPresupuesto, which waits for that toast, so the
 * bases are loaded before any search. Saved budgets are compared as raw file text.
 */
package com.jalnenia.mateo.generadorpresupuestos;

import static com.jalnenia.mateo.generadorpresupuestos.Apoyo.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NuevoPresupuestoTest {

    @Test
    public void cabeceraConFechaYNombreUnico() throws Exception {
        // An existing pre_Garc forces the new name to take the _1 suffix.
        escribir("pre_Garc|1|1 de enero de 2026|Garcia|Calle;pre_Garc|2|Madrid|600|X;");
        crear2 pantalla = nuevoPresupuesto("Garcia");
        String dato2 = pantalla.getIntent().getStringExtra("dato2");
        // The header date is today in Spanish long form, so the expected value is built the same
        // way at run time.
        String hoy = new SimpleDateFormat("d 'de' MMMM 'de' yyyy", new Locale("es", "ES")).format(new Date());
        // dato2 joins the name, the date and the five crear1 fields with '|'.
        assertEquals("pre_Garc_1|" + hoy + "|Garcia|Calle Mayor 1|Madrid|600000000|12345678Z", dato2);
        assertEquals("pre_Garc_1", texto(pantalla, R.id.TextView18));
        assertEquals("Garcia", texto(pantalla, R.id.TextView13));
    }

    @Test
    public void nombresCortosYRepetidos() throws Exception {
        // A client name shorter than four letters is used whole: "Li" gives pre_Li, while "Garcia"
        // gives pre_Garc.
        assertTrue(nuevoPresupuesto("Li").getIntent().getStringExtra("dato2").startsWith("pre_Li|"));
        escribir("pre_Garc|1|a|b|c;pre_Garc_1|1|a|b|c;");
        // With pre_Garc and pre_Garc_1 both taken, the suffix counts up to _2.
        assertTrue(nuevoPresupuesto("Garcia").getIntent().getStringExtra("dato2").startsWith("pre_Garc_2|"));
    }

    @Test
    public void cargaLasCuatroBases() throws Exception {
        crear2 pantalla = nuevoPresupuesto("Garcia");
        assertEquals("Datos cargados!", ShadowToast.getTextOfLatestToast());
        // Results read as the unit, a space and the description.
        assertEquals(Arrays.asList("h Peón ordinario"), buscar(pantalla, "Peón"));
        assertEquals(Arrays.asList("m3 Mortero de cemento M-5"), buscar(pantalla, "Mortero"));
        assertEquals(Arrays.asList("m2 Tabique de ladrillo hueco doble"), buscar(pantalla, "Tabique"));
        assertEquals(Arrays.asList("m2 Pintura plástica blanca en paredes"), buscar(pantalla, "paredes"));
    }

    @Test
    public void buscarYElegir() throws Exception {
        crear2 pantalla = nuevoPresupuesto("Garcia");
        // "blanc" matches both blanco and blanca, anywhere in the text.
        assertEquals(Arrays.asList("m2 Azulejo cerámico blanco", "l Pintura plástica blanca",
                "m2 Alicatado con azulejo cerámico blanco", "m2 Pintura plástica blanca en paredes"),
                buscar(pantalla, "blanc"));
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.Button06).getVisibility());
        ListView lista = pantalla.findViewById(R.id.ListView01);
        // Clicking position 2 copies that item's text and price into the concept and price fields,
        // then empties the result list.
        lista.performItemClick(null, 2, 2);
        assertEquals("m2 Alicatado con azulejo cerámico blanco", texto(pantalla, R.id.EditText02));
        assertEquals("20.39", texto(pantalla, R.id.EditText03));
        assertEquals(0, lista.getAdapter().getCount());
        assertEquals(Arrays.asList(), buscar(pantalla, ""));
    }

    @Test
    public void apuntarLineas() throws Exception {
        crear2 pantalla = nuevoPresupuesto("Garcia");
        apuntar(pantalla, "2", "Tabique", "12.50");
        apuntar(pantalla, "3", "Pintura", "10");
        assertEquals("   Tabique\n   Pintura\n", texto(pantalla, R.id.vistas16));
        assertEquals("2\n3\n", texto(pantalla, R.id.vistas17));
        // The price column ends with the TOTAL label and the amount column with the grand total:
        // 25.00 + 30.00 = 55.00 €.
        assertEquals("12.50\n10\nTOTAL. . .  ", texto(pantalla, R.id.vistas18));
        assertEquals("25.00\n30.00\n55.00 €", texto(pantalla, R.id.vistas19));
    }

    @Test
    public void cantidadNoEnteraYSeparadores() throws Exception {
        crear2 pantalla = nuevoPresupuesto("Garcia");
        // 1.5 is not taken as a quantity, so only the Pintura row appears, with the ';' removed
        // from its concept.
        apuntar(pantalla, "1.5", "Tabique", "12.50");
        apuntar(pantalla, "2", "Pintura; dos manos", "10");
        assertEquals("   Pintura dos manos\n", texto(pantalla, R.id.vistas16));
    }

    @Test
    public void guardarAnadeAlFichero() throws Exception {
        crear2 pantalla = nuevoPresupuesto("Garcia");
        apuntar(pantalla, "2", "Tabique", "12.50");
        apuntar(pantalla, "1", "Pintura", "10");
        pantalla.findViewById(R.id.guardar).performClick();
        String hoy = texto(pantalla, R.id.TextView12);
        // The date is read back from the screen, so the expected text matches the header that was
        // written.
        String primero = "pre_Garc|1|" + hoy + "|Garcia|Calle Mayor 1;pre_Garc|2|Madrid|600000000|12345678Z;"
                + "pre_Garc|3|2|Tabique|12.50;pre_Garc|3|1|Pintura|10;";
        assertEquals(primero, leer());

        pantalla = nuevoPresupuesto("Lopez");
        apuntar(pantalla, "4", "Alicatado", "20");
        pantalla.findViewById(R.id.guardar).performClick();
        // The second save appends after a newline and leaves the first budget unchanged.
        assertEquals(primero + "\npre_Lope|1|" + hoy + "|Lopez|Calle Mayor 1;pre_Lope|2|Madrid|600000000|12345678Z;"
                + "pre_Lope|3|4|Alicatado|20;", leer());
    }

    @Test
    public void volverPreguntaAntes() throws Exception {
        crear2 pantalla = nuevoPresupuesto("Garcia");
        pantalla.findViewById(R.id.volver).performClick();
        // The negative answer keeps crear2 open and starts nothing.
        responder(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(null, shadowOf(pantalla).getNextStartedActivity());

        // Back raises the same confirmation. SI returns to the menu and finishes crear2.
        pantalla.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SI", dialogo.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        responder(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ActivityJalnenia.class.getName(),
                shadowOf(pantalla).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pantalla.isFinishing());
    }

    @Test
    public void leeRegistrosCDT() throws Exception {
        crear2 pantalla = nuevoPresupuesto("Garcia");
        // fichero_archivo holds one list per record read from the bases: 3 + 4 + 6 + 3 = 16.
        // Indices 7 to 9 are one item's C, D and T records.
        assertEquals(3 + 4 + 6 + 3, pantalla.fichero_archivo.size());
        assertEquals(Arrays.asList("C", "FAB010", "m2", "Tabique de ladrillo hueco doble", "18.55", "010117", "0"),
                pantalla.fichero_archivo.get(7));
        // Records are padded to seven fields with empty strings. The D breakdown gives, for each
        // component, a code, a 1 and a quantity, and 0.45, 0.30, 0.02 and 33 are the quantities
        // PartidasTest shows.
        assertEquals(Arrays.asList("D", "FAB010", "MO001\\1\\0.45\\MO002\\1\\0.30\\MT001\\1\\0.02\\MT002\\1\\33\\", "", "", "", ""),
                pantalla.fichero_archivo.get(8));
        assertEquals("T", pantalla.fichero_archivo.get(9).get(0));
        assertEquals("Tabique de ladrillo cerámico hueco doble de 7 cm, recibido con mortero de cemento M-5.",
                pantalla.fichero_archivo.get(9).get(2));
    }

    @Test
    public void conceptoLargoSePartePorPalabras() throws Exception {
        crear2 pantalla = nuevoPresupuesto("Garcia");
        apuntar(pantalla, "2", "Tabique de ladrillo ceramico hueco doble de siete centimetros con mortero", "10");
        // The concept wraps at a word boundary onto an indented second line.
        assertEquals("   Tabique de ladrillo ceramico hueco doble de\n"
                + "           siete centimetros con mortero\n", texto(pantalla, R.id.vistas16));
        // Quantity and amount sit on the last line of a wrapped concept, so their columns start
        // with a blank line. 2 × 10 = 20.00.
        assertEquals("\n2\n", texto(pantalla, R.id.vistas17));
        assertEquals("\n20.00\n20.00 €", texto(pantalla, R.id.vistas19));
    }
}
