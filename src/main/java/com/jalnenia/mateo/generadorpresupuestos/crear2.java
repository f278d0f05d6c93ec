/*
 * A budget-editing screen: it is prefilled either from a client record or from previously saved
 * work, loads four price-base assets on a background task into fichero_archivo, and lets the user
 * search concepts by title, pick one, and add quantity/description/price lines to fichero. The
 * client fields stv1..stv7, the lines in fichero and the chosen item code busc3 are shared by
 * every handler, and crear_texto_trabajo turns them into the ';'-terminated text that guardar
 * appends to a file on external storage and that dat_par parses back. Searching only finds rows
 * once loading has finished, and ir_partidas uses the code left in busc3 by the last pick in the
 * result list.
 */
package com.jalnenia.mateo.generadorpresupuestos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Every handler reads and writes the fields below, so their meaning depends on which methods have
 * already run; buscar, intro, guardar, ir_partidas, volver and cerrar_listado take a View so they
 * can be bound as click handlers from the layout.
 */
public class crear2 extends Activity {

    private TextView tv1, tv2, tv3, tv4, tv5, tv6, tv7;
    TextView lista1, lista2, lista3, lista4, total;
    private EditText et1, et2, et3, et4;
    MiTareaAsincronaDialog objeto = new MiTareaAsincronaDialog();
    String titulo, tit, ets1, ets2, ets3, list1, list2, list3, list4;
    /**
     * datos_1 picks the startup mode ("cliente" or "partida"); datos_cliente is always a
     * seven-field '|' string once dat_cli has run, and desc_final only grows, as crear_desc
     * appends to it without resetting it.
     */
    String datos_1, datos_2, datos_3, datos_cliente, datos_partida, datos_trabajo, texto = "", text1, texto_trabajo, busqueda = "", desc_final = "";
    String stv1, stv2, stv3, stv4, stv5, stv6, stv7, text, archivo, archivo1, archivo2, archivo3;
    String control, codigo, unidad, precio, busc3, desc;
    /**
     * Reused buffer for one work line: quantity, description, price; each stored line is a new
     * Vector built from it, which copies the three references, so overwriting concep later does
     * not change rows already in fichero.
     */
    String[] concep = new String[3];
    /**
     * Seven-field buffer for one price-base row; 'D' and 'T' rows fill only the first three slots
     * and set the rest to "".
     */
    String[] vector = new String[7];
    /**
     * Three fields of one breakdown record parsed from desc.
     */
    String[] vectorD = new String[3];
    /**
     * Five fields of one saved work record: client id, record type (1, 2 or 3) and three values.
     */
    String[] vectorT = new String[5];
    public ListView listv1;
    public Button bot1;
    private ProgressDialog pDialog;
    private MiTareaAsincronaDialog tarea2;
    int lista_eleccion, busq;
    /**
     * Budget lines, each a three-element Vector in concep order; intro and dat_par append,
     * crear_texto_trabajo and intro read.
     */
    Vector<Vector<String>> fichero = new Vector<Vector<String>>();
    /**
     * All rows of the four price assets, in file order; element 0 is the record type and element 1
     * the item code that ir_partidas and crear_desc match on.
     */
    Vector<Vector<String>> fichero_archivo = new Vector<Vector<String>>();
    Vector<Vector<String>> ficheroD = new Vector<Vector<String>>();
    Vector<Vector<String>> ficheroT = new Vector<Vector<String>>();
    /**
     * These three vectors are parallel: index i in each refers to the same search hit, so they are
     * cleared and filled together in buscar.
     */
    Vector<String> lista = new Vector<String>();
    Vector<String> list_codigo = new Vector<String>();
    Vector<String> list_precio = new Vector<String>();
    int n_arch = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) { //inicio de activity
        super.onCreate(savedInstanceState);

        Bundle datos = this.getIntent().getExtras();
        if (datos != null) { //si se enviaron datos desde la clase principal
            datos_1 = datos.getString("dato1"); // recupero los datos de la activity principal, el cliente,
            datos_2 = datos.getString("dato2");
            datos_3 = datos.getString("dato3");
        }

        setContentView(R.layout.crear2);
        lista1 = (TextView) findViewById(R.id.vistas16);
        lista2 = (TextView) findViewById(R.id.vistas17);
        lista3 = (TextView) findViewById(R.id.vistas18);
        lista4 = (TextView) findViewById(R.id.vistas19);
        total = (TextView) findViewById(R.id.vista05);
        et1 = (EditText) findViewById(R.id.EditText01);
        et2 = (EditText) findViewById(R.id.EditText02);
        et3 = (EditText) findViewById(R.id.EditText03);
        et4 = (EditText) findViewById(R.id.EditText04);
        tv1 = (TextView) findViewById(R.id.TextView12);
        tv2 = (TextView) findViewById(R.id.TextView13);
        tv3 = (TextView) findViewById(R.id.TextView14);
        tv4 = (TextView) findViewById(R.id.TextView15);
        tv5 = (TextView) findViewById(R.id.TextView16);
        tv6 = (TextView) findViewById(R.id.TextView17);
        tv7 = (TextView) findViewById(R.id.TextView18);
        listv1 = (ListView) findViewById(R.id.ListView01);
        bot1 = (Button) findViewById(R.id.Button06);

        // A "cliente" start carries the ready-made seven-field client string in dato2.
        if (datos_1.equals("cliente")) {

            datos_cliente = datos_2;
            dat_cli();
        }

        // A "partida" start carries saved work text in dato2 and a "description|price" pair in
        // dato3; dat_par rebuilds both the client and the lines from them.
        if (datos_1.equals("partida")) {

            datos_partida = datos_3;
            datos_trabajo = datos_2;
            dat_par();
        }

        // The dialog has to exist before execute, because the task's onPreExecute sets its cancel
        // listener and shows it.
        pDialog = new ProgressDialog(this);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); //cargo barra progreso
        pDialog.setMessage("Cargando base precios...");
        pDialog.setCancelable(true);
        pDialog.setMax(100);
        tarea2 = new MiTareaAsincronaDialog();
        // The price base is loaded off the UI thread; until it finishes fichero_archivo is
        // incomplete and searches find fewer rows.
        tarea2.execute();

    }

    /**
     * Parses saved work in the format crear_texto_trabajo writes, so a saved budget round-trips
     * into the same client fields and lines.
     */
    private void dat_par() {

        // datos_partida needs a '|': text before it fills the description box and text after it
        // the price box.
        int posicion = datos_partida.indexOf("|", 0);

        et2.setText(datos_partida.substring(0, posicion));
        et3.setText(datos_partida.substring(posicion + 1, datos_partida.length()));
        int posicionc = 0;
        int posicioni = posicionc;
        int posicionf = datos_trabajo.indexOf(";", posicioni);

        // Each pass consumes one ';'-terminated record; any text after the last ';' is never read.
        while (posicionf >= 0) {

            // The first '|' is searched from one past the record start, so the first field is
            // taken to be at least one character long.
            int posicionpunto1 = datos_trabajo.indexOf("|", posicioni + 1);
            int posicionpunto2 = datos_trabajo.indexOf("|", posicionpunto1 + 1);
            int posicionpunto3 = datos_trabajo.indexOf("|", posicionpunto2 + 1);
            int posicionpunto4 = datos_trabajo.indexOf("|", posicionpunto3 + 1);
            vectorT[0] = datos_trabajo.substring(posicioni, posicionpunto1);
            vectorT[1] = datos_trabajo.substring(posicionpunto1 + 1, posicionpunto2);
            vectorT[2] = datos_trabajo.substring(posicionpunto2 + 1, posicionpunto3);
            vectorT[3] = datos_trabajo.substring(posicionpunto3 + 1, posicionpunto4);
            vectorT[4] = datos_trabajo.substring(posicionpunto4 + 1, posicionf);
            posicionc = posicionf;
            posicioni = posicionc + 1;
            posicionf = datos_trabajo.indexOf(";", posicioni);
            // Copying into a new Vector lets vectorT be overwritten on the next pass without
            // touching rows already added to ficheroT.
            List<String> list = Arrays.asList(vectorT);
            Vector<String> mivector = new Vector<String>(list);
            ficheroT.add(mivector);
        }

        // Type 1 fills client fields stv1..stv4, type 2 fills stv5..stv7 and type 3 becomes a
        // budget line; if a type repeats, the later 1 or 2 record overwrites the earlier values.
        for (int i = 0; i < ficheroT.size(); i++) {

            String codig = ficheroT.elementAt(i).elementAt(1);
            if (codig.equals("1")) {
                stv1 = ficheroT.elementAt(i).elementAt(0);
                stv2 = ficheroT.elementAt(i).elementAt(2);
                stv3 = ficheroT.elementAt(i).elementAt(3);
                stv4 = ficheroT.elementAt(i).elementAt(4);
            }

            if (codig.equals("2")) {

                stv5 = ficheroT.elementAt(i).elementAt(2);
                stv6 = ficheroT.elementAt(i).elementAt(3);
                stv7 = ficheroT.elementAt(i).elementAt(4);
            }

            if (codig.equals("3")) {
                concep[0] = ficheroT.elementAt(i).elementAt(2);
                concep[1] = ficheroT.elementAt(i).elementAt(3);
                concep[2] = ficheroT.elementAt(i).elementAt(4);

                List<String> list = Arrays.asList(concep);
                Vector<String> mivector = new Vector<String>(list);
                fichero.add(mivector);
            }
        }
        // For records "7|1|a|b|c;7|2|d|e|f;" this builds "7|a|b|c|d|e|f", which dat_cli splits
        // back into the same seven fields and shows on screen.
        datos_cliente = stv1 + "|" + stv2 + "|" + stv3 + "|" + stv4 + "|" + stv5 + "|" + stv6 + "|" + stv7;
        dat_cli();
    }


    /**
     * Reads all four assets fully into strings, then parses them one after another through
     * calgarfichero, which moves from one to the next by itself.
     */
    public void calgar_archivo() {

        // The progress values 10 to 50 mark the asset reads; calgarfichero continues from 60 to
        // 100.
        objeto.onProgressUpdate(10);
        InputStream is = null;
        InputStream is1 = null;
        InputStream is2 = null;
        InputStream is3 = null;

        AssetManager am = getAssets();
        try {
            is = am.open("base1.txt");
            is1 = am.open("base2.txt");
            is2 = am.open("base3.txt");
            is3 = am.open("base4.txt");
            objeto.onProgressUpdate(20);
            archivo = cargararchivo(is);
            objeto.onProgressUpdate(30);
            archivo1 = cargararchivo(is1);
            objeto.onProgressUpdate(40);
            archivo2 = cargararchivo(is2);
            objeto.onProgressUpdate(50);
            archivo3 = cargararchivo(is3);

        } catch (IOException e) {
            // A failed read leaves later asset strings unset and reports the problem in the
            // description box, because no other view is meant for status text.
            et2.setText("No se puede cargar el archivo");
        } finally {
            if (is != null) {
                try {
                    is.close();
                    is1.close();
                    is2.close();
                    is3.close();

                } catch (IOException e) {
                    et2.setText("No se puede cerrar el archivo");
                }
            }

        }

        // text is the string calgarfichero is currently parsing; it starts with the first asset
        // and is switched to the next asset after each pass.
        text = archivo;
        calgarfichero();
    }

    /**
     * Splits the current text into records that start with '~' followed by a type letter: 'C' rows
     * yield seven '|'-separated fields and 'D' and 'T' rows three, all stored in fichero_archivo.
     */
    private void calgarfichero() {

        int prueba = 0;
        int posicioni = 0;
        int posicionpunto1 = 0;
        int posicionpunto2 = 0;
        int posicionpunto3 = 0;
        int posicionpunto4 = 0;
        int posicionpunto5 = 0;
        int posicionpunto6 = 0;
        int posicionpunto7 = 0;
        int posicionpunto8 = 0;
        int posicionf = text.indexOf("~", posicioni);

        while (posicionf >= 0) {

            prueba = posicionf;

            // A '~' must be followed by at least one more character, or this substring runs past
            // the end of text.
            if (text.substring(posicionf + 1, posicionf + 2).equals("C")) {
                posicionpunto1 = text.indexOf("|", posicionf + 1);
                posicionpunto2 = text.indexOf("|", posicionpunto1 + 1);
                posicionpunto3 = text.indexOf("|", posicionpunto2 + 1);
                posicionpunto4 = text.indexOf("|", posicionpunto3 + 1);
                posicionpunto5 = text.indexOf("|", posicionpunto4 + 1);
                posicionpunto6 = text.indexOf("|", posicionpunto5 + 1);
                posicionpunto7 = text.indexOf("|", posicionpunto6 + 1);
                posicionpunto8 = text.indexOf("|", posicionpunto7 + 1);
            }
            if (text.substring(posicionf + 1, posicionf + 2).equals("D")) {
                posicionpunto1 = text.indexOf("|", posicionf + 1);
                posicionpunto2 = text.indexOf("|", posicionpunto1 + 1);
                posicionpunto3 = text.indexOf("|", posicionpunto2 + 1);
            }

            if (text.substring(posicionf + 1, posicionf + 2).equals("T")) {
                posicionpunto1 = text.indexOf("|", posicionf + 1);
                posicionpunto2 = text.indexOf("|", posicionpunto1 + 1);
                posicionpunto3 = text.indexOf("|", posicionpunto2 + 1);
            }

            switch (text.substring(posicionf + 1, posicionf + 2))
            {
                case "C":
                    // For "~C|A1|m2|Muro|10|x|y|z|" this gives [C, A1, m2, Muro, 10, x, y]; the
                    // text between the seventh and eighth '|' is not stored.
                    vector[0] = text.substring(posicionf + 1, posicionpunto1);
                    vector[1] = text.substring(posicionpunto1 + 1, posicionpunto2);
                    vector[2] = text.substring(posicionpunto2 + 1, posicionpunto3);
                    vector[3] = text.substring(posicionpunto3 + 1, posicionpunto4);
                    vector[4] = text.substring(posicionpunto4 + 1, posicionpunto5);
                    vector[5] = text.substring(posicionpunto5 + 1, posicionpunto6);
                    vector[6] = text.substring(posicionpunto6 + 1, posicionpunto7);
                    posicioni = posicionpunto8;

                    List<String> list = Arrays.asList(vector);
                    Vector<String> mivector = new Vector<String>(list);
                    fichero_archivo.add(mivector);
                    break;

                case "D":
                    vector[0] = text.substring(posicionf + 1, posicionpunto1);
                    vector[1] = text.substring(posicionpunto1 + 1, posicionpunto2);
                    vector[2] = text.substring(posicionpunto2 + 1, posicionpunto3);
                    // Padding 'D' rows to seven entries lets buscar read elements 3 and 4 of every
                    // row without an index error.
                    vector[3] = "";
                    vector[4] = "";
                    vector[5] = "";
                    vector[6] = "";
                    posicioni = posicionpunto3;
                    List<String> list2 = Arrays.asList(vector);
                    Vector<String> mivector2 = new Vector<String>(list2);
                    fichero_archivo.add(mivector2);
                    break;

                case "T":
                    vector[0] = text.substring(posicionf + 1, posicionpunto1);
                    vector[1] = text.substring(posicionpunto1 + 1, posicionpunto2);
                    vector[2] = text.substring(posicionpunto2 + 1, posicionpunto3);
                    vector[3] = "";
                    vector[4] = "";
                    vector[5] = "";
                    vector[6] = "";
                    posicioni = posicionpunto3;
                    List<String> list3 = Arrays.asList(vector);
                    Vector<String> mivector3 = new Vector<String>(list3);
                    fichero_archivo.add(mivector3);
                    break;

                default:
                    break;
            }

            // registro desconocido: avanzar al siguiente carácter
            if (prueba == posicionf) {
                // posicionf is unchanged since it was copied into prueba, so this runs for every
                // record, known type or not, and the next search always starts one character past
                // the current '~', replacing the posicioni set in the switch.
                posicioni = posicionf + 1;
            }
            posicionf = text.indexOf("~", posicioni);

        }
        // Recursion chains the assets: parsing the first switches text to the second and recurses,
        // and so on to the fourth; equals compares contents, so the chain depends on the four
        // assets differing from each other.
        objeto.onProgressUpdate(60);
        if (text.equals(archivo)) {
            text = archivo1;
            objeto.onProgressUpdate(70);
            calgarfichero();
        }
        if (text.equals(archivo1)) {
            text = archivo2;
            objeto.onProgressUpdate(80);
            calgarfichero();
        }
        if (text.equals(archivo2)) {
            text = archivo3;
            objeto.onProgressUpdate(90);
            calgarfichero();
        }

        objeto.onProgressUpdate(100);
    }

    private String cargararchivo(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop like a zero-length read.
        i = inputStream.read(buffer);

        while (i > 0) {
            byteArrayOutputStream.write(buffer, 0, i);
            i = inputStream.read(buffer);
        }
        // ISO-8859-15 is a single-byte charset, so every byte becomes exactly one character
        // whatever the bytes are.
        return new String(byteArrayOutputStream.toByteArray(), "ISO-8859-15");
    }

    /**
     * Lists the 'C' rows whose title contains the typed text and wires a click on a result to fill
     * description, price and the chosen code busc3.
     */
    public void buscar(View v) {
        busqueda = et4.getText().toString();
        lista.clear();
        list_codigo.clear();
        list_precio.clear();

        // An empty query still clears the three lists, so the view ends up empty without running a
        // search.
        if (!busqueda.equals("")) {
            bot1.setVisibility(View.VISIBLE);
            et4.setText("");

            for (int i = 0; i < fichero_archivo.size(); i++) {

                control = fichero_archivo.elementAt(i).elementAt(0);
                codigo = fichero_archivo.elementAt(i).elementAt(1);
                unidad = fichero_archivo.elementAt(i).elementAt(2);
                titulo = fichero_archivo.elementAt(i).elementAt(3);
                precio = fichero_archivo.elementAt(i).elementAt(4);
                // indexOf is case-sensitive and matches anywhere in the title, so "uro" finds
                // "Muro" but "muro" does not.
                busq = titulo.indexOf(busqueda);

                if (control.equals("C") && busq >= 0) {
                    // The shown entry is the unit followed by the title, and that same string
                    // becomes the line description when picked.
                    titulo = unidad + " " + titulo;
                    lista.add(titulo);
                    list_codigo.add(codigo);
                    list_precio.add(precio);
                }
            }
        }

        // The adapter is backed by lista itself, so later changes to lista only reach the screen
        // when an adapter is set again, as the click handler does.
        ArrayAdapter<String> adaptador =
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lista);
        listv1.setAdapter(adaptador);

        listv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adaptadorView, View vista, int posicion, long mid) {

                lista_eleccion = posicion;
                et2.setText(lista.elementAt(posicion));
                et3.setText(list_precio.elementAt(posicion));
                // busc3 keeps the picked code after the lists are cleared; ir_partidas looks up
                // the breakdown with it.
                busc3 = list_codigo.elementAt(posicion);
                // Only lista is cleared here; list_codigo and list_precio keep their entries until
                // the next buscar.
                lista.clear();
                bot1.setVisibility(View.GONE);
                ArrayAdapter<String> adaptador1 = new ArrayAdapter<String>
                        (getBaseContext(), android.R.layout.simple_list_item_1, lista);
                listv1.setAdapter(adaptador1);


            }
        });
    }

    /**
     * datos_cliente needs at least six '|' separators; fields are split in order, and text after
     * the seventh field's start up to the end, including any further '|', goes into stv7.
     */
    private void dat_cli() {

        int posicion_2 = datos_cliente.indexOf("|", 0);
        int posicion_3 = datos_cliente.indexOf("|", posicion_2 + 1);
        int posicion_4 = datos_cliente.indexOf("|", posicion_3 + 1);
        int posicion_5 = datos_cliente.indexOf("|", posicion_4 + 1);
        int posicion_6 = datos_cliente.indexOf("|", posicion_5 + 1);
        int posicion_7 = datos_cliente.indexOf("|", posicion_6 + 1);
        int posicion_8 = datos_cliente.length();

        // For "a|b|c|d|e|f|g", stv1 is a and is shown in tv7, while b..g go to tv1..tv6 in that
        // order.
        stv1 = datos_cliente.substring(0, posicion_2);
        stv2 = datos_cliente.substring(posicion_2 + 1, posicion_3);
        stv3 = datos_cliente.substring(posicion_3 + 1, posicion_4);
        stv4 = datos_cliente.substring(posicion_4 + 1, posicion_5);
        stv5 = datos_cliente.substring(posicion_5 + 1, posicion_6);
        stv6 = datos_cliente.substring(posicion_6 + 1, posicion_7);
        stv7 = datos_cliente.substring(posicion_7 + 1, posicion_8);

        if (stv1 != null) {
            tv7.setText(stv1);
        }
        if (stv2 != null) {
            tv1.setText(stv2);
        }
        if (stv3 != null) {
            tv2.setText(stv3);
        }
        if (stv4 != null) {
            tv3.setText(stv4);
        }
        if (stv5 != null) {
            tv4.setText(stv5);
        }
        if (stv6 != null) {
            tv5.setText(stv6);
        }
        if (stv7 != null) {
            tv6.setText(stv7);
        }
    }

    /**
     * Adds the typed line to fichero and rebuilds the four on-screen columns (description,
     * quantity, price, amount) and the total from every stored line, not just the new one.
     */
    public void intro(View view) {

        double total1 = 0;

        String list1 = "";
        String list2 = "";
        String list3 = "";
        String list4 = "";
        BigDecimal total_suma;

        concep[0] = et1.getText().toString();
        // The description is stripped of '|' and ';' so it cannot split the saved record that
        // crear_texto_trabajo builds from it.
        concep[1] = sin_separadores(et2.getText().toString());
        concep[2] = et3.getText().toString();
        // A rejected line is never stored, so the loop below can parse every row without an
        // exception.
        if (!apunte_valido(this, concep[0], concep[2])) return;
        List<String> list = Arrays.asList(concep);
        Vector<String> mivector = new Vector<String>(list);
        // The new Vector copies concep's contents, so concep can be refilled on the next call.
        fichero.add(mivector);// ya tengo el vector lleno


        for (int i = 0; i < fichero.size(); i++) {

            // The quantity is a whole number and the price may be decimal; `apunte_valido` turns
            // away any other row before it is stored.
            double result = Integer.parseInt(fichero.get(i).get(0)) * Double.parseDouble(fichero.get(i).get(2));
            // BigDecimal(double) keeps the exact binary value, and HALF_UP to two places then
            // gives the shown amount; quantity 3 at price 2.5 gives 7.5 and shows 7.50.
            BigDecimal bigDecimal = new BigDecimal(result);
            BigDecimal result2 = bigDecimal.setScale(2, RoundingMode.HALF_UP);
            String concepto = fichero.get(i).get(1);//a partir de 45 caracteres saltamos de linea

            // Descriptions longer than 45 characters are wrapped; every wrapped chunk adds an
            // empty line to the other three columns so their numbers stay level with the last
            // chunk.
            if (concepto.length() > 45) {

                int posic = 0;
                String tab = "   ";
                int posic1;
                String concep;
                // For a 60-character concept whose last space within the first 45 characters is at
                // 40, one chunk 0..40 is printed with a three-space indent, and the remaining 20
                // characters go on the final line with the numbers.
                while (concepto.length() - posic >= 45) {

                    // corte never returns a value at or before posic, so posic grows on each pass
                    // and the loop ends.
                    posic1 = corte(concepto, posic, 45);
                    if (posic > 0) {
                        tab = "          ";
                    }
                    concep = concepto.substring(posic, posic1);
                    list1 += tab + concep + "\n";
                    list2 += "\n";
                    list3 += "\n";
                    list4 += "\n";
                    posic = posic1;
                }
                // The final piece is indented ten spaces even when it is the only piece printed
                // after a single cut.
                concep = concepto.substring(posic, concepto.length());
                list1 += "          " + concep + "\n";
                list2 += fichero.get(i).get(0) + "\n";
                list3 += fichero.get(i).get(2) + "\n";
                list4 += result2 + "\n";

            } else {
                list1 += "   " + concepto + "\n";
                list2 += fichero.get(i).get(0) + "\n";
                list3 += fichero.get(i).get(2) + "\n";
                list4 += result2 + "\n";
            }

            // The total adds the unrounded products and is rounded once, so two lines of 1 × 0.004
            // show 0.00 each but total 0.01.
            total1 += result;
        }

        BigDecimal bigDecimal = new BigDecimal(total1);
        total_suma = bigDecimal.setScale(2, RoundingMode.HALF_UP);
        list3 += "TOTAL. . .  ";
        list4 += total_suma + " €";

        lista1.setText(list1);
        lista2.setText(list2);
        lista3.setText(list3);
        lista4.setText(list4);
        // Refreshing texto_trabajo here keeps it in step with the lines for guardar and
        // ir_partidas.
        crear_texto_trabajo();
        et2.setText("apunte realizado");
    }


    /**
     * Gathers three things for the chosen code busc3 from the price base: the 'D' breakdown text,
     * the 'T' text and the 'C' unit and title, then opens the partidas screen with them.
     */
    public void ir_partidas(View view) {
        //crear vector para el descompuesto con datos fichero_partida
        for (int i = 0; i < fichero_archivo.size(); i++) {

            // Each lookup stops at the first matching row, so only the first row of a type with
            // that code is used.
            String contr = fichero_archivo.elementAt(i).elementAt(0);
            String codig = fichero_archivo.elementAt(i).elementAt(1);
            if (contr.equals("D")) {
                if (codig.equals(busc3)) {
                    desc = fichero_archivo.elementAt(i).elementAt(2);
                    break;
                }
            }
        }
        // With no item chosen, or one without a 'D' record, there is no breakdown to open.
        if (desc == null) return;

        // The 'T' row's third field becomes the text after the '|' in the "partida" extra.
        for (int i = 0; i < fichero_archivo.size(); i++) {

            String contr = fichero_archivo.elementAt(i).elementAt(0);
            String codig = fichero_archivo.elementAt(i).elementAt(1);
            if (contr.equals("T")) {
                if (codig.equals(busc3)) {
                    text1 = fichero_archivo.elementAt(i).elementAt(2);
                    break;
                }
            }
        }

        for (int i = 0; i < fichero_archivo.size(); i++) {

            String contr = fichero_archivo.elementAt(i).elementAt(0);
            String codig = fichero_archivo.elementAt(i).elementAt(1);
            if (contr.equals("C")) {
                if (codig.equals(busc3)) {
                    tit = fichero_archivo.get(i).get(2) + " " + fichero_archivo.get(i).get(3);
                    break;
                }
            }
        }

        // The "partida" extra has the same "description|price"-style shape that dat_par splits at
        // its first '|'.
        String descom = tit + "|" + text1;
        // crear_desc fills desc_final and crear_texto_trabajo refreshes the work text; both must
        // run before the extras are added.
        crear_desc();
        crear_texto_trabajo();

        Intent actividad2 = new Intent(this, partidas.class);
        actividad2.putExtra("trabajo", texto_trabajo);
        actividad2.putExtra("partida", descom);
        actividad2.putExtra("descompuesto", desc_final);
        startActivity(actividad2);
        // Finishing means this screen is not kept behind the partidas screen.
        finish();
    }

    /**
     * Splits desc into three-field records separated by '\' and turns each into text for the
     * breakdown: the matching 'C' row's "unit  title|price|", when found, followed by the record's
     * third field and '|'.
     */
    private void crear_desc() {

        ficheroD.clear();
        int posicionc = 0;

        // cada registro del descompuesto tiene tres campos separados por '\'
        while (posicionc < desc.length() - 1) {
            // The first '\' is looked for from one past the record start, so each record's first
            // field is taken to be at least one character long.
            int posicioni = desc.indexOf('\\', posicionc + 1);
            int posicionf = desc.indexOf('\\', posicioni + 1);
            int posicionf1 = desc.indexOf('\\', posicionf + 1);
            vectorD[0] = desc.substring(posicionc, posicioni);
            vectorD[1] = desc.substring(posicioni + 1, posicionf);
            vectorD[2] = desc.substring(posicionf + 1, posicionf1);
            // For "A1\2\3.5\B2\1\4\" the first pass yields [A1, 2, 3.5] and moves posicionc to the
            // start of "B2"; the loop stops once fewer than two characters remain.
            posicionc = posicionf1 + 1;

            List<String> list = Arrays.asList(vectorD);
            Vector<String> mivector = new Vector<>(list);
            ficheroD.add(mivector);

        }

        for (int i = 0; i < ficheroD.size(); i++) {

            String codig = ficheroD.get(i).get(0);
            String valor = ficheroD.get(i).get(2);

            for (int j = 0; j < fichero_archivo.size(); j++) {

                if (codig.equals(fichero_archivo.get(j).get(1)) && fichero_archivo.get(j).get(0).equals("C")) {
                    // Only 'C' rows with the same code count, and the first one found is used.
                    desc_final = desc_final + fichero_archivo.get(j).get(2) + "  " + fichero_archivo.get(j).get(3) + "|" + fichero_archivo.get(j).get(4) + "|";
                    break;
                }
            }

            // The record's third field is appended whether or not a price row matched, so each
            // breakdown record adds at least one '|'-terminated field.
            desc_final = desc_final + valor + "|";
        }
    }

    /**
     * Confirming returns to `ActivityJalnenia` and closes this screen. Unsaved rows are lost.
     */
    public void volver(View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(false) means neither the back key nor a tap outside closes the dialog; one
        // of the two buttons has to be chosen.
        builder.setMessage("Si no has guardado, perderas los datos, quieres seguir?")
                .setCancelable(false)
                .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent actividad2 = new Intent(crear2.this, ActivityJalnenia.class);
                        startActivity(actividad2);
                        finish();
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * The back key shows the same confirmation as volver, and the screen only closes through the
     * "SI" button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Si no has guardado, perderas los datos, quieres seguir?")
                    .setCancelable(false)
                    .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent actividad2 = new Intent(crear2.this, ActivityJalnenia.class);
                            startActivity(actividad2);
                            finish();
                        }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
            return false;


        }

        // Every key, the back key included, returns false here without reaching the superclass
        // handler.
        return false;
    }


    /**
     * Runs the price-base load as the task body; onPreExecute shows the progress dialog on the UI
     * thread and onPostExecute or onCancelled reports the end with a toast.
     */
    private class MiTareaAsincronaDialog extends AsyncTask<Void, Integer, Boolean> {

        //ejecuto mi tarea acá

        @Override
        protected Boolean doInBackground(Void... voids) {


            // Starts the bar at zero before the load begins.
            publishProgress(0);
                calgar_archivo();
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            //obtengo progreso
            int progreso = values[0];

            // Only the first value is used; every caller passes a single percentage between 0 and
            // 100.
            pDialog.setProgress(progreso);
        }

        @Override
        protected void onPreExecute() {
            //preparo cuadro dialogo
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Cancelling the dialog cancels the task with interruption, so AsyncTask calls
                // onCancelled instead of onPostExecute.
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    //Acción a realizar al cancelar el diálogo
                    MiTareaAsincronaDialog.this.cancel(true);
                }
            });

            pDialog.setProgress(0);
            pDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // doInBackground always returns true, so a completed load always dismisses the dialog.
            if (result) {
                // Ocultar diálogo
                pDialog.dismiss();
                Toast.makeText(crear2.this, "Datos cargados!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            //Tarea cancelada
            Toast.makeText(crear2.this, "Tarea cancelada!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads whatever the data file already holds, appends the current client and lines as text,
     * and writes the whole result back, so each save adds one more copy of the work.
     */
    public void guardar(View v) {
        String archivo_datos = "jalnenia.txt";
        texto = "";
        // The directory is created first so dir.list below can list it and the writer can create
        // the file.
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard.getAbsolutePath() + "/jalnenia");
        dir.mkdirs();
        File file = new File(dir, "jalnenia.txt");

        try {
            // When the file does not exist yet, FileReader throws, texto stays "" and the file
            // ends up holding only this work.
            texto = readTextFile(file);
        } catch (IOException e) {
            e.printStackTrace();

        }

        crear_texto_trabajo();
        texto = texto + texto_trabajo;

        String[] archivos = dir.list();

        // Both branches write the same text; only the confirmation message differs.
        if (existe(archivos, archivo_datos)) {

            try {
                writeTextFile(file, texto);
                Toast t = Toast.makeText(this, "Los datos fueron grabados", Toast.LENGTH_SHORT);
                t.show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            dir.mkdirs();
            try {
                writeTextFile(file, texto);
                Toast t = Toast.makeText(this, "archivo creado y los datos guardados", Toast.LENGTH_SHORT);
                t.show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void crear_texto_trabajo() {

        texto_trabajo = "";
        // convierto cliente en texto
        texto_trabajo = stv1 + "|1|" + stv2 + "|" + stv3 + "|" + stv4 + ";" + stv1 + "|2|" + stv5 + "|" + stv6 + "|" + stv7 + ";";
        // convierto trabajo en texto
        for (int i = 0; i < fichero.size(); i++) {

            String texto2 = fichero.get(i).get(0);
            String texto1 = fichero.get(i).get(1);
            String texto4 = fichero.get(i).get(2);
            // Field order here is quantity, description, price, the order in which dat_par reads
            // elements 2 to 4 back into a line.
            String texto3 = stv1 + "|3|" + texto2 + "|" + texto1 + "|" + texto4 + ";";
            texto_trabajo += texto3;
        }
    }

    public void writeTextFile(File file, String textFile) throws IOException {
        // FileWriter without the append flag replaces the file, which is why guardar passes the
        // old contents plus the new text; try-with-resources closes and flushes the writer.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(textFile);
        }
    }

    /**
     * A concept is cut at the last space within the `ancho` characters from `posic`, or at the end
     * of that window when it holds no space.
     */
    static int corte(String concepto, int posic, int ancho) {
        // lastIndexOf searches backwards from posic + ancho; with posic 0 and ancho 45, a space at
        // 40 gives 40, so the next chunk begins with that space, and with no space after posic the
        // cut falls at 45.
        int posic1 = concepto.lastIndexOf(" ", posic + ancho);
        return posic1 <= posic ? posic + ancho : posic1;
    }

    /**
     * Records are '|'-separated and end in ';', with no escaping, so typed text drops both.
     */
    static String sin_separadores(String campo) {
        // The character class removes every '|' and ';', so "a|b;c" becomes "abc".
        return campo.replaceAll("[|;]", "");
    }

    /**
     * A budget line needs a whole quantity and a numeric price, as every screen that lists it
     * parses them. Otherwise the user is told and the line is not taken.
     */
    static boolean apunte_valido(Context contexto, String cantidad, String precio) {
        try {
            // parseInt rejects decimals, blanks and surrounding spaces, while parseDouble trims
            // spaces and also accepts forms such as "1e3".
            Integer.parseInt(cantidad);
            Double.parseDouble(precio);
            return true;
        } catch (NumberFormatException e) {
            Toast.makeText(contexto, "Cantidad o precio no valido", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private boolean existe(String[] archivos, String archbusca) {
        boolean ok = false;

        // Names are compared exactly, case included, and the loop stops at the first match.
        for (int f = 0; f < archivos.length; f++)
            if (archbusca.equals(archivos[f])) {
                ok = true;
                break;
            }
        return ok;

    }

    private String readTextFile(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line = null;
        StringBuilder stringBuilder = new StringBuilder();

        // readLine drops each line ending and "\n" is added back, so "\r\n" endings become "\n"
        // and a last line without an ending gains one.
        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line);
            stringBuilder.append("\n");
        }
        reader.close();
        return stringBuilder.toString();
    }

    public void cerrar_listado(View view) {
        bot1.setVisibility(View.GONE);
        // After a search et4 has been emptied, so this call just clears the results; if new text
        // was typed in the meantime, it runs that search instead and shows the button again.
        buscar(null);
    }
}
