/*
 * Edits one partida and the concepts it breaks down into. The intent brings a job value, a header
 * string "title|text" and a string of concepts with three |-terminated fields each. The header
 * fills the title and text boxes, and the concepts are parsed into ficheroD. descompuestos_funcion
 * then fills the columns and a rounded total, and it runs again after each add, change or delete
 * at the selected index modif. guardar_partida appends the partida under a new code to the text of
 * a bundled asset and writes the result to a private file. volver_partida returns the title and
 * total to crear2.
 */
package com.jalnenia.mateo.generadorpresupuestos;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class partidas extends Activity {
	
	String trabajo,partida,descompuestos,titulo,texto,nuevo_codigo,nuevo_numero2,nuevo_codigo1,nuevo_codigo2;
	String archivo,text;
	// Almacen para cargar y manejar fichero en memoria//
	Vector<Vector<String>> fichero_archivo = new Vector<Vector<String>>();
	/**
	 * One row per concept, three strings each: field 0 is shown in the first column, and fields 1
	 * and 2 are multiplied for the line amount.
	 */
	Vector<Vector<String>> ficheroD = new Vector<Vector<String>>();
	
	//Vector auxiliar//
	String[] vector=new String[7];
	/**
	 * Scratch row reused by the parser and by the edit handlers. Stored rows are copies, so later
	 * writes to it leave them unchanged.
	 */
	String[] vectorD=new String[3];
	String list="";
	String list1="";
	String list2="";
	String list3="";
	double result;
	double total_partida=0;
	/**
	 * Rounded total set by each refresh. guardar_partida saves it as the price, and it is shown in
	 * text5.
	 */
	BigDecimal total_partida1;
	/**
	 * Index in ficheroD of the concept shown in the edit boxes. Handlers compare it with the size
	 * before using it.
	 */
	int modif=0;
	//Objeto campo editable//
	EditText edit1;
	EditText edit2;
	EditText edit3;
	EditText edit4;
	EditText edit5;
	
	//Objeto textview//
	TextView text1;
	TextView text2;
	TextView text3;
	TextView text4;
	TextView text5;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Bundle datos=this.getIntent().getExtras();
		if (datos != null) {
			trabajo=datos.getString("trabajo");
			partida=datos.getString("partida");
			descompuestos=datos.getString("descompuesto");
		}
		setContentView(R.layout.partidas);
		edit1 = (EditText) findViewById(R.id.EditText02);
		edit2 = (EditText) findViewById(R.id.EditText01);
		edit3 = (EditText) findViewById(R.id.EditText03);
		edit4 = (EditText) findViewById(R.id.EditText04);
		edit5 = (EditText) findViewById(R.id.EditText05);
		
		text1=(TextView)findViewById (R.id.vistas16);
		text2=(TextView)findViewById (R.id.vistas17);
		text3=(TextView)findViewById (R.id.vistas18);
		text4=(TextView)findViewById (R.id.vistas19);
		text5=(TextView)findViewById (R.id.TextView05);

		// The header is split before its parts fill the boxes, and the concepts are parsed before
		// the refresh reads ficheroD.
		calgar_cabecera();
		edit1.setText(titulo);
		edit2.setText(texto);
		
		calgar_descomp();
		descompuestos_funcion();
		
		
	}
	
	private void calgar_cabecera() {
		int posicion2;
		
		//calculo el primer | //
		posicion2 = partida.indexOf("|",0);
		// Text before the first | is the title and the rest is the text, so "m2 Solado|Con
		// mortero" gives the title "m2 Solado".
		titulo=partida.substring(0,posicion2);
		
		texto=partida.substring(posicion2+1,partida.length());
	}
	
	// Cada concepto descompuesto ocupa tres campos separados por |
	private void calgar_descomp(){
		ficheroD.clear();
		int posicion2,posicion3,posicion4,posicionc;

		posicionc=0;
		// For "A|2|3.5|B|1|4|" the first pass cuts at 1, 3 and 7 and reads "A", "2" and "3.5",
		// then starts again at 8. The second pass ends at 14, which is not below 13, so two rows
		// result.
		while ((posicionc)<(descompuestos.length()-1)){
			posicion2 = descompuestos.indexOf("|",posicionc+1);
			posicion3 = descompuestos.indexOf("|",posicion2+1);
			posicion4 = descompuestos.indexOf("|",posicion3+1);
			vectorD[0] = descompuestos.substring(posicionc,posicion2);
			vectorD[1] = descompuestos.substring(posicion2+1,posicion3);
			vectorD[2] = descompuestos.substring(posicion3+1,posicion4);
			posicionc=posicion4+1;

			// The Vector constructor copies the three values, so reusing vectorD on the next pass
			// does not change this row.
			List<String> list = Arrays.asList(vectorD);
			Vector<String> mivector = new Vector<String>(list);
			ficheroD.add(mivector);	
	}
	}
	
	public void descompuestos_funcion(){
		
		list="";
		list1="";
		list2="";
		list3="";
		total_partida=0;
		for(int i4=0; i4<(ficheroD.size());i4++){
			list=list+" "+ficheroD.get(i4).get(0)+"\n";
			list1=list1+ficheroD.get(i4).get(2)+"\n";
			list2 = list2+ficheroD.get(i4).get(1)+"\n";
			
			// Each line amount is rounded to cents before it is added, so the total is the sum of
			// the amounts shown. Quantity 2 at price 3.5 shows 7.00, 1 at 4 shows 4.00, and the
			// total is 11.00.
			result=Double.parseDouble(ficheroD.get(i4).get(1))*Double.parseDouble(ficheroD.get(i4).get(2));
			BigDecimal bigDecimal = new BigDecimal(result);
			BigDecimal result1 = bigDecimal.setScale(2, RoundingMode.HALF_UP);
			list3=list3+result1+"\n";
			String st = String.valueOf(result1);
			double result2=Double.parseDouble(st);
			total_partida=total_partida+result2;
		}
		// Summing doubles can leave digits past the cents, so the total is rounded again.
		BigDecimal bigDecimal = new BigDecimal(total_partida);
		total_partida1 = bigDecimal.setScale(2, RoundingMode.HALF_UP);
		
		text1.setText(list);
		text2.setText(list1);
		
		text3.setText(list2);
		
		text4.setText(list3);
		text5.setText(total_partida1+" €");
		// With every concept deleted, the boxes keep the last one shown.
		if (modif < ficheroD.size()) {
			edit3.setText(ficheroD.get(modif).get(0));
			edit4.setText(ficheroD.get(modif).get(2));
			edit5.setText(ficheroD.get(modif).get(1));
		}
	}
	public void modificar_partida(View view){
		
		vectorD[0]=edit3.getText().toString();
		vectorD[1]=edit5.getText().toString();
		vectorD[2]=edit4.getText().toString();
		// The boxes are read first. Nothing changes when no concept is selected or a number does
		// not parse.
		if (modif >= ficheroD.size() || !numeros_validos()) return;
		// Removing and then inserting at the same index keeps the concept in its place in the
		// list.
		ficheroD.remove(modif);
		List<String> list = Arrays.asList(vectorD);
		Vector<String> mivector = new Vector<String>(list);
		ficheroD.add(modif, mivector);
		descompuestos_funcion();
	}
	public void añadir_partida(View view){
			
			vectorD[0]=edit3.getText().toString();
			vectorD[1]=edit5.getText().toString();
			vectorD[2]=edit4.getText().toString();
			// The new concept is appended while modif stays put, so after the refresh the boxes
			// show the selected concept again.
			if (!numeros_validos()) return;
	
			List<String> list = Arrays.asList(vectorD);
			Vector<String> mivector = new Vector<String>(list);
			ficheroD.add(mivector);
			descompuestos_funcion();	
	}
	
	public void borrar_concepto(View view){
				
				if (modif >= ficheroD.size()) return;
				ficheroD.remove(modif);
				// Si se borra el ultimo concepto, seleccionar el anterior
				if (modif >= ficheroD.size() && modif > 0) {
					modif=modif-1;
				}
				descompuestos_funcion();
	}
	
	// The quantity and the price typed for a concept must both be numbers, as the refresh multiplies them.
	private boolean numeros_validos(){
		try {
			Double.parseDouble(vectorD[1]);
			Double.parseDouble(vectorD[2]);
			return true;
		}catch (NumberFormatException e){
			Toast.makeText(this,"Cantidad o precio no valido",Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	public void guardar_partida(View view){
		
		// Each save starts from the bundled asset, not from the private file written below.
		AssetManager am = getAssets();
		InputStream is = null;
		try {
		 is = am.open("base2.txt");
		 texto = convertStreamToString(is);
		}catch (IOException e){
			edit3.setText("No se puede cargar el archivo");
		}finally {
		if (is != null)
		try {
		is.close();
		}catch (IOException e){
		edit3.setText("No se puede cerrar el archivo");
		}	
		}
		int posicion2,posicion3,posicion4;
		// The five characters after the first "NUEVO" are read as a number. "NUEVO00007" becomes
		// "NUEVO00008", and replace swaps every copy of the old marker. Without a marker,
		// "NUEVO00000" is appended and used as the code.
		posicion2 = texto.indexOf("NUEVO",0);
		if (posicion2 >=0){
			posicion3=posicion2+5;
			posicion4=posicion2+10;
			nuevo_codigo=texto.substring(posicion3, posicion4);
			int i=Integer.parseInt(nuevo_codigo);
			DecimalFormat formato = new DecimalFormat("00000");
			nuevo_numero2 = formato.format(i+1);
			nuevo_codigo1="NUEVO"+nuevo_codigo;
			nuevo_codigo2="NUEVO"+nuevo_numero2;
			texto=texto.replace(nuevo_codigo1, nuevo_codigo2);
				}else{
					texto=texto+"NUEVO00000";
					nuevo_codigo2="NUEVO00000";
				}
		String titulo_g=edit1.getText().toString();
		String texto_g=edit2.getText().toString();
		
		// The first word of the title is taken as the unit, and the rest, with its leading space,
		// as the title. A title without a space has no unit.
		posicion2 = titulo_g.indexOf(" ",0);
		// For "m2 Solado cerámico" the unit is "m2" and the title is " Solado cerámico".
		if (posicion2 < 0) posicion2 = 0;
		String unidad_g=titulo_g.substring(0, posicion2);
		titulo_g=titulo_g.substring(posicion2, titulo_g.length());
		String precio_g=String.valueOf(total_partida1);
		// A "~C" record holds the code, unit, title and price, and a "~T" record holds the code
		// and the text. Both are appended after the marker.
		String cabecera=("~C|"+nuevo_codigo2+"|"+unidad_g+"|"+titulo_g+"|"+precio_g+"|"+"|"+"|");
		String descripcion="~T|"+nuevo_codigo2+"|"+texto_g+"|";
		String concepto=cabecera+descripcion;
		texto=texto+concepto;
		try{
	    	// MODE_PRIVATE writes a private file in app storage, replacing any earlier one. The
	    	// bundled asset read above is not changed.
	    	try (FileOutputStream fos = openFileOutput("base2.txt",MODE_PRIVATE)) {
				fos.write(texto.getBytes());
			}
		}catch (IOException e){
			Toast.makeText(this,"No se pudo guardar la partida",Toast.LENGTH_SHORT).show();
		}
}
	
	private String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] mibytes = new byte[4096];
		int len;
		// read returns -1 at the end of the stream, which stops the loop. The bytes are decoded
		// once, after all of them are collected.
		while ((len = is.read(mibytes)) > 0)
		bytes.write(mibytes, 0, len);
		return new String(bytes.toByteArray(), "ISO-8859-15");
		}
	
	public void volver_partida(View view){
		String p_1,p_2,datos;
		
		p_1=text5.getText().toString();
		// text5 ends in a space and the euro sign, so dropping two characters turns "11.00 €" into
		// "11.00".
		p_2=p_1.substring(0,p_1.length()-2);
		datos=edit1.getText().toString()+"|"+p_2;
		
		Intent cambioActivity = new Intent (this,crear2.class);
		cambioActivity.putExtra("dato1","partida");
		cambioActivity.putExtra("dato2",trabajo);
		cambioActivity.putExtra("dato3",datos);
		
		
		startActivity(cambioActivity);
		// finish removes this screen, so going back from crear2 does not return here.
		finish();
	}
	
	public void subir_partida(View view){
		
		// Moving the selection only refills the edit boxes. The columns and the total stay as they
		// are.
		if(modif>0){
			modif=modif-1;
			edit3.setText(ficheroD.get(modif).get(0));
			edit4.setText(ficheroD.get(modif).get(2));
			edit5.setText(ficheroD.get(modif).get(1));
		}
		
}
	public void bajar_partida(View view){
		// This keeps modif on the last concept at most. With an empty list the bound is -1, so
		// nothing moves.
		if(modif<(ficheroD.size()-1)){
			modif=modif+1;
			edit3.setText(ficheroD.get(modif).get(0));
			edit4.setText(ficheroD.get(modif).get(2));
			edit5.setText(ficheroD.get(modif).get(1));
		}
		
}
}
