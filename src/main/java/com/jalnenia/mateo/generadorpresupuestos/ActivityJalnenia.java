/*
 * Start screen whose three button handlers either close the activity with RESULT_OK or open the
 * create screen (crear1) or the list screen (mostrar), finishing itself each time so it leaves the
 * back stack.
 */
package com.jalnenia.mateo.generadorpresupuestos;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

public class ActivityJalnenia extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jalnenia);
    }
    
	public void cerrar(View view) 
	{
		setResult(RESULT_OK);
		finish();
	}
	
	public void crear(View view) 
	{
    	Intent i=new Intent(this, crear1.class);
	    startActivity(i);
	    finish();

	}
	
	public void mostrar(View view) 
	{
    	Intent i=new Intent(this, mostrar.class);
	    startActivity(i);
	    finish();

	}

}
