/*
 * Shows one saved budget at a time and stamps it onto bundled PDF templates. On creation the
 * activity reads a text file of '|'-separated, ';'-terminated records into fichero. It then
 * collects the distinct first-field values as spinner entries, copies the records of the selected
 * entry into presupuesto, and fills four aligned text columns with the rows whose second field is
 * 3, plus their total. Choosing another spinner entry repeats the filtering and the display. The
 * menu opens the generated PDF, builds it on the one-, two- or three-page template after
 * estimating how many lines the rows need, or hands the raw text to the modificar activity.
 */
package com.jalnenia.mateo.generadorpresupuestos;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * All budget data lives in the fields below; onCreate fills them once from the file, and the
 * spinner and menu actions only re-filter and reuse them.
 */
public class mostrar extends ActionBarActivity {

    /**
     * Concept, quantity, unit price and line amount columns, plus the grand total;
     * mostrar_presupuesto writes the same number of text lines into each column so the rows stay
     * level.
     */
    TextView lista1, lista2, lista3, lista4, total;
    /**
     * Every parsed record as a five-field Vector, in file order; calgar_archivo appends to it and
     * nothing clears it.
     */
    Vector<Vector<String>> fichero = new Vector<Vector<String>>();
    /**
     * The records of fichero whose first field equals the selected spinner entry, still in file
     * order. The PDF methods read records 0 and 1 as header data and the rows with field 1 equal
     * to 3 as items.
     */
    Vector<Vector<String>> presupuesto = new Vector<Vector<String>>();
    /**
     * Distinct first-field values shown in the spinner. Their order comes from a HashSet, so it
     * need not follow the file.
     */
    Vector<String> listaspinner = new Vector<String>();
    /**
     * Scratch array refilled for every record; each record is copied into its own Vector, so
     * reusing the array does not change stored records.
     */
    String [] vector = new String[5];
    /**
     * Whole file content with line breaks removed, or empty if reading failed; modificar also
     * forwards it.
     */
    String texto = "";
    /**
     * Index into listaspinner of the selected budget; it drives the filter, the PDF file name and
     * the name passed to modificar.
     */
    int eleccion = 0;
    /**
     * Wrap width in characters for PDF concepts; longitud_cadena overwrites it before each concept
     * is measured or drawn.
     */
    int espacio = 55;
    /**
     * Vertical gap in points added after each PDF item: 30 for "separados", 15 for "juntos".
     */
    int espaciado = 30;
    boolean pdf_comprobado = true;
    /**
     * Line estimate from crear_pdf counting only the wrapped concept lines.
     */
    int conceptos_sin = 0;
    /**
     * Same estimate plus one extra line per item, the blank line the separated layout adds.
     */
    int conceptos_con = 0;
    int i3 = 0;
    /**
     * Page currently being filled by crear_pdf_2 or crear_pdf_3; each of them resets it to 1.
     */
    int pagina = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mostrar);

        // Bind the four columns and the total label that mostrar_presupuesto fills.
        lista1 = (TextView) findViewById(R.id.vistas16);
        lista2 = (TextView) findViewById(R.id.vistas17);
        lista3 = (TextView) findViewById(R.id.vistas18);
        lista4 = (TextView) findViewById(R.id.vistas19);
        total = (TextView) findViewById(R.id.vista05);

        // The order matters: calgar_obra needs fichero filled, calgar_presupuesto needs
        // listaspinner, and mostrar_presupuesto needs presupuesto.
        calgar_archivo();
        calgar_obra();
        calgar_presupuesto();
        mostrar_presupuesto();
    }

    /**
     * Builds one newline-joined string per column from the item rows. Field 2 is parsed as an int
     * quantity and field 4 as a double price, so a non-numeric value throws NumberFormatException.
     * Each amount is quantity times price rounded HALF_UP to two decimals, for example 2 × 1.25 =
     * 2.5, shown as "2.50".
     */
    private void mostrar_presupuesto() {
        String list1 ="";
        String list2 = "";
        String list3 = "";
        String list4 = "";
        double total1 = 0;
        BigDecimal result1;
        String concep;

        for (int i=0; i<presupuesto.size(); i++) {
            // Only records whose field 1 is 3 are items; the two header records and any other rows
            // are skipped.
            if (Integer.parseInt(presupuesto.get(i).get(1)) == 3) {
                double result = Integer.parseInt(presupuesto.get(i).get(2))*Double.parseDouble(presupuesto.get(i).get(4));
                // new BigDecimal(double) takes the exact binary value of result, and setScale then
                // rounds it to cents for display only.
                BigDecimal bigDecimal1 = new BigDecimal(result);
                result1 = bigDecimal1.setScale(2, RoundingMode.HALF_UP);

                String concepto = presupuesto.get(i).get(3);

                int posic=0;
                String tabu = "   ";
                // Concepts of 45 characters or fewer take the single-line branch with a
                // three-space indent.
                if (concepto.length() > 45) {
                    // Wrap long concepts at the last space within 45 characters
                    while (true) {
                        // Fewer than 45 characters remain, so this is the last segment. It carries
                        // the quantity, price and amount, which puts the numbers beside the
                        // concept's last line.
                        if ((concepto.length() - posic) < 45) {
                            concep = concepto.substring(posic, concepto.length());
                            list1 = list1 + "          " + concep + "\n";
                            list2 = list2 + presupuesto.get(i).get(2) + "\n";
                            list3 = list3 + presupuesto.get(i).get(4) + "\n";
                            list4 = list4 + String.valueOf(result1) + "\n";
                            break;
                        }
                        // The index returned by crear2.corte ends this segment and starts the next
                        // one. The loop exits only once the remainder drops below 45, so it
                        // depends on that index moving forward. For example, with a 100-character
                        // concept and returned cuts at 40 and 85, the segments are 0–40, 40–85 and
                        // the 15-character rest.
                        int posic1 = crear2.corte(concepto, posic, 45);
                        // The first segment keeps the three-space indent; every later segment gets
                        // ten spaces.
                        if (posic > 0) tabu = "          ";
                        concep = concepto.substring(posic, posic1);
                        list1 = list1 + tabu + concep + "\n";
                        // Each non-final segment adds an empty line to the number columns, so all
                        // four columns keep the same line count.
                        list2 = list2 + "\n";
                        list3 = list3 + "\n";
                        list4 = list4 + "\n";
                        posic = posic1;
                    }

                } else {
                    list1 = list1 + "   " + concepto + "\n";
                    list2 = list2 + presupuesto.get(i).get(2) + "\n";
                    list3 = list3 + presupuesto.get(i).get(4) + "\n";
                    list4 = list4 + String.valueOf(result1) + "\n";
                }
                // The grand total adds the unrounded amounts, so it can differ by a cent from the
                // sum of the rounded amounts shown.
                total1 = total1 + result;
            }
        }
        // The total is rounded once, HALF_UP to two decimals, after all rows are summed.
        BigDecimal bigDecimal = new BigDecimal(total1);
        BigDecimal total_suma = bigDecimal.setScale(2, RoundingMode.HALF_UP);

        lista1.setText(list1);
        lista2.setText(list2);
        lista3.setText(list3);
        lista4.setText(list4);
        total.setText(total_suma + " \u20ac");
    }

    private void calgar_presupuesto() {
        // Cleared first so that switching budgets does not mix in the rows of the previous one.
        presupuesto.clear();
        for (int index1=0; index1<fichero.size(); index1++) {
            // elementAt throws if eleccion is not a valid index, so listaspinner must hold at
            // least one entry. The matching records are the same Vector objects held in fichero.
            if (fichero.get(index1).get(0).equals(listaspinner.elementAt(eleccion))) {
                presupuesto.add(fichero.get(index1));
            }
        }
    }

    private void calgar_obra(){
        // Every first field is added, duplicates included; the HashSet round trip below keeps one
        // copy of each.
        listaspinner.clear();
        for (int index2=0; index2<fichero.size(); index2++) {
            listaspinner.add(fichero.get(index2).get(0));
        }

        // HashSet iteration order is unspecified, so the spinner order may differ from file order.
        // eleccion always indexes this rebuilt list.
        HashSet<String> hs = new HashSet<String>();
        hs.addAll(listaspinner);
        listaspinner.clear();
        listaspinner.addAll(hs);

        Spinner spinner = (Spinner) findViewById(R.id.vista03);
        // The adapter reads listaspinner directly.
        ArrayAdapter<String> adaptador_spinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listaspinner);
        adaptador_spinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adaptador_spinner);
        // Restores the current index, which is 0 on the first run.
        spinner.setSelection(eleccion);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adaptador, View v, int position, long id) {
                // Each selection re-filters presupuesto and redraws the columns; onNothingSelected
                // leaves the current display as it is.
                eleccion = position;
                calgar_presupuesto();
                mostrar_presupuesto();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adaptador) {
            }
        });

    }

    /**
     * Reads jalnenia/jalnenia.txt from external storage into fichero. If the file cannot be read, the
     * error is only printed, texto stays empty and no records are added.
     */
    public void calgar_archivo() {
        File externalDir = Environment.getExternalStorageDirectory();
        File directory = new File(externalDir.getAbsolutePath() + "/jalnenia");
        File textFile = new File(directory, "jalnenia.txt");

        // On failure texto stays empty, indexOf then returns -1, and the loop below never runs.
        try {
            texto = readTextFile(textFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // posicion1 marks the start of the current record and posicionf marks its terminating ';'.
        int posicion1 = 0;
        int posicionf = texto.indexOf(";", posicion1);

        // Each record has five fields separated by '|' and ends with ';'
        while (posicionf >= 0) {

            // The four '|' searches start at the record start and chain from one another. Each
            // record must therefore hold exactly four '|' before its ';', and no field may contain
            // '|' or ';'. For example, "A|3|2|Pintura|10.5;" gives "A", "3", "2", "Pintura",
            // "10.5".
            int posicion2 = texto.indexOf("|", posicion1);
            int posicion3 = texto.indexOf("|", posicion2 + 1);
            int posicion4 = texto.indexOf("|", posicion3 + 1);
            int posicion5 = texto.indexOf("|", posicion4 + 1);

            vector[0] = texto.substring(posicion1, posicion2);
            vector[1] = texto.substring(posicion2 + 1, posicion3);
            vector[2] = texto.substring(posicion3 + 1, posicion4);
            vector[3] = texto.substring(posicion4 + 1, posicion5);
            vector[4] = texto.substring(posicion5 + 1, posicionf);

            // The next record starts right after the ';'; any text after the last ';' is ignored.
            posicion1 = posicionf + 1;
            posicionf = texto.indexOf(";", posicion1);

            // Arrays.asList wraps the shared array, and the Vector constructor copies its
            // elements, so refilling vector later leaves this record unchanged.
            List<String> list = Arrays.asList(vector);
            Vector<String> mivector = new Vector<String>(list);

            // Records are only appended here; a second call would store every record twice.
            fichero.add(mivector);
        }
    }

    /**
     * readLine strips line terminators and lines are appended with no separator. A record split
     * over two lines, such as "A|3|2|Pin" and "tura|10.5;", therefore reaches the parser as one
     * piece. Throws IOException if the file cannot be opened or read.
     */
    String readTextFile(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        StringBuilder texto = new StringBuilder();
        String line;

        while (true) {
            line = reader.readLine();
            if (line == null) break;
            texto.append(line);
        }
        reader.close();
        return texto.toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_jalnenia, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        boolean respuesta = false;
        // With no saved budget there is nothing to view, print or edit.
        if (listaspinner.isEmpty()) return true;

        // The three ids open the existing PDF, create it, or open the editor; any other id goes to
        // the superclass.
        if (id == R.id.action_settings){
            ver_pdf();
            respuesta = true;
        }
        else if (id == R.id.action_settings1){
            crear_pdf();
            respuesta = true;
        }
        else if (id == R.id.action_settings2){
            modificar();
            respuesta = true;
        }
        else respuesta = super.onOptionsItemSelected(item);

        return respuesta;
    }

    private void modificar() {
        // The editor gets the whole file text, covering every budget, and the selected name.
        // finish() then removes this screen from the back stack.
        Intent intent = new Intent(this, modificar.class);
        intent.putExtra("presup", texto);
        intent.putExtra("eleccion", listaspinner.get(eleccion));
        startActivity(intent);
        finish();
    }

    private void ver_pdf() {
        // Same path and name that the PDF builders write to: jalnenia/<selected name>.pdf.
        String nombre = listaspinner.get(eleccion);
        File externalDir = Environment.getExternalStorageDirectory();
        File directory = new File(externalDir.getAbsolutePath() + "/jalnenia");
        File pdfFile = new File (directory, nombre + ".pdf");
        // The Uri is built whether or not the file exists; a missing file is left to the viewer.
        Uri path = Uri.fromFile(pdfFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            startActivity(intent);
        }
        catch(ActivityNotFoundException e) {
            Toast.makeText(this, "No ahi aplicacion para ver PDF", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens ActivityJalnenia and closes this screen. false is returned for every key, back
        // included.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, ActivityJalnenia.class);
            startActivity(intent);
            finish();
        }
        return false;
    }

    // Uses a shorter line width when at least half of the characters are uppercase
    public String longitud_cadena(String cadena){
        // Counts uppercase characters in the concept.
        int mayusculas = 0;

        for (int n=0; n<cadena.length(); n++) {
            if (Character.isUpperCase(cadena.charAt(n))) mayusculas++;
        }

        // Integer division sets the threshold: a 7-character string needs 3 capitals to get 40. An
        // empty string gives 0 >= 0 and also gets 40. The result only goes into the field espacio;
        // the method always returns null and callers ignore it.
        if (mayusculas >= (cadena.length()/2)) espacio = 40; else espacio = 55;
        return null;
    }

    private void crear_pdf() {

        // Reset before estimating so that earlier runs do not add to the counts.
        conceptos_sin = 0;
        conceptos_con = 0;

        // Each item concept is estimated at ceil(length / espacio) lines, with espacio chosen per
        // concept. Lowercase concepts of 30, 60 and 120 characters give 1 + 2 + 3, so
        // conceptos_sin = 6 and conceptos_con = 9, which is the first case. An empty concept
        // counts 0 lines. The drawing code wraps with crear2.corte, so this is only an estimate.
        for (int index5 = 0; index5 < presupuesto.size(); index5++) {
            if (Integer.parseInt(presupuesto.get(index5).get(1)) == 3) {
                String concepto = presupuesto.get(index5).get(3);
                int posic;
                longitud_cadena(concepto);
                if ((concepto.length() % espacio) == 0) posic = concepto.length() / espacio;
                else posic = (concepto.length()/espacio) + 1;
                conceptos_sin = conceptos_sin + posic;
                conceptos_con = conceptos_con + posic + 1;
            }
        }

        // builder.show() does not block, so the checks after it still run with the same counts;
        // the counts change only when a button is clicked. Here both buttons use the one-page
        // template and differ only in espaciado. With no items both counts are 0 and this dialog
        // appears.
        if (conceptos_con < 25)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Atencion");
            builder.setMessage("este presupuesto entra en una pagina como prefieres que vayan los conceptos");
            builder.setCancelable(false);

            builder.setPositiveButton("separados",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            conceptos_sin = 0;
                            conceptos_con = 0;
                            espaciado = 30;
                            crear_pdf_1();
                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton("juntos",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            conceptos_sin = 0;
                            conceptos_con = 0;
                            espaciado = 15;
                            crear_pdf_1();
                            dialog.cancel();
                        }
                    });

            builder.show();
        }

        // Fits on one page only when packed: "separados" goes to the two-page template, "juntos"
        // stays on one page.
        if (conceptos_con >= 25 && conceptos_sin < 25)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Atencion");
            builder.setMessage("este presupuesto entra en una pagina con los conceptos juntos pero si los separas no, que prefieres?");
            builder.setCancelable(false);

            builder.setPositiveButton("separados",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            conceptos_sin = 0;
                            conceptos_con = 0;
                            espaciado = 30;
                            crear_pdf_2();
                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton("juntos",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            conceptos_sin = 0;
                            conceptos_con = 0;
                            espaciado = 15;
                            crear_pdf_1();
                            dialog.cancel();
                        }
                    });

            builder.show();
        }

        // Between 25 and 34 packed lines, the separated layout goes straight onto the two-page
        // template without asking.
        if (conceptos_sin >= 25 && conceptos_con < 70) {
            if (conceptos_sin < 35) {
                conceptos_sin = 0;
                conceptos_con = 0;
                espaciado = 30;
                crear_pdf_2();
            }
            else{
                // From 35 packed lines upward the user chooses the spacing, and both choices use
                // the two-page template.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Atencion");
                builder.setMessage("este presupuesto entra en dos pagina como prefieres que vayan los conceptos");
                builder.setCancelable(false);

                builder.setPositiveButton("separados",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                conceptos_sin = 0;
                                conceptos_con = 0;
                                espaciado = 30;
                                crear_pdf_2();
                                dialog.cancel();
                            }
                        });

                builder.setNegativeButton("juntos",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                conceptos_sin = 0;
                                conceptos_con = 0;
                                espaciado = 15;
                                crear_pdf_2();
                                dialog.cancel();
                            }
                        });

                builder.show();
            }
        }

        // Fits on two pages only when packed: "separados" takes three pages, "juntos" takes two.
        if (conceptos_sin < 70 && conceptos_con >= 70)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Atencion");
            builder.setMessage("este presupuesto entra en dos paginas con los conceptos juntos pero si los separas no, que prefieres?");
            builder.setCancelable(false);

            builder.setPositiveButton("separados",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            conceptos_sin = 0;
                            conceptos_con = 0;
                            espaciado = 30;
                            crear_pdf_3();
                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton("juntos",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            conceptos_sin = 0;
                            conceptos_con = 0;
                            espaciado = 15;
                            crear_pdf_2();
                            dialog.cancel();
                        }
                    });

            builder.show();
        }


        // Both choices use the three-page template. When conceptos_sin >= 70 and conceptos_con >=
        // 114, none of the checks match, so no PDF is made and no message appears.
        if (conceptos_sin >= 70 && conceptos_con < 114)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Atencion");
            builder.setMessage("este presupuesto entra en tres paginas como prefieres que vayan los conceptos");
            builder.setCancelable(false);

            builder.setPositiveButton("separados",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            conceptos_sin = 0;
                            conceptos_con = 0;
                            espaciado = 30;
                            crear_pdf_3();
                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton("juntos",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            conceptos_sin = 0;
                            conceptos_con = 0;
                            espaciado = 15;
                            crear_pdf_3();
                            dialog.cancel();
                        }
                    });

            builder.show();
        }


    }

    /**
     * Stamps the selected budget onto the one-page template plantpre.pdf from the assets and
     * writes it to jalnenia/<name>.pdf. presupuesto needs at least two records for the header
     * lines, or get(1) throws. Any exception, including parse errors in the rows, ends in the
     * failure toast.
     */
    private void crear_pdf_1() {

        double total1 = 0;
        // Rows are drawn downward from y = 549; i3 is the offset below that line and shadows the
        // field of the same name.
        int linea = 549;
        int i3 = 0;
        String nombre = listaspinner.get(eleccion);
        // At most two fraction digits, trailing zeros dropped, with grouping and decimal symbols
        // from the default locale. 1234.5 prints as "1,234.5" under English-style symbols.
        DecimalFormat formateador = new DecimalFormat("###,###.##");
        FileOutputStream salida = null;

        try {
            InputStream in = getAssets().open("plantpre.pdf");
            PdfReader reader = new PdfReader(in);

            File externalDir = Environment.getExternalStorageDirectory();
            File directory = new File(externalDir.getAbsolutePath() + "/jalnenia");
            // The output is named after the selection and overwritten on every run. The jalnenia
            // directory must already exist, or the stream cannot be opened.
            salida = new FileOutputStream(new File(directory,nombre + ".pdf"));
            PdfStamper stamp = new PdfStamper(reader, salida);

            // All drawing goes over the content of page 1 of the template.
            PdfContentByte cb = stamp.getOverContent(1);
            Font mifuente = new Font();
            mifuente.setSize(10);
            mifuente.setStyle("italic");
            Font mifuente1 = new Font();
            mifuente1.setSize(14);
            mifuente1.setStyle("bold");
            Font mifuente2 = new Font();
            mifuente2.setSize(14);
            mifuente2.setStyle("italic,bold");
            Font fuente_fecha = new Font();
            fuente_fecha.setSize(9);
            // A leading "0" is removed, so "07" becomes "7". An empty field makes substring throw,
            // which the catch below reports.
            String mifecha = presupuesto.get(0).get(2);
            String mifecha1 = mifecha.substring(0, 1);
            if (mifecha1.equals("0")) mifecha = mifecha.substring(1, mifecha.length());

            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(presupuesto.get(0).get(3)), 410, 735, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(presupuesto.get(0).get(4)), 410, 719, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(presupuesto.get(1).get(2)), 410, 702, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(presupuesto.get(1).get(3)), 410, 685, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(presupuesto.get(1).get(4)), 410, 669, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(mifecha, fuente_fecha), 220, 632, 0);

            for (int index4 = 0; index4 < presupuesto.size(); index4++) {
                if (Integer.parseInt(presupuesto.get(index4).get(1)) == 3) {

                    double result = Integer.parseInt(presupuesto.get(index4).get(2)) * Double.parseDouble(presupuesto.get(index4).get(4));
                    String result2 = formateador.format(result);

                    String concepto = presupuesto.get(index4).get(3);
                    longitud_cadena(concepto);
                    String concep;

                    // espacio was just set for this concept, so wrapping uses 40 or 55 characters.
                    if (concepto.length() > espacio) {

                        int posic = 0;
                        int tabu = 0;

                        while (true) {
                            // Non-final segments start at x = 50 for the first and 60 for the
                            // rest, and each one moves down 15 points.
                            if ((concepto.length() - posic) >= espacio) {
                                int posic1 = crear2.corte(concepto, posic, espacio);
                                if (posic > 0) tabu = 10;
                                concep = concepto.substring(posic, posic1);
                                ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(concep), 50 + tabu, linea - i3, 0);
                                i3 = i3 + 15;
                                posic = posic1;
                            }
                            else {
                                concep = concepto.substring(posic, concepto.length());
                                // The last segment always sits at x = 60, because this branch
                                // always draws at least one segment before it.
                                ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(concep), 60, linea - i3, 0);
                                break;
                            }
                        }
                    } else ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(concepto), 50, linea - i3, 0);
                    // The quantity, unit price and amount are right-aligned on the y of the
                    // concept's last line.
                    ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(presupuesto.get(index4).get(2)), 395, linea-i3, 0);
                    ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(presupuesto.get(index4).get(4) + " \u20ac"), 470, linea - i3, 0);
                    ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(result2 + " \u20ac"), 550, linea - i3, 0);
                    // With 15 the next item starts on the very next line; with 30 a blank line is
                    // left between items.
                    i3 = i3 + espaciado;
                    total1 = total1 + result;
                }
            }
            String total2 = formateador.format(total1);

            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(total2 + " \u20ac"), 545, 142, 0);
            // VAT is 21 % of the sum of unrounded amounts; a sum of 100 gives 21 and a final total
            // of 121.
            double iva = 21 * total1 / 100;
            String iva2 = formateador.format(iva);
            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(iva2 + " \u20ac"), 545, 126, 0);
            double total_final = total1 + iva;
            String total_final2 = formateador.format(total_final);
            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(total_final2 + " \u20ac", mifuente1), 545, 109, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase("en efectivo", mifuente), 130, 95, 0);

            // Closing the stamper writes the finished document to salida; the file is not complete
            // until this runs.
            stamp.close();

            Toast.makeText(this, "El PDF fue creado", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "El PDF no fue creado", Toast.LENGTH_SHORT).show();
        } finally {
            // Runs on both success and failure; an error while closing is ignored.
            if (salida != null) try { salida.close(); } catch (IOException e) { }
        }
    }

    /**
     * Same layout as crear_pdf_1, but on the two-page template plantpre2.pdf. num_lineas counts
     * printed lines, and once it reaches 34 the next item starts on page 2. The check runs only
     * before an item is drawn, so a single item never splits across pages.
     */
    private void crear_pdf_2() {
        double total1 = 0;
        int linea = 549;
        int i3 = 0;
        String nombre = listaspinner.get(eleccion);
        DecimalFormat formateador = new DecimalFormat("###,###.##");
        int num_lineas = 0;
        pagina = 1;
        FileOutputStream salida = null;

        try {
            InputStream in = getAssets().open("plantpre2.pdf");
            PdfReader reader = new PdfReader(in);

            File externalDir = Environment.getExternalStorageDirectory();
            File directory = new File(externalDir.getAbsolutePath() + "/jalnenia");
            salida = new FileOutputStream(new File(directory,nombre + ".pdf"));
            PdfStamper stamp = new PdfStamper(reader, salida);

            PdfContentByte cb = stamp.getOverContent(1);

            Font mifuente = new Font();
            mifuente.setSize(10);
            mifuente.setStyle("italic");
            Font mifuente1 = new Font();
            mifuente1.setSize(14);
            mifuente1.setStyle("bold");
            Font mifuente2 = new Font();
            mifuente2.setSize(14);
            mifuente2.setStyle("italic,bold");
            Font fuente_fecha = new Font();
            fuente_fecha.setSize(9);
            String mifecha = presupuesto.get(0).get(2);
            String mifecha1 = mifecha.substring(0, 1);
            if (mifecha1.equals("0")) mifecha = mifecha.substring(1, mifecha.length());

            // Header fields move to x = 420, and this template also gets the "TRABAJO A REALIZAR:"
            // title.
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(presupuesto.get(0).get(3)), 420, 735, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(presupuesto.get(0).get(4)), 420, 719, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(presupuesto.get(1).get(2)), 420, 702, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(presupuesto.get(1).get(3)), 420, 685, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(presupuesto.get(1).get(4)), 420, 669, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(mifecha, fuente_fecha), 220, 632, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase("TRABAJO A REALIZAR:", mifuente2), 50, 582, 0);

            for (int index4 = 0; index4 < presupuesto.size(); index4++) {
                if (Integer.parseInt(presupuesto.get(index4).get(1)) == 3) {
                    double result = Integer.parseInt(presupuesto.get(index4).get(2)) * Double.parseDouble(presupuesto.get(index4).get(4));
                    String result2 = formateador.format(result);

                    String concepto = presupuesto.get(index4).get(3);
                    longitud_cadena(concepto);
                    String concep;

                    if (concepto.length() > espacio) {

                        int posic = 0;
                        int tabu = 0;

                        // Continue on the second page, carrying the running total
                        if (num_lineas >= 34 && pagina == 1) {
                            // The running total is printed with Double's own string form, not the
                            // formatter, for example "1234.5 €", at the bottom of page 1 (y = 35)
                            // and the top of page 2 (y = 722). Item rows then restart at y = 692.
                            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(total1 + " \u20ac", mifuente1), 555, 35, 0);
                            cb = stamp.getOverContent(2);
                            i3 = 0;
                            linea = 692;
                            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(total1 + " \u20ac", mifuente1), 555, 722, 0);
                            pagina = 2;
                        }

                        while (true) {
                            if ((concepto.length() - posic) >= espacio) {
                                int posic1 = crear2.corte(concepto, posic, espacio);
                                if (posic > 0) tabu = 10;
                                concep = concepto.substring(posic, posic1);
                                ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(concep), 50 + tabu, linea - i3, 0);
                                // Wrapped lines are 16 points apart here, against 15 in
                                // crear_pdf_1.
                                i3 = i3 + 16;
                                posic = posic1;
                            }
                            else {
                                concep = concepto.substring(posic, concepto.length());
                                ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(concep), 60, linea - i3, 0);
                                break;
                            }
                            // Only reached after a non-final segment; the final segment is counted
                            // together with the item further down.
                            num_lineas++;
                        }
                    } else {
                        // Same page-break check for concepts that fit on one line.
                        if (num_lineas >= 34 && pagina == 1) {
                            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(total1 + " \u20ac", mifuente1), 555, 35, 0);
                            cb = stamp.getOverContent(2);
                            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(total1 + " \u20ac", mifuente1), 555, 722, 0);
                            pagina = 2;
                            i3 = 0;
                            linea = 692;
                        }
                        ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(concepto), 50, linea - i3, 0);
                    }
                    ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(presupuesto.get(index4).get(2)), 394, linea-i3, 0);
                    ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(presupuesto.get(index4).get(4) + " \u20ac"), 470, linea - i3, 0);
                    ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(result2 + " \u20ac"), 550, linea - i3, 0);
                    i3 = i3 + espaciado;
                    total1 = total1 + result;
                    // An item adds 1 line in the packed layout and 2 in the separated one. A
                    // three-segment concept in the separated layout therefore adds 2 + 2 = 4.
                    if (espaciado==15) num_lineas++; else num_lineas = num_lineas + 2;
                }
            }
            String total2 = formateador.format(total1);
            // The totals go onto whichever page cb points to, which is page 1 if the break never
            // happened.
            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(total2 + " \u20ac"), 545, 178, 0);
            double iva = 21 * total1 / 100;
            String iva2 = formateador.format(iva);
            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(iva2 + " \u20ac"), 545, 164, 0);
            double total_final = total1 + iva;
            String total_final2 = formateador.format(total_final);
            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(total_final2 + " \u20ac", mifuente1), 545, 147, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase("en efectivo", mifuente), 130, 133, 0);
            stamp.close();
            Toast.makeText(this, "El PDF con dos paginas fue creado", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "El PDF con dos paginas no fue creado", Toast.LENGTH_SHORT).show();
        } finally {
            if (salida != null) try { salida.close(); } catch (IOException e) { }
        }
    }

    /**
     * Three-page variant on plantpre3.pdf: it breaks to page 2 at 34 counted lines and to page 3
     * at 77. Rows on page 1 start at y = 547; otherwise the drawing and counting follow
     * crear_pdf_2.
     */
    private void crear_pdf_3() {
        double total1 = 0;
        int linea = 547;
        int i3 = 0;
        String nombre = listaspinner.get(eleccion);
        DecimalFormat formateador = new DecimalFormat("###,###.##");
        int num_lineas = 0;
        pagina = 1;
        FileOutputStream salida = null;

        try {
            InputStream in = getAssets().open("plantpre3.pdf");
            PdfReader reader = new PdfReader(in);

            File externalDir = Environment.getExternalStorageDirectory();
            File directory = new File(externalDir.getAbsolutePath() + "/jalnenia");
            salida = new FileOutputStream(new File(directory,nombre + ".pdf"));
            PdfStamper stamp = new PdfStamper(reader, salida);

            PdfContentByte cb = stamp.getOverContent(1);

            Font mifuente = new Font();
            mifuente.setSize(10);
            mifuente.setStyle("italic");
            Font mifuente1 = new Font();
            mifuente1.setSize(14);
            mifuente1.setStyle("bold");
            Font mifuente2 = new Font();
            mifuente2.setSize(14);
            mifuente2.setStyle("italic,bold");
            Font fuente_fecha = new Font();
            fuente_fecha.setSize(9);
            String mifecha = presupuesto.get(0).get(2);
            String mifecha1 = mifecha.substring(0, 1);
            if (mifecha1.equals("0")) mifecha = mifecha.substring(1, mifecha.length());

            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(presupuesto.get(0).get(3)), 420, 735, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(presupuesto.get(0).get(4)), 420, 719, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(presupuesto.get(1).get(2)), 420, 702, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(presupuesto.get(1).get(3)), 420, 685, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(presupuesto.get(1).get(4)), 420, 669, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(mifecha, fuente_fecha), 220, 632, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase("TRABAJO A REALIZAR:", mifuente2), 50, 582, 0);

            for (int index4 = 0; index4 < presupuesto.size(); index4++) {
                if (Integer.parseInt(presupuesto.get(index4).get(1)) == 3) {
                    double result = Integer.parseInt(presupuesto.get(index4).get(2)) * Double.parseDouble(presupuesto.get(index4).get(4));
                    String result2 = formateador.format(result);

                    String concepto = presupuesto.get(index4).get(3);
                    String concep;
                    longitud_cadena(concepto);

                    if (concepto.length() > espacio) {

                        int posic = 0;
                        int tabu = 0;

                        // Move on to the next page, carrying the running total
                        if (num_lineas >= 34 && pagina == 1) {
                            // The page-1 bottom total sits at y = 33 here, and the page-2 top
                            // total at y = 721.
                            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(total1 + " \u20ac", mifuente1), 555, 33, 0);
                            cb = stamp.getOverContent(2);
                            i3 = 0;
                            linea = 692;
                            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(total1 + " \u20ac", mifuente1), 555, 721, 0);
                            pagina = 2;
                        }
                        // The two checks run one after the other for the same item. If num_lineas
                        // is already at 77 or more while still on page 1, both fire and the item
                        // lands on page 3, leaving page 2 with only the carried totals.
                        if (num_lineas >= 77 && pagina == 2) {
                            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(total1 + " \u20ac", mifuente1), 555, 42, 0);
                            cb = stamp.getOverContent(3);
                            i3 = 0;
                            linea = 692;
                            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(total1 + " \u20ac", mifuente1), 555, 721, 0);
                            pagina = 3;
                        }

                        while (true) {
                            if ((concepto.length() - posic) >= espacio) {
                                int posic1 = crear2.corte(concepto, posic, espacio);
                                if (posic > 0) tabu = 10;
                                concep = concepto.substring(posic, posic1);
                                ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(concep), 50 + tabu, linea - i3, 0);
                                i3 = i3 + 16;
                                posic = posic1;
                            }
                            else {
                                concep = concepto.substring(posic, concepto.length());
                                ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(concep), 60, linea - i3, 0);
                                break;
                            }
                            num_lineas++;
                        }
                    } else {
                        if (num_lineas >= 34 && pagina == 1) {
                            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(total1 + " \u20ac", mifuente1), 555, 33, 0);
                            cb = stamp.getOverContent(2);
                            i3 = 0;
                            linea = 692;
                            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(total1 + " \u20ac", mifuente1), 555, 721, 0);
                            pagina = 2;
                        }
                        // Same second break for single-line concepts, with the carried total at y
                        // = 42 on page 2.
                        if (num_lineas >= 77 && pagina == 2) {
                            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(total1 + " \u20ac", mifuente1), 555, 42, 0);
                            cb = stamp.getOverContent(3);
                            i3 = 0;
                            linea = 692;
                            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(total1 + " \u20ac", mifuente1), 555, 721, 0);
                            pagina = 3;
                        }
                        ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(concepto), 50, linea - i3, 0);
                    }
                    ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(presupuesto.get(index4).get(2)), 395, linea-i3, 0);
                    ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(presupuesto.get(index4).get(4) + " \u20ac"), 470, linea - i3, 0);
                    ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(result2 + " \u20ac"), 550, linea - i3, 0);
                    i3 = i3 + espaciado;
                    total1 = total1 + result;
                    if (espaciado==15) num_lineas++; else num_lineas = num_lineas + 2;
                }
            }
            String total2 = formateador.format(total1);
            // Totals and VAT are drawn on the last page reached, at the same positions as in
            // crear_pdf_2, except that "en efectivo" sits at y = 130.
            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(total2 + " \u20ac"), 545, 178, 0);
            double iva = 21 * total1 / 100;
            String iva2 = formateador.format(iva);
            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(iva2 + " \u20ac"), 545, 164, 0);
            double total_final = total1 + iva;
            String total_final2 = formateador.format(total_final);
            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(total_final2 + " \u20ac", mifuente1), 545, 147, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase("en efectivo", mifuente), 130, 130, 0);
            stamp.close();
            Toast.makeText(this, "El PDF con tres paginas fue creado", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "El PDF con tres paginas no fue creado", Toast.LENGTH_SHORT).show();
        } finally {
            if (salida != null) try { salida.close(); } catch (IOException e) { }
        }
    }
}
