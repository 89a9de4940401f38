package com.talnofen.gestionestados;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.util.concurrent.ExecutionException;

/*
 * Rep dades de l'intent i les envia a central
 */
@SuppressLint("NewApi")
public class ConnectionReceiver extends BroadcastReceiver {

    /**
     * System.exit in tancar ends the process and never returns, so a null or empty extra never
     * reaches the equals checks below.
     */
    Context contextApp = null;
    
    @SuppressLint("NewApi")
	@Override
    public void onReceive(Context context, Intent recuperantDades){
    	contextApp = context;
    	
        //Recuperem dades
    	String textPrint = recuperantDades.getStringExtra("estado");
    	
    	//Si no hi ha res es tanca la app
    	if(textPrint==null || textPrint.isEmpty()) {
    		tancar();
    	}
    	
    	//Comprovos que no es comanda per obrir grues
    	if(textPrint.equals("TERAGEST")){
    		obrirGrues();
    		tancar();
    	} else if(textPrint.equals("ESBORRAR")){
    		//Si es ESBORRAR es destrueix el fitxer
	    	File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	    	File fitxer = new File(dcimDir, "estadoServicio.txt");
	    	if(fitxer.exists()){
	    		fitxer.delete();
	    	}
	    	tancar();
    	} else{	    	
	        //Creem StringBuilder
	    	StringBuilder sInfo = new StringBuilder();
	    	sInfo.append(textPrint);
	
	    	//Cridem classe per enviar
	    	enviarAsync enviar = new enviarAsync(contextApp);	    	
	    	try {
				// get() blocks until doInBackground has finished, so tancar only ends the process
				// after the send and the file writes are done.
				enviar.execute(sInfo).get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
	
			//Un cop s'ha acabat es tanca la app
			tancar();
    	}
    }

	private void tancar() {
		System.exit(0);
	}
    
    private void obrirGrues(){
    	Intent nouIntent = new Intent(Intent.ACTION_MAIN, null);  
		ComponentName cm = new ComponentName("com.mycompany.servei_grues", "com.mycompany.servei_grues.wdgen.GWDPServei_Grues$WDLanceur");  
		nouIntent.setComponent(cm);
		// The new-task flag is needed because a receiver context is not an Activity.
		nouIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		contextApp.startActivity(nouIntent);
    }

}
