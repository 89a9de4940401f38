/*
 * Reads the "estado" string extra from the launching intent, acts on it, then ends the process.
 * "TERAGEST" starts an external activity, "ESBORRAR" deletes estadoServicio.txt from DCIM,
 * "VERSIO" writes the app version to estadoServicio_versio.txt, and any other text goes to
 * enviarAsync, which is awaited. Every path ends in tancar().
 */
package com.talnofen.gestionestados;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.ExecutionException;

@SuppressLint("NewApi")
public class MainActivity extends Activity {

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	    
        //Recuperem dades
    	Intent recuperantDades = getIntent();    	
    	String textPrint = recuperantDades.getStringExtra("estado");
    	
    	//Si no hi ha res es tanca la app
    	if(textPrint==null || textPrint.isEmpty()) {
    		// tancar() exits the process, so a null or empty extra never reaches the append or the
    		// checks below.
    		tancar();
    	}
    	
    	StringBuilder sInfo = new StringBuilder();
        //Creem StringBuilder
    	sInfo.append(textPrint);
    	
    	//Comprovos que no es comanda per obrir grues
    	if(sInfo.toString().equals("TERAGEST")){
    		obrirGrues();
    	} else if(sInfo.toString().equals("ESBORRAR")){
    		//Si es ESBORRAR es destrueix el fitxer
	    	File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	    	File fitxer = new File(dcimDir, "estadoServicio.txt");
	    	if(fitxer.exists()){
	    		fitxer.delete();
	    	}
    	} else if(sInfo.toString().equals("VERSIO")){
    		//Escrivim la versio a un fitxer
	    	File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	    	// Any old file is deleted first, so the appending writer leaves only the current
	    	// version in it.
	    	File fFitxer = new File(dcimDir, "estadoServicio_versio.txt");
	    	//Es crea un nou fitxer
	    	if(fFitxer.exists()){
	    		fFitxer.delete();
	    	}
    		try {
    			fFitxer.createNewFile();
    	    	//Recuperem versio
    	    	int nCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    	        String sName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    	        
    	        // If versionName is empty, the newly created file stays empty.
    	        if(!sName.isEmpty()){
    	        	FileWriter fw = new FileWriter(fFitxer.getAbsoluteFile(), true);
    			    BufferedWriter bw = new BufferedWriter(fw);
    			    // Writes versionCode, a dot, then versionName; for example, code 12 and name
    			    // "1.3" give "12.1.3".
    			    bw.write(Integer.toString(nCode) + "." + sName);
    				if (bw != null) 
    					bw.close();
    				if (fw != null) 
    					fw.close();
    	        }
    		}  catch (Exception e) {
    			e.printStackTrace();
    		}
    	} else{	    	
	    	//Cridem classe per enviar
    		Context contextApp = getApplicationContext();
	    	enviarAsync enviar = new enviarAsync(contextApp);
	    	
	    	// Status text containing "service" is first written to the log file with an "-EFI: "
	    	// prefix. dadesLog is then emptied so the task's own later log write does not repeat
	    	// it.
	    	if(sInfo.toString().contains("service")){
	    		enviar.dadesLog.append(System.getProperty("line.separator") + "-EFI: " + sInfo.toString());
	    		enviar.gravarFitxer(enviar.sLog, true, false, false);
	    		//Esvaziem Stringbuilder
		    	enviar.dadesLog.setLength(0);
		    	enviar.dadesLog = new StringBuilder();
	    	}
	    	
	    	try {
				// get() blocks until doInBackground finishes, so the exit below cannot cut the
				// send or file writes short.
				enviar.execute(sInfo).get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
    	}

		//Un cop s'ha acabat es tanca la app
		tancar();
    }
	
	private void tancar() {
		finish();
		// finish() alone would leave the process alive; System.exit(0) ends it.
		System.exit(0);
	}
    
    private void obrirGrues(){
    	Intent nouIntent = new Intent(Intent.ACTION_MAIN, null);  
		ComponentName cm = new ComponentName("com.mycompany.servei_grues", "com.mycompany.servei_grues.wdgen.GWDPServei_Grues$WDLanceur");  
		nouIntent.setComponent(cm);
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
		// context, not from an activity.
		nouIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Context contextApp = getApplicationContext();
		contextApp.startActivity(nouIntent);
    }
}
