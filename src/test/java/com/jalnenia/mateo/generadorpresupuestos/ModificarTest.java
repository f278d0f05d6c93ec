/*
 * Drives the modificar screen, opened from mostrar over a file that holds pre_Garc and pre_Lope. A
 * cursor moves over pre_Garc's records with subir and bajar, and the file text is checked after
 * each edit, insert and delete. The cursor starts on the type 1 header and passes the type 2
 * header before reaching the rows. After a save, the untouched budget comes first without its
 * leading newline, and the edited budget follows it.
 */
package com.jalnenia.mateo.generadorpresupuestos;

import static com.jalnenia.mateo.generadorpresupuestos.Apoyo.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModificarTest {

    /** Two budgets, mostrar with pre_Garc chosen, then its "Modificar" menu item. */
    private static modificar abrir() throws Exception {
        mostrar lista = mostrarPresupuesto(GARCIA + LOPEZ, "pre_Garc");
        shadowOf(lista).clickMenuItem(R.id.action_settings2);
        return siguiente(lista);
    }

    private static String campos(modificar pantalla) {
        return texto(pantalla, R.id.EditText01) + "|" + texto(pantalla, R.id.EditText02) + "|" + texto(pantalla, R.id.EditText03);
    }

    private static void pulsar(modificar pantalla, int boton, int veces) {
        for (int i = 0; i < veces; i++) pantalla.findViewById(boton).performClick();
    }

    private static void rellenar(modificar pantalla, String cantidad, String concepto, String precio) {
        poner(pantalla, R.id.EditText01, cantidad);
        poner(pantalla, R.id.EditText02, concepto);
        poner(pantalla, R.id.EditText03, precio);
    }

    @Test
    public void modificarApuntes() throws Exception {
        modificar pantalla = abrir();
        // LOPEZ loses its newline because after a save it is the file's first budget.
        String lopez = LOPEZ.substring(1);
        assertEquals("5 de marzo de 2026|Garcia|Calle Mayor 1", campos(pantalla));
        // bajar on the first record has nothing before it, so only the toast appears.
        pulsar(pantalla, R.id.bajar, 1);
        assertEquals("no hay mas datos", ShadowToast.getTextOfLatestToast());
        // Three steps pass the second header and Tabique and reach Pintura, the fourth and last
        // record.
        pulsar(pantalla, R.id.subir, 3);
        assertEquals("1|Pintura|10", campos(pantalla));
        // Clearing the toasts lets the next check prove that this subir, at the end of the list,
        // raised the message.
        ShadowToast.reset();
        pulsar(pantalla, R.id.subir, 1);
        assertEquals("no hay mas datos", ShadowToast.getTextOfLatestToast());

        pulsar(pantalla, R.id.bajar, 1);
        assertEquals("2|Tabique|12.50", campos(pantalla));
        rellenar(pantalla, "3", "Tabique grande", "13");
        pulsar(pantalla, R.id.modif_apunte, 1);
        // 2 × 12.50 became 3 × 13 in place, and Pintura keeps its position.
        assertEquals(lopez + CABECERA_GARCIA + "pre_Garc|3|3|Tabique grande|13;pre_Garc|3|1|Pintura|10;", leer());

        rellenar(pantalla, "5", "Zocalo", "7");
        // crear_apunte appends a new type 3 row at the end of pre_Garc.
        pulsar(pantalla, R.id.crear_apunte, 1);
        assertEquals(lopez + CABECERA_GARCIA + "pre_Garc|3|3|Tabique grande|13;pre_Garc|3|1|Pintura|10;pre_Garc|3|5|Zocalo|7;", leer());

        pulsar(pantalla, R.id.subir, 2);
        assertEquals("5|Zocalo|7", campos(pantalla));
        rellenar(pantalla, "6", "Zocalo", "7");
        pulsar(pantalla, R.id.modif_apunte, 1);
        pulsar(pantalla, R.id.bajar, 1);
        pulsar(pantalla, R.id.borrar_apunte, 1);
        // The expected text shows that the row before Zocalo, Pintura, was deleted, and that
        // Zocalo's quantity change to 6 was kept.
        assertEquals(lopez + CABECERA_GARCIA + "pre_Garc|3|3|Tabique grande|13;pre_Garc|3|6|Zocalo|7;", leer());

        pulsar(pantalla, R.id.volver, 1);
        assertEquals(mostrar.class.getName(), shadowOf(pantalla).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void borrarHastaVaciar() throws Exception {
        modificar pantalla = abrir();
        pulsar(pantalla, R.id.subir, 3);
        pulsar(pantalla, R.id.borrar_apunte, 1);
        assertEquals("2|Tabique|12.50", campos(pantalla));
        // Four presses cover Tabique and both headers, one more press than there are records left.
        // modif_apunte then writes a file with no pre_Garc in it.
        pulsar(pantalla, R.id.borrar_apunte, 4);
        pulsar(pantalla, R.id.modif_apunte, 1);
        assertEquals(LOPEZ.substring(1), leer());
    }

    @Test
    public void separadoresYCantidadesNoValidas() throws Exception {
        modificar pantalla = abrir();
        pulsar(pantalla, R.id.subir, 2);
        // The ';' and '|' field and record separators are stripped from the concept, giving
        // "Tabique grandealto".
        rellenar(pantalla, "3", "Tabique; grande|alto", "13");
        pulsar(pantalla, R.id.modif_apunte, 1);
        // A quantity with a comma is rejected, so no Zocalo row reaches the file.
        rellenar(pantalla, "1,5", "Zocalo", "7");
        pulsar(pantalla, R.id.crear_apunte, 1);
        assertEquals(LOPEZ.substring(1) + CABECERA_GARCIA + "pre_Garc|3|3|Tabique grandealto|13;pre_Garc|3|1|Pintura|10;", leer());
    }

    @Test
    public void borrarPresupuesto() throws Exception {
        modificar pantalla = abrir();
        // Item 1 is a plain menu id, not an R.id. The positive button of its dialog removes the
        // whole budget.
        shadowOf(pantalla).clickMenuItem(1);
        responder(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LOPEZ.substring(1), leer());
    }
}
