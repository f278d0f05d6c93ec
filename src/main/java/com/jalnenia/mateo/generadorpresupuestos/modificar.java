/*
 * Edit screen for the lines of one budget. onCreate takes the full file text (presup) and the
 * chosen key (eleccion) from the intent, parses every record into fichero and copies the rows
 * whose first field is the key into presup. The row at index orden is shown in three boxes, and
 * subir and bajar move through presup. Editing, deleting or adding a line updates presup or
 * fichero and then rewrites the whole of jalnenia.txt from fichero; the menu entry deletes every
 * row of the key after confirmation.
 */
package com.jalnenia.mateo.generadorpresupuestos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class modificar extends ActionBarActivity 
{
	
	EditText edi1;
	EditText edi2;
	EditText edi3;
	/**
	 * All records of the file; each row holds five strings: the key, a code such as "3", and the
	 * three values shown in the boxes.
	 */
	Vector<Vector<String>> fichero = new Vector<Vector<String>>();
	/**
	 * Rows of fichero whose key equals eleccion, kept in file order and holding the same Vector
	 * objects as fichero.
	 */
	Vector<Vector<String>> presup = new Vector<Vector<String>>();
	String presupuesto;
	String eleccion;
	String[] vector = new String[5];
	String[] vector2 = new String[5];
	/**
	 * Index into presup of the row on screen.
	 */
	int orden = 0;
	String texto1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
      super.onCreate(savedInstanceState);
      // presup must be supplied, since calgar_fichero calls indexOf on it.
      Bundle datos = this.getIntent().getExtras();
      if(datos!=null)
  	  {
	    presupuesto = datos.getString("presup");
	    eleccion = datos.getString("eleccion");
  	  }
      setContentView(R.layout.modificar);
      edi1 = (EditText)findViewById(R.id.EditText01);
	   edi2 = (EditText)findViewById(R.id.EditText02);
	   edi3 = (EditText)findViewById(R.id.EditText03);
	   // Order matters: presup is filtered from fichero, and the boxes are filled from presup.
	   calgar_fichero();
	   calgar_presupuesto();
	   calgar_edittext();

    }

    private void calgar_edittext() 
    {
  	  // When orden has left the range, a toast is shown and orden moves one step back, so pressing
  	  // subir on the last of 3 rows goes 2, 3, 2. With presup empty, orden 0 becomes -1.
  	  if(orden>=0 && orden<presup.size())
  	  {
  		edi1.setText(presup.get(orden).get(2));
  		edi2.setText(presup.get(orden).get(3));
  		edi3.setText(presup.get(orden).get(4));
  	  }else
  	  {
  		  Toast.makeText(this,"no hay mas datos",Toast.LENGTH_SHORT).show();
  		  if(orden<0)
  		  {
  			orden++;
  		  }else
  		  {
  			  orden--;
  		  }
  	  }
   }

	/**
	 * Each ";"-terminated record gives five "|"-separated fields, copied into a fresh Vector so
	 * the shared array can be reused.
	 */
	private void calgar_fichero() 
	{
		int posicion1 = 0;
		   int posicionf = presupuesto.indexOf(";", posicion1);
		   
			while(posicionf >=0 )
			{
				int posicion2 = presupuesto.indexOf("|",posicion1);
				int posicion3 = presupuesto.indexOf("|",posicion2+1);
				int posicion4 = presupuesto.indexOf("|",posicion3+1);
				int posicion5 = presupuesto.indexOf("|",posicion4+1);
				vector[0]= presupuesto.substring(posicion1,posicion2);
				vector[1]= presupuesto.substring(posicion2+1,posicion3);
			    vector[2]= presupuesto.substring(posicion3+1,posicion4);
				vector[3]= presupuesto.substring(posicion4+1,posicion5);
				vector[4]= presupuesto.substring(posicion5+1,posicionf);
				
				posicion1=posicionf+1;
				posicionf = presupuesto.indexOf(";",posicion1);
				List<String> lista = Arrays.asList(vector);
			    Vector<String> mivector = new Vector<String>(lista);
			    fichero.add(mivector);
			}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		String cadena1 ="BORRAR PRESUPUESTO";
		// Item id 1 is the id onOptionsItemSelected matches to call borrar.
		menu.add(Menu.NONE,1,Menu.NONE,cadena1).setIcon(R.drawable.full);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
    // Handle item selection
		switch (item.getItemId()) 
		{
			case 1:  
			borrar();
			break;  
		}
		return true;
	}
	
	private void borrar() 
	{
		new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("BORRAR PRESUPUESTO")
        .setMessage("Esta seguro de borrar este presupuesto?")
        .setPositiveButton("Si", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            	// Walks backwards so that removing a row does not shift rows not yet checked.
            	int indice = fichero.size()-1;
            	while(indice>=0)
            	{
            		if (fichero.get(indice).get(0).equals(eleccion))
            		{
            			fichero.remove(indice);
            		}
            	indice --;
            	}
            	presup.clear();
      	    	
            	texto1 = "";
            	String pres ="";
                indice = 0;
                
                // Each row is written as "f0|f1|f2|f3|f4;", the format calgar_fichero parses, and
                // the result replaces the whole file.
                for (int i=0; i<fichero.size(); i++)
                {
               	indice = 0;
                String uno = fichero.get(i).get(indice);
             	indice++;
             	String uno1 = fichero.get(i).get(indice);
             	indice++;
             	String uno2 = fichero.get(i).get(indice);
             	indice++;
             	String uno3 = fichero.get(i).get(indice);
             	indice++;
             	String uno4 = fichero.get(i).get(indice);
             	
             	pres = uno+"|"+uno1+"|"+uno2+"|"+uno3+"|"+uno4+";";
             	texto1=texto1+pres;
                }
                
                File yourDir = Environment.getExternalStorageDirectory();
            	File root = new File(yourDir.getAbsolutePath() + "/jalnenia");
         	    File file = new File(root, "jalnenia.txt");
         	    
         	    crear2 obj = new crear2();
         	    try 
         	    {
					obj.writeTextFile(file, texto1);
					} catch (IOException e) 
					{
					e.printStackTrace();
					Toast.makeText(modificar.this,"no se pudieron grabar los datos",Toast.LENGTH_SHORT).show();
					}
            }

			


        })
        .setNegativeButton("No", null)
        .show();
	}

	private void calgar_presupuesto() 
	{
		presup.clear();
		for (int i=0;i<fichero.size();i++)
		{
			if (fichero.get(i).get(0).equals(eleccion))
			{
			presup.add(fichero.get(i));	
			}
		}
		
	}

	public void subir(View view)
    {
  	  
  	 // Moving past the end is undone inside calgar_edittext.
  	 orden++;
  	 calgar_edittext();
    }
    
    public void bajar(View view)
    {
  	
  	 orden--;
  	 calgar_edittext();
    }

    public void modif_apunte (View view)
    {
  	
  	// Fields 0 and 1 are kept and fields 2 to 4 are taken from the edit boxes. Removing and then
  	// inserting at orden keeps the line's position.
  	if(orden<0 || orden>=presup.size()) return;
  	vector[0] = presup.get(orden).get(0);
  	vector[1] = presup.get(orden).get(1);
  	vector[2] = crear2.sin_separadores(edi1.getText().toString());
  	vector[3] = crear2.sin_separadores(edi2.getText().toString());
  	vector[4] = crear2.sin_separadores(edi3.getText().toString());
  	// Only rows with code "3" are checked with crear2.apunte_valido on the first and third box; an
  	// invalid entry leaves everything unchanged.
  	if(vector[1].equals("3") && !crear2.apunte_valido(this, vector[2], vector[4])) return;
  	
  	presup.remove(orden);
  	List<String> list = Arrays.asList(vector);
  	Vector<String> mivector = new Vector<String>(list);
  	presup.add(orden,mivector);
  	guardar();
    }
    
public void volver (View view)
{
	// Returns to the list screen and finishes so this one leaves the back stack.
	Intent i=new Intent(this, mostrar.class);
    startActivity(i);
    finish();
}

    public void crear_apunte(View view)
    {

   	 // New lines always get the current key and the code "3".
   	 vector[0] = eleccion;
   	 vector[1] = "3";
   	 vector[2] = crear2.sin_separadores(edi1.getText().toString());
   	 vector[3] = crear2.sin_separadores(edi2.getText().toString());
   	 vector[4] = crear2.sin_separadores(edi3.getText().toString());
   	 if(!crear2.apunte_valido(this, vector[2], vector[4])) return;
   	 
   	 List<String> list = Arrays.asList(vector);
     Vector<String> mivector = new Vector<String>(list);
     // The new line goes into fichero and presup, so subir and bajar reach it and guardar keeps it.
     fichero.add(mivector);
     presup.add(mivector);
     // Unlike guardar, this writes fichero as it is, so the new row ends up last in the file and
     // the key's other rows keep their places.
     texto1 ="";
 	 String pres ="";
     int indice = 0;
 
     for (int i=0; i<fichero.size(); i++)
     {
    	indice = 0;
       String uno = fichero.get(i).get(indice);
       indice++;
       String uno1 = fichero.get(i).get(indice);
       indice++;
       String uno2 = fichero.get(i).get(indice);
       indice++;
       String uno3 = fichero.get(i).get(indice);
       indice++;
       String uno4 = fichero.get(i).get(indice);
       pres = uno+"|"+uno1+"|"+uno2+"|"+uno3+"|"+uno4+";";
       texto1=texto1+pres;
     }
     File yourDir = Environment.getExternalStorageDirectory();
 	 File root = new File(yourDir.getAbsolutePath() + "/jalnenia");
	 File file = new File(root, "jalnenia.txt");
	 
	 crear2 obj = new crear2();
	 try 
	 {
		obj.writeTextFile(file, texto1);
 			} catch (IOException e) 
 			{
 			e.printStackTrace();
 			Toast.makeText(this,"no se pudieron grabar los datos",Toast.LENGTH_SHORT).show();
 			}
    }
    
    public void borrar_apunte(View view)
    {

    	// guardar runs only when a row was actually removed.
    	if(orden>=0 && orden<presup.size())
    	{
    		presup.remove(orden);
    		guardar();
    	}
    	// After the last line is deleted, the line before it is shown.
    	if(orden==presup.size()) orden--;
    	calgar_edittext();
    }
    
    private void guardar() 
    {
    
    // Drops every row of the key from fichero, walking backwards, then re-appends presup in its
    // order, so the key's rows move to the end of the file. Example: fichero [A1, B1, A2] with key
    // A and presup [A1, A2'] becomes [B1, A1, A2'].
    int indice = fichero.size()-1;
    
    while(indice>=0)
	{
		if (fichero.get(indice).get(0).equals(eleccion))
		{
			fichero.remove(indice);
		}
		indice--;
	}
    
    for (indice=0; indice<presup.size();indice++)
    {
    	fichero.add(presup.get(indice));
    }
		
	// Serialises and writes fichero the same way borrar does; a failed write shows a toast and
	// leaves the in-memory lists changed.
	texto1 = "";
	String pres ="";
	indice = 0; 
        for (int i=0; i<fichero.size(); i++)
        {
   		indice = 0;
        String uno = fichero.get(i).get(indice);
     	indice++;
     	String uno1 = fichero.get(i).get(indice);
     	indice++;
     	String uno2 = fichero.get(i).get(indice);
     	indice++;
     	String uno3 = fichero.get(i).get(indice);
     	indice++;
     	String uno4 = fichero.get(i).get(indice);
     	
     	pres = uno+"|"+uno1+"|"+uno2+"|"+uno3+"|"+uno4+";";
     	texto1=texto1+pres;
        }
	    
        File yourDir = Environment.getExternalStorageDirectory();
    	File root = new File(yourDir.getAbsolutePath() + "/jalnenia");
 	    File file = new File(root, "jalnenia.txt");
 	    
 	    crear2 obj = new crear2();
 	    try 
 	    {
			obj.writeTextFile(file, texto1);
			} catch (IOException e) 
			{
			e.printStackTrace();
			Toast.makeText(this,"no se pudieron grabar los datos",Toast.LENGTH_SHORT).show();
			}
	}
	
}
