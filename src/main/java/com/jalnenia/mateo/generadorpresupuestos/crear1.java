/*
 * Form screen that prefills its first box with today's date in Spanish and, on seguir, strips
 * separators from six boxes and builds a project key of "pre_" plus up to four leading characters
 * of the second box. The key is checked against jalnenia.txt in the jalnenia folder of external
 * storage, whose ";"-terminated, "|"-separated records are parsed into fichero. The key is changed
 * until no record's first field equals it. It is then joined with the six values by "|" and sent
 * to crear2 as dato2, with dato1 set to "cliente".
 */
package com.jalnenia.mateo.generadorpresupuestos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class crear1 extends Activity 
{
	private EditText et1;
	private EditText et2;
	private EditText et3;
	private EditText et4;
	private EditText et5;
	private EditText et6;
	/**
	 * Parsed records of jalnenia.txt, one five-string row each; filled only when the file has
	 * text.
	 */
	Vector<Vector<String>> fichero = new Vector<Vector<String>>();
	String entrada ="";
	String proyecto ="";
	String ets1;
	String ets2;
	String ets3;
	String ets4;
	String ets5;
	String ets6;
	String[] vector = new String[5];
	/**
	 * Raw content of jalnenia.txt, read in comprobar_nombre.
	 */
	String texto ="";
	
	  public void onCreate(Bundle savedInstanceState) 
	  {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.crear1);
	    et1 = (EditText)findViewById(R.id.EditText01);
	    et2 = (EditText)findViewById(R.id.EditText02);
	    et3 = (EditText)findViewById(R.id.EditText03);
	    et4 = (EditText)findViewById(R.id.EditText04);
	    et5 = (EditText)findViewById(R.id.EditText05);
	    et6 = (EditText)findViewById(R.id.EditText06);
	    calgar_fecha();
	  }
	  
	  	  
	  public void seguir(View view) 
	  {
		  ets1 = crear2.sin_separadores(et1.getText().toString());
		  ets2 = crear2.sin_separadores(et2.getText().toString());
		  ets3 = crear2.sin_separadores(et3.getText().toString());
		  ets4 = crear2.sin_separadores(et4.getText().toString());
		  ets5 = crear2.sin_separadores(et5.getText().toString());
		  ets6 = crear2.sin_separadores(et6.getText().toString());
		  
		if(ets2==null)
		{
			proyecto ="pre_";
		} 
		  // Example: a second box of "Garcia" gives "pre_Garc", and "Ana" gives "pre_Ana".
		  if (ets2.length() >=4)
		  {
			  proyecto ="pre_"+ets2.substring(0,4);
		  }
		  if (ets2.length()<4)
		  {
			  proyecto ="pre_"+ets2;
		  }
		 
		  // The return value is not used; comprobar2 changes the proyecto field itself, and that
		  // field is what goes into datos_cliente.
		  comprobar_nombre(proyecto);
		  
		  String datos_cliente = proyecto+"|"+ets1+"|"+ets2+"|"+ets3+"|"+ets4+"|"+ets5+"|"+ets6;
		  
		  Intent i=new Intent(this, crear2.class);
		  i.putExtra("dato1", "cliente");
		  i.putExtra("dato2", datos_cliente);
		  startActivity(i);
		  finish();
		  	    
	  }
	  
	  
	String comprobar_nombre(String proyecto2) 
	{
		File yourDir = Environment.getExternalStorageDirectory();
		File root = new File(yourDir.getAbsolutePath() + "/jalnenia");
		root.mkdirs();
			    
		File file = new File(root, "jalnenia.txt");
		
		mostrar obj1 = new mostrar();
		try 
		{
			texto=obj1.readTextFile(file);
		} catch (IOException e1) 
		{
			e1.printStackTrace();
		}

			
		if (texto.equals(""))
		{
			
		}else 
		{
			calgar_fichero();
			comprobar2();
		}
		
		return proyecto2;
	} 
		
	/**
	 * Changes proyecto while it equals any row's first field, restarting the scan by recursion
	 * after each change. A trailing digit is incremented and otherwise "_1" is appended, so
	 * "pre_Garc" becomes "pre_Garc_1" and then "pre_Garc_2"; a trailing 9 becomes 10.
	 */
	private void comprobar2() 
	{
		int indice =0;
		
		while (indice<fichero.size())
		{
			if(fichero.get(indice).get(0).equals(proyecto))
			{
				if(isNumeric(proyecto.substring(proyecto.length()-1, proyecto.length())))
				{
					int numero = Integer.parseInt(proyecto.substring(proyecto.length()-1, proyecto.length()));
					numero = numero +1;
					String numero2 = String.valueOf(numero);
					proyecto = proyecto.substring(0, proyecto.length()-1)+numero2;
					comprobar2();
				}else
				{
					proyecto = proyecto+"_1";
				}
				
				comprobar2();
			}
			
			indice++;
		}
		
	}
	 
   /**
    * Splits texto into rows at each ";" and takes five fields between the "|" separators, so
    * "pre_Ana|1|a|b|c;" gives [pre_Ana, 1, a, b, c]. The shared array is copied into a new Vector
    * per row, so reusing it does not alter earlier rows.
    */
   private void calgar_fichero() 
   {
	   int posicion1 = 0;
	   int posicionf = texto.indexOf(";", posicion1);
	   
		while(posicionf >=0 )
		{
			int posicion2 = texto.indexOf("|",posicion1);
			int posicion3 = texto.indexOf("|",posicion2+1);
			int posicion4 = texto.indexOf("|",posicion3+1);
			int posicion5 = texto.indexOf("|",posicion4+1);
			vector[0]= texto.substring(posicion1,posicion2);
			vector[1]= texto.substring(posicion2+1,posicion3);
		    vector[2]= texto.substring(posicion3+1,posicion4);
			vector[3]= texto.substring(posicion4+1,posicion5);
			vector[4]= texto.substring(posicion5+1,posicionf);
			
			posicion1=posicionf+1;
			posicionf=texto.indexOf(";",posicion1);
			List<String> lista = Arrays.asList(vector);
		    Vector<String> mivector = new Vector<String>(lista);
		    fichero.add(mivector);
		}	 
   }
	  
   
	private void calgar_fecha() 
	{
		Date today = new Date();
		Locale locale = new Locale("es", "ES");
		SimpleDateFormat formato = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", locale);
		String converted = formato.format(today);
		// A day written as "05 de ..." loses its leading zero.
		if (converted.substring(0,1).equals("0"))
		{
			converted = converted.substring(1,converted.length());	
		}	
		et1.setText(converted);
	}
	
	/**
	 * True when str parses as an int; it is only given one character here, so only a digit passes.
	 */
	private static boolean isNumeric(String str)
	{
		boolean numero = false;
	  try
	  {
	    Integer.parseInt(str);
	    numero =true;
	  }
	  catch(NumberFormatException e)
	  {
	    numero = false;
	  }
	  return numero;
	}

}
