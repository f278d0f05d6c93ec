/*
 * Shared helpers for the Robolectric tests. They write and read the budget text file under
 * external storage, fill and read screens through their TextViews, click views, and move between
 * activities by building, with Robolectric, the activity that the previous one asked to start.
 * Several helpers drain the main looper so that posted work finishes before a test checks
 * anything. The constants are budget files in the form the app reads: records of name|type|fields
 * ending in ';', with a newline before each budget after the first.
 */
package com.jalnenia.mateo.generadorpresupuestos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Test helpers: the budget file, and the screen that an activity starts through its own intent. */
class Apoyo {

    static File fichero() {
        // Every helper uses this one path, so escribir, leer and the screens under test all meet
        // at the same file.
        return new File(Environment.getExternalStorageDirectory(), "jalnenia/jalnenia.txt");
    }

    static void escribir(String texto) throws Exception {
        // mkdirs creates the folder first, and Files.write then replaces any earlier content
        // instead of appending to it.
        fichero().getParentFile().mkdirs();
        Files.write(fichero().toPath(), texto.getBytes(StandardCharsets.UTF_8));
    }

    static String leer() throws Exception {
        return new String(Files.readAllBytes(fichero().toPath()), StandardCharsets.UTF_8);
    }

    static String texto(Activity actividad, int id) {
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }

    static void poner(Activity actividad, int id, String texto) {
        ((TextView) actividad.findViewById(id)).setText(texto);
    }

    static List<String> buscar(crear2 pantalla, String busqueda) {
        poner(pantalla, R.id.EditText04, busqueda);
        pantalla.findViewById(R.id.buscar).performClick();
        ListView lista = pantalla.findViewById(R.id.ListView01);
        List<String> titulos = new ArrayList<>();
        // The cast assumes the adapter holds Strings, and a search that finds nothing gives an
        // empty list.
        for (int i = 0; i < lista.getAdapter().getCount(); i++) titulos.add((String) lista.getAdapter().getItem(i));
        return titulos;
    }

    static void apuntar(crear2 pantalla, String cantidad, String concepto, String precio) {
        poner(pantalla, R.id.EditText01, cantidad);
        poner(pantalla, R.id.EditText02, concepto);
        poner(pantalla, R.id.EditText03, precio);
        pantalla.findViewById(R.id.intro).performClick();
    }

    /** Taps a button of the last dialog shown and lets its handler run. */
    static void responder(int boton) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that `de` asked for; crear2 is returned once its price base is loaded. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T siguiente(Activity de) throws Exception {
        // The toast count is taken before the activity is built, so the loop below waits only for
        // a toast raised after this point.
        int avisos = ShadowToast.shownToastCount();
        // If `de` started nothing, this returns null and the next line throws.
        Intent intent = shadowOf(de).getNextStartedActivity();
        Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        T actividad = (T) Robolectric.buildActivity(clase, intent).setup().get();
        // The loop runs only for crear2. Each pass sleeps 10 ms and drains the looper until the
        // toast count changes, and it gives up after 1000 passes, about 10 seconds.
        for (int n = 0; actividad instanceof crear2 && n < 1000 && ShadowToast.shownToastCount() == avisos; n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actividad;
    }

    /** The main menu, then the screen that its button `boton` opens. */
    static <T extends Activity> T desdeMenu(int boton) throws Exception {
        ActivityJalnenia menu = Robolectric.buildActivity(ActivityJalnenia.class).setup().get();
        menu.findViewById(boton).performClick();
        return siguiente(menu);
    }

    /** The menu, then crear1 filled with the client fields, then crear2 as seguir starts it. */
    static crear2 nuevoPresupuesto(String cliente) throws Exception {
        crear1 cabecera = desdeMenu(R.id.crear);
        // These values come back, in this order after the date, in the dato2 extra that
        // NuevoPresupuestoTest checks.
        poner(cabecera, R.id.EditText02, cliente);
        poner(cabecera, R.id.EditText03, "Calle Mayor 1");
        poner(cabecera, R.id.EditText04, "Madrid");
        poner(cabecera, R.id.EditText05, "600000000");
        poner(cabecera, R.id.EditText06, "12345678Z");
        cabecera.findViewById(R.id.seguir).performClick();
        return siguiente(cabecera);
    }

    /**
     * Types 1 and 2 are the header of pre_Garc. GARCIA adds two type 3 rows of quantity, concept
     * and price: 2 × 12.50 and 1 × 10.
     */
    static final String CABECERA_GARCIA = "pre_Garc|1|5 de marzo de 2026|Garcia|Calle Mayor 1;pre_Garc|2|Madrid|600000000|12345678Z;";
    static final String GARCIA = CABECERA_GARCIA + "pre_Garc|3|2|Tabique|12.50;pre_Garc|3|1|Pintura|10;";
    /**
     * The leading newline makes GARCIA + LOPEZ read as two saved budgets. Tests that expect
     * pre_Lope first in the file drop it with substring(1).
     */
    static final String LOPEZ = "\npre_Lope|1|6 de marzo de 2026|Lopez|Calle Sol 2;pre_Lope|2|Toledo|611111111|87654321X;"
            + "pre_Lope|3|4|Alicatado|20;";

    /** The file text, then the menu's mostrar button, then the budget named `nombre` chosen in the spinner. */
    static mostrar mostrarPresupuesto(String fichero, String nombre) throws Exception {
        escribir(fichero);
        mostrar pantalla = desdeMenu(R.id.mostrar);
        Spinner spinner = (Spinner) pantalla.findViewById(R.id.vista03);
        // Each match is selected, so with duplicate names the last match wins. If nothing matches,
        // the default selection stays.
        for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).equals(nombre)) spinner.setSelection(i);
        // Idling lets the spinner's selection callback run before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return pantalla;
    }
}
