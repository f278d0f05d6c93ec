/*
 * Checks the menu's three buttons: crear starts crear1, mostrar starts mostrar, and cerrar sets
 * RESULT_OK.
 */
package com.jalnenia.mateo.generadorpresupuestos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private Activity pulsar(int boton) {
        ActivityJalnenia menu = Robolectric.buildActivity(ActivityJalnenia.class).setup().get();
        menu.findViewById(boton).performClick();
        // Each button must also finish the menu, not just start its screen or set a result.
        assertTrue(menu.isFinishing());
        return menu;
    }

    @Test
    public void crearYMostrarAbrenSuPantallaYCerrarTermina() {
        assertEquals(crear1.class.getName(),
                shadowOf(pulsar(R.id.crear)).getNextStartedActivity().getComponent().getClassName());
        assertEquals(mostrar.class.getName(),
                shadowOf(pulsar(R.id.mostrar)).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(pulsar(R.id.cerrar)).getResultCode());
    }
}
