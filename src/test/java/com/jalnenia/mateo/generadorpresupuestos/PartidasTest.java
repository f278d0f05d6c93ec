/*
 * Tests the partidas screen, which shows the breakdown of a base item chosen in crear2. Each
 * component has its unit and description, quantity, price and amount, and the item's total is
 * shown too. abrir builds a one-row budget, searches Tabique, picks the result and opens partidas.
 * A cursor moved with subir_partida and bajar_partida selects the component shown in three edit
 * fields. modificar_partida, anadir_partida and borrar_concepto act on those fields. The edited
 * item can be saved as a new base entry in private storage, or sent back to crear2 as a concept
 * and price.
 */
package com.jalnenia.mateo.generadorpresupuestos;

import static com.jalnenia.mateo.generadorpresupuestos.Apoyo.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PartidasTest {

    /** A budget with one line, then the breakdown of the tabique item chosen from a search. */
    private static partidas abrir() throws Exception {
        crear2 pantalla = nuevoPresupuesto("Garcia");
        apuntar(pantalla, "2", "Pintura", "10");
        // Only one item matches Tabique, so position 0 is that item.
        buscar(pantalla, "Tabique");
        ((ListView) pantalla.findViewById(R.id.ListView01)).performItemClick(null, 0, 0);
        // ir_partidas opens the chosen item. With nothing chosen it starts nothing, as
        // sinDescompuestoNoSeAbre checks.
        pantalla.findViewById(R.id.ir_partidas).performClick();
        return siguiente(pantalla);
    }

    private static String fila(partidas pantalla) {
        return texto(pantalla, R.id.EditText03) + "|" + texto(pantalla, R.id.EditText04) + "|" + texto(pantalla, R.id.EditText05);
    }

    @Test
    public void muestraElDescompuesto() throws Exception {
        partidas pantalla = abrir();
        assertEquals("m2 Tabique de ladrillo hueco doble", texto(pantalla, R.id.EditText02));
        assertEquals("Tabique de ladrillo cerámico hueco doble de 7 cm, recibido con mortero de cemento M-5.",
                texto(pantalla, R.id.EditText01));
        assertEquals(" h  Oficial 1ª albañil\n h  Peón ordinario\n m3  Mortero de cemento M-5\n"
                + " ud  Ladrillo cerámico hueco doble\n", texto(pantalla, R.id.vistas16));
        assertEquals("0.45\n0.30\n0.02\n33\n", texto(pantalla, R.id.vistas17));
        assertEquals("18.50\n15.20\n85.00\n0.12\n", texto(pantalla, R.id.vistas18));
        // Each amount is quantity × price to two decimals: 0.45 × 18.50 = 8.325 shows as 8.33.
        // Then 8.33 + 4.56 + 1.70 + 3.96 = 18.55 €.
        assertEquals("8.33\n4.56\n1.70\n3.96\n", texto(pantalla, R.id.vistas19));
        assertEquals("18.55 €", texto(pantalla, R.id.TextView05));
        assertEquals("h  Oficial 1ª albañil|0.45|18.50", fila(pantalla));
    }

    @Test
    public void editarElDescompuesto() throws Exception {
        partidas pantalla = abrir();
        // subir_partida on the first row leaves the cursor where it is.
        pantalla.findViewById(R.id.subir_partida).performClick();
        assertEquals("h  Oficial 1ª albañil|0.45|18.50", fila(pantalla));
        // Three steps reach the last of the four components, and the fourth step stays there.
        for (int i = 0; i < 4; i++) pantalla.findViewById(R.id.bajar_partida).performClick();
        assertEquals("ud  Ladrillo cerámico hueco doble|33|0.12", fila(pantalla));

        pantalla.findViewById(R.id.subir_partida).performClick();
        poner(pantalla, R.id.EditText04, "0.10");
        // Mortero's quantity becomes 0.10, so 0.10 × 85.00 = 8.50 and the total rises by 6.80 to
        // 25.35 €.
        pantalla.findViewById(R.id.modificar_partida).performClick();
        assertEquals("8.33\n4.56\n8.50\n3.96\n", texto(pantalla, R.id.vistas19));
        assertEquals("25.35 €", texto(pantalla, R.id.TextView05));

        poner(pantalla, R.id.EditText03, "ud  Andamio");
        poner(pantalla, R.id.EditText04, "2");
        poner(pantalla, R.id.EditText05, "1.50");
        // The new row goes at the end: 2 × 1.50 = 3.00, for a total of 28.35 €.
        pantalla.findViewById(R.id.anadir_partida).performClick();
        assertTrue(texto(pantalla, R.id.vistas16).endsWith(" ud  Andamio\n"));
        assertEquals("28.35 €", texto(pantalla, R.id.TextView05));

        // The cursor is still on Mortero, so it is removed: 28.35 − 8.50 = 19.85 €.
        pantalla.findViewById(R.id.borrar_concepto).performClick();
        assertEquals(" h  Oficial 1ª albañil\n h  Peón ordinario\n ud  Ladrillo cerámico hueco doble\n ud  Andamio\n",
                texto(pantalla, R.id.vistas16));
        assertEquals("19.85 €", texto(pantalla, R.id.TextView05));
        pantalla.findViewById(R.id.bajar_partida).performClick();
        // The drop of 3.00 shows that Andamio was removed. The fields then show the row before it.
        pantalla.findViewById(R.id.borrar_concepto).performClick();
        assertEquals("ud  Ladrillo cerámico hueco doble|33|0.12", fila(pantalla));
        assertEquals("16.85 €", texto(pantalla, R.id.TextView05));
    }

    @Test
    public void sinDescompuestoNoSeAbre() throws Exception {
        crear2 pantalla = nuevoPresupuesto("Garcia");
        pantalla.findViewById(R.id.ir_partidas).performClick();
        assertNull(shadowOf(pantalla).getNextStartedActivity());
    }

    @Test
    public void borrarTodoYValoresNoNumericos() throws Exception {
        partidas pantalla = abrir();
        // Five presses on four components empty the list, and the last press finds nothing to
        // delete.
        for (int i = 0; i < 5; i++) pantalla.findViewById(R.id.borrar_concepto).performClick();
        pantalla.findViewById(R.id.modificar_partida).performClick();
        assertEquals("", texto(pantalla, R.id.vistas16));
        assertEquals("0.00 €", texto(pantalla, R.id.TextView05));
        // An empty price adds no row. With a price of 2, the fields still holding Ladrillo and 33
        // add 33 × 2 = 66.00.
        poner(pantalla, R.id.EditText05, "");
        pantalla.findViewById(R.id.anadir_partida).performClick();
        poner(pantalla, R.id.EditText05, "2");
        pantalla.findViewById(R.id.anadir_partida).performClick();
        assertEquals(" ud  Ladrillo cerámico hueco doble\n", texto(pantalla, R.id.vistas16));
        assertEquals("66.00 €", texto(pantalla, R.id.TextView05));
    }

    @Test
    public void guardarComoPartidaNueva() throws Exception {
        partidas pantalla = abrir();
        pantalla.findViewById(R.id.guardar_partida).performClick();
        String base;
        // The asset is decoded as ISO-8859-15 and the saved copy as UTF-8. The assertion holds
        // only if the saved file begins with the asset text re-encoded as UTF-8.
        try (InputStream asset = pantalla.getAssets().open("base2.txt")) {
            base = new String(asset.readAllBytes(), "ISO-8859-15");
        }
        String guardado;
        try (InputStream privado = pantalla.openFileInput("base2.txt")) {
            guardado = new String(privado.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The new entry follows the whole asset under code NUEVO00000, with '~' before each record
        // and '|' between fields. The concept's text up to the first space went to the unit field,
        // and the rest kept its leading space.
        assertEquals(base + "NUEVO00000~C|NUEVO00000|m2| Tabique de ladrillo hueco doble|18.55|||"
                + "~T|NUEVO00000|Tabique de ladrillo cerámico hueco doble de 7 cm, recibido con mortero de cemento M-5.|",
                guardado);
        poner(pantalla, R.id.EditText02, "Tabique");
        pantalla.findViewById(R.id.guardar_partida).performClick();
        try (InputStream privado = pantalla.openFileInput("base2.txt")) {
            // With no space in the concept, the unit field is empty, and saving again uses the
            // same NUEVO00000 code.
            assertTrue(new String(privado.readAllBytes(), StandardCharsets.UTF_8).contains("~C|NUEVO00000||Tabique|18.55|||"));
        }
    }

    @Test
    public void volverConLaPartida() throws Exception {
        partidas partida = abrir();
        partida.findViewById(R.id.volver_partida).performClick();
        crear2 pantalla = siguiente(partida);
        // dato1 marks the return from partidas, and the budget name and client survive the round
        // trip.
        assertEquals("partida", pantalla.getIntent().getStringExtra("dato1"));
        assertEquals("pre_Garc", texto(pantalla, R.id.TextView18));
        assertEquals("Garcia", texto(pantalla, R.id.TextView13));
        assertEquals("m2 Tabique de ladrillo hueco doble", texto(pantalla, R.id.EditText02));
        assertEquals("18.55", texto(pantalla, R.id.EditText03));
        poner(pantalla, R.id.EditText01, "3");
        // 3 × 18.55 = 55.65, which joins the earlier 2 × 10 row for 75.65 €.
        pantalla.findViewById(R.id.intro).performClick();
        assertEquals("   Pintura\n   m2 Tabique de ladrillo hueco doble\n", texto(pantalla, R.id.vistas16));
        assertEquals("20.00\n55.65\n75.65 €", texto(pantalla, R.id.vistas19));
    }
}
