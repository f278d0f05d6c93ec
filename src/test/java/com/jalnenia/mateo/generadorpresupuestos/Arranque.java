/*
 * Builds the launcher activity through its whole lifecycle and writes every text its window holds
 * to standard output. It asserts nothing, so it fails only if start-up throws.
 */
package com.jalnenia.mateo.generadorpresupuestos;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The host's part: starts the launcher activity under Robolectric and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() {
        ActivityJalnenia menu = Robolectric.buildActivity(ActivityJalnenia.class).setup().get();
        imprimir(menu.getWindow().getDecorView());
    }

    private void imprimir(View vista) {
        // Buttons and EditTexts extend TextView, so their labels and contents are printed too,
        // depth first in child order.
        if (vista instanceof TextView) System.out.println(((TextView) vista).getText());
        if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) imprimir(((ViewGroup) vista).getChildAt(i));
    }
}
