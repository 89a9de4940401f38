package com.talnofen.gestionestados;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fa la connexio
 */
@SuppressLint({ "SimpleDateFormat", "NewApi" })
public class enviarAsync extends AsyncTask<StringBuilder, Void, Void> {

		// Use one instance per message. sJSON, dadesLog and sGravar accumulate and are never reset
		// here, and AsyncTask allows execute only once.
		Context contextApp = null;
		
		String sIpExt = "";
		String sIpInt = "";
		
		String sDisp = "";
		StringBuilder sJSON = new StringBuilder();
		StringBuilder dadesLog = new StringBuilder();
		StringBuilder sGravar = new StringBuilder();
		// Messages containing "location" are sent without the pending backlog, never saved for
		// retry and never written to the log.
		boolean bPosicio = false;
		
		// All four files live in the public DCIM directory.
		String sFotos = "estadoServicio.txt";
		String sPendents = "estadoServicio_pendent.txt";
		String sLog = "estadoServicio_log.txt";
		String sConfIp = "conf_ip.txt";
	    
	    public enviarAsync(Context context) {
	        contextApp = context;
	    }

	    // Call after onPreExecute method
	    @Override
	    protected Void doInBackground(StringBuilder... params) {
	    	
	    	// Stays true when no send is attempted or enviarJSON throws, so the message goes to
	    	// the pending file.
	    	boolean bGravar = true;
	    	sJSON.append(params[0].toString());
	    	bPosicio = sJSON.toString().contains("location");
	    		    	
	    	//Comprovem si es el fitxer de config
	    	boolean bConfig = sJSON.toString().contains("<CONF_TERA>");
	    	
	    	//Si es conf es crea el fitxer (esborrant l'altre que peti)
	    	if(bConfig) {
	    		// A config message replaces conf_ip.txt with its full text before the existence
	    		// check below, so sending one is how the file first gets created.
	    		gravarFitxer(sConfIp, false, false, true);
	    	}
	    	
	    	//Obrim fitxer CONF_IP
	    	File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	    	File fConfig = new File(dcimDir, sConfIp);
	    	//Si no existeix el fitxer no fem res
	    	if(!fConfig.exists()){
		    	// Without a config nothing is sent or kept as pending; only the log records the
		    	// message.
		    	dadesLog.append(params[0].toString());
		    	dadesLog.append(sConfIp + " no encontrado");
	    		gravarFitxer(sLog, true, false, false);  
	    		return null;
	    	}
	    	
	    	//Nomes si no es conf_ip enviem
	    	if(!bConfig){
	    		
		    	//Si es foto, es grava i fi
		    	if(sJSON.toString().contains("picture")){
		    		// Photos are only appended to estadoServicio.txt inside <estat> tags; they are
		    		// not sent from here.
		    		gravarFitxer(sFotos, false, true, false);
		    	} else if(sJSON.toString().contains("service") || sJSON.toString().contains("ENVIAR") || bPosicio){
		    		//Cridem funcio que rep dades del fitxer de config
			    	if(!carregarConfig()){		    		
			    		dadesLog.append(System.getProperty("line.separator") + "Fichero de configuración no válido");
			    	} else {   	    
				    	//Si no hi ha dades es surt
				    	if(sDisp.length()>0 && (sIpExt.length()>0 || sIpInt.length()>0)){		
				    		try{
					    		if(enviarJSON()) {
					    			bGravar = false;
					    		} else {
					    			bGravar = true;
					    		}
				    		} catch (Exception e){
				    			dadesLog.append("-ERROR: " + e.toString() + "-");
				    		}
				    	}
				    	// enviarJSON has already deleted the pending file after reading it, so
				    	// unsent items are written back from sGravar here; skipping this would
				    	// lose them.
				    	if(bGravar && !bPosicio){
				    		gravarFitxer(sPendents, false, false, false);
				    	}
				    	// Finalizado starts the other app whether or not the send succeeded.
				    	if(!bPosicio && sJSON.toString().contains("Finalizado")){
				    		obrirGrues();
				    	}
			    	}
		    	}
	
				if(!bPosicio){
					gravarFitxer(sLog, true, false, false);
				}
				
	    	}
	        return null;
	    }	    
	    
	    // Appends to nomFitxer in DCIM. bLog writes a timestamp, model and OS header plus
	    // dadesLog; otherwise a config message writes its whole text, bFoto writes sJSON in
	    // <estat> tags, and anything else writes sGravar. Errors go to dadesLog and are not
	    // thrown.
	    protected void gravarFitxer(String nomFitxer, boolean bLog, boolean bFoto, boolean bBorrar){

	    	//Comprovem si existeix el fitxer i el creem si no
	    	File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	    	File fFitxer = new File(dcimDir, nomFitxer);
	    	
	    	//Esbrorrem el fitxer si existeix
	    	if(fFitxer.exists() && bBorrar){
	    		if(!fFitxer.delete()){
	    			dadesLog.append(System.getProperty("line.separator") + "-No se ha podido borrar el fichero de configuracion -");
	    		}
	    	}
	    	
	    	if(!fFitxer.exists()){
	    		try {
					fFitxer.createNewFile();
				} catch (IOException e) {
					dadesLog.append(System.getProperty("line.separator") + "-Fitxer " + nomFitxer + " no creat-");
					//Si no existeix no sha pogut crear, sortim
					return;
				}
	    	}

	    	final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    	final Date date = new Date();

			try {
				FileWriter fw = new FileWriter(fFitxer.getAbsoluteFile(), true);
				BufferedWriter bw = new BufferedWriter(fw);
				if(!bLog){
					if(sJSON.toString().contains("<CONF_TERA>")){
						//Es arxiu de conf -> Escrivim lena seva
						bw.write(sJSON.toString());
					} else {
						if(!bFoto){
							//No es foto ni conf tampoc es log, escrivim dades pendents
							bw.write(sGravar.toString());
						} else {
							//Si es foto grabem directament el que arriba
							bw.write("<estat>" + sJSON.toString() + "</estat>");
							bw.newLine();
						}
					}
				} else {					
					//Escrivim dades al LOG
					bw.newLine();
					bw.write(dateFormat.format(date)+" - "+Build.MODEL+" - "+Build.VERSION.RELEASE);
					bw.newLine();
					bw.write(dadesLog.toString());
				}
				if (bw != null) 
					bw.close();
				if (fw != null) 
					fw.close();
			} catch (Exception e) {
				dadesLog.append(System.getProperty("line.separator") + e.toString());
			}
	    }

		/**
		 * Carrega el contingut dels fitxer de configuracio
		 * @return False si no es valid
		 */
		@SuppressLint("NewApi")
		protected boolean carregarConfig(){
			
			// Fills sDisp, sIpExt and sIpInt, and returns true only when DISP is non-empty and at
			// least one of LINK or LINKINT is.
			String sConfig = "";
			boolean bCarregat = false;
			
			File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			File fConfig = new File(dcimDir, sConfIp);
			BufferedReader in;
			
			//No fara res si no es troba
			if(fConfig.exists()){
				
			    String str;
			    try {
			    	//Primer mirem si esta en UTF8
			    in = new BufferedReader(new InputStreamReader(new FileInputStream(dcimDir + "/" + sConfIp), "UTF8"));
			    
			    // Lines are joined with no separator, so a tag split over lines still matches and
			    // extractString never sees a newline.
			    str = in.readLine();
			    while (str != null) {
			      sConfig = sConfig + str;
			      str = in.readLine();
			    }
			    in.close();
			    
			    //Si no el te -> Mirem UTF16
			    if(sConfig.length()==0 || extractString(sConfig, "<DISP>", "</DISP>").isEmpty()){
			    	
				    // The file is read again as UTF-16 when UTF-8 gave nothing or no DISP value;
				    // the UTF-16 decoder uses the byte-order mark.
				    sConfig = "";
				    //Intentem obrir en UTF16
					in = new BufferedReader(new InputStreamReader(new FileInputStream(dcimDir + "/" + sConfIp), "UTF16"));
				    str = in.readLine();
			    	while (str != null) {
					      sConfig = sConfig + str;
					      str = in.readLine();
					    }			    	
			    	in.close();
			    }
			}catch(Exception e) {
				dadesLog.append(System.getProperty("line.separator") + e.toString());
			}
			
				//Si quedat sConfig buit, no es vàlid
				if(sConfig.length()>0){	
					//Reccuperem dades, buscant tags (IP intern i extern NOMES POT HI HAVER UN)
					sDisp = extractString(sConfig, "<DISP>" , "</DISP>");
					// The IP fields change only when DISP is found; otherwise they keep their
					// earlier values.
					if(sDisp.length()>0){
						sIpExt = extractString(sConfig, "<LINK>" , "</LINK>");
						sIpInt = extractString(sConfig, "<LINKINT>" , "</LINKINT>");
					}
					
					//Comprovem que hi hagi dades
					if(sDisp.isEmpty() || (sIpExt.isEmpty() && sIpInt.isEmpty())){
						bCarregat = false;
					} else {
						bCarregat = true;
					}
				} else{
					dadesLog.append("---CONFIG NO TROBADA---");
					bCarregat = false;
				}
			}		
			return bCarregat;
		}
		
		/**
		 * Recuperar dades entre tags
		 * @param sCadena Cadena a comprovar
		 * @param part1 Tag dins format <>
		 * @param part2 Tag fora format </>
		 * @return Contingut
		 */
		protected String extractString(String sCadena, String part1, String part2){
			String sResultat = "";
			
			// The match is non-greedy and only the first one is used, so
			// "<DISP>7</DISP><DISP>9</DISP>" yields "7". Missing tags or nothing between them give
			// an empty string.
			Pattern p = Pattern.compile(Pattern.quote(part1)+"(.*?)"+Pattern.quote(part2));
			Matcher m = p.matcher(sCadena);
			if (m.find()) {
			  sResultat = m.group(1);
			} 
			
			return sResultat;
		}
		
		/**
		 * Fa la connexio envia les dades
		 * @return True si s'ha enviat sencer
		 */
		protected boolean enviarJSON(){
			
			// Stays -1 when the list is empty, so having nothing to send returns false.
			int nEnviat = -1;
			String adreça ="http://$IP/executarservgru_post.asp";
			
			//Obrim fitxer estadoServicio_pendent.txt per afegir si falla
			List<String> arrEstats = new ArrayList<String>();
			
			//Si no es posicio afegim pendents (si n'hi ha)
			if(!bPosicio){
				// Earlier unsent states are queued ahead of the current one, oldest first, and the
				// file is then deleted; whatever fails again is rebuilt in sGravar.
				File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				File fFitxer = new File(dcimDir, sPendents);
				if(fFitxer.exists()){		    	
					try {
						String sAnteriors = "";
				            BufferedReader br = new BufferedReader(new FileReader(fFitxer));
				            while (true) {										     
				                String st = br.readLine();
				                if (st == null){
				                    break;
				                } else {
				                    sAnteriors += st;
				                    
				                }
				            }
				            //Agafem els estats i els afegim a una llista
				            while(sAnteriors.contains("<estat>") && sAnteriors.contains("</estat>")){
				            	String sActual = extractString(sAnteriors, "<estat>", "</estat>");
				            	sActual = "<estat>" + sActual + "</estat>";
				            	if(!sActual.isEmpty()){
				            		arrEstats.add(sActual);
				            	}
				            	// Removing the exact item text, quoted, moves the loop on to the
				            	// next <estat> block.
				            	sAnteriors = sAnteriors.replaceFirst(Pattern.quote(sActual), "");
				            }
				            if (br != null)
				                br.close();
				        
				        }
				    catch (Exception e) {
				            dadesLog.append(e.toString());
				        }
				    
					//Esborrem fitxer
					fFitxer.delete();
			    }
			    	
			}
			
			//Afegim al final la dada actual si es servei o posicio
			if(sJSON.toString().contains("service") || bPosicio) {
				// An ENVIAR message without "service" only flushes the backlog; its own text is
				// not sent.
				arrEstats.add(sJSON.toString());
			}
			
			Iterator<String> iterator = arrEstats.iterator();
			while (iterator.hasNext()) {
				String sEstat = iterator.next();
				
				//Treiem les marques <estat>
				sEstat = sEstat.replace("<estat>", "");
				sEstat = sEstat.replace("</estat>", "");
				
				dadesLog.append("-Estat: " + sEstat + "-");
				String url = adreça.replace("$IP", sIpExt);	    	
				// The external address is tried first; the internal one only when the external is
				// empty or failed.
				nEnviat = sIpExt.isEmpty() ? -1 : enviarPeticio(url, sEstat);
				
				//Si no surt envia IP interna si hi ha
				if(nEnviat!=1 && sIpInt.length()>0){
					url = adreça.replace("$IP", sIpInt);
					nEnviat = enviarPeticio(url, sEstat);	    		
				}
				
				//Si encara no surt i no es posicio guardar JSON per tornar a intentar mes tard
				if(nEnviat!=1 && !bPosicio){
					dadesLog.append("-No enviat. Error: " + String.valueOf(nEnviat));
					// On the first failure this item and all later ones are kept in order for
					// retry, and sending stops. Position messages are dropped instead.
					sGravar.append("<estat>" + sEstat + "</estat>");
					while (iterator.hasNext()) {
						String sEstat1 = iterator.next();
						//Treiem les marques <estat>
						sEstat1 = sEstat1.replace("<estat>", "");
						sEstat1 = sEstat1.replace("</estat>", "");
						
						if(!sEstat1.isEmpty()){
							sGravar.append("<estat>" + sEstat1 + "</estat>");
						}
					}
					break;
				}
			}
			
			// This is the result of the last attempt, so true means every queued item was sent.
			return (nEnviat==1);
		}
		
		protected int enviarPeticio(String adreça, String sEstat){
			//Inicialitzem variables
			StringBuilder sResposta = null;
			// Uri.encode escapes everything outside the unreserved set, so & and = in the state
			// cannot split the form fields and the body stays ASCII for writeBytes.
			String sPost = "metode=act_estat_id_externa_efi&dades=" + Uri.encode("<DISP>" + sDisp + "</DISP><JSON>" + sEstat + "</JSON>");
			sResposta = new StringBuilder();
			
			dadesLog.append("-IP:" + adreça + "-");
			
	    	HttpURLConnection con = null;	    	
			try {
			    //Obrim conexió (POST)
				URL obj = new URL(adreça);

				con = (HttpURLConnection) obj.openConnection();

				// 15 s to connect and 15 s for each read.
				con. setConnectTimeout(15000);
				con.setReadTimeout(15000);

				// Method = POST
				con.setRequestMethod("POST");

				// Posem el Post
				con.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.writeBytes(sPost);
				wr.flush();
				wr.close();
				
				// Obtenim la resposta del server
				InputStream is = con.getInputStream();
				if(is != null){
					BufferedReader in = new BufferedReader( new InputStreamReader(is));
				    String inputLine;
				    
				    while ((inputLine = in.readLine()) != null)
				    	sResposta.append(inputLine);
				    in.close();
				}
				
				//Si la resposta esta buida la simulem
			    if(sResposta.toString().isEmpty()){
			    	// An empty reply is still counted as delivered.
			    	sResposta.append("<RESULTAT></RESULTAT>");
			    }					    
			    			    
			} catch (Exception e) {
				dadesLog.append("-ERROR: " + e.toString() + "-");
			} finally {
				if (con != null) {
			           con.disconnect();
				}
			}
			
			//Controlem tipus de resposta
	    	int nEnviat = -1;
	    	
	    	boolean bOK = false;
	    	//Si hi ha resposta es dona per enviat
	    	if(!sResposta.toString().isEmpty()){
	    		bOK = true;
    			//Si hi ha <MIS_ERROR> el registrem al log
	    		if(sResposta.toString().contains("<MIS_ERROR>") && sResposta.toString().contains("</MIS_ERROR>")){
	    			String sErrors = extractString(sResposta.toString(), "<MIS_ERROR>", "</MIS_ERROR>");
	    			if(!sErrors.isEmpty()){
	    				dadesLog.append("ERROR: " + sErrors + " -");
	    			}
	    		}
	    	}
	    	    	
	    	//Actualitzem estat enviat
	    	if(bOK){ 
	    		nEnviat=1;
	    	} else {
	    		nEnviat=-1;
	    	}
			
	    	return nEnviat;
		}
	    
		/***
		 * Sistema de comprovacio grues
		 */
		@SuppressLint("NewApi")
		private void comprovarGrues() {
	        
	    	// Starts the other app when the sentinel file is missing or was last changed more than
	    	// a minute ago.
	    	long ultMs = -1;
	    	long actMs = System.currentTimeMillis();
	    	
	        //Setejem fitxer
	    	File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	    	File fCentinella = new File(dcimDir, "centinella_app.txt");
	    	
	    	//Comprovem si existeix
	    	if(fCentinella.exists()){
	    		//Agafem ultima modificacio
	    		ultMs = fCentinella.lastModified(); 
	    	}
	    		    	
	    	// lastModified returns 0 on error, which matches neither branch. toMinutes truncates,
	    	// so 119 000 ms gives 1 (no start) and 120 000 ms gives 2 (start).
	    	if(ultMs == -1){
	    		//No hi ha centinella, engeguem grues
	    		obrirGrues();
	    	} else if(ultMs > 0){
	    		//Comprovem si fa mes de 1
	    		if(TimeUnit.MILLISECONDS.toMinutes(actMs - ultMs)>1){
	    			//Si fa mes d'1' en iniciem una nova
	    			obrirGrues();
	    		}
	    	}
		}	    
	    
		/***
		 * Guarda el JSON en un fitxer a_prova
		 */
	    protected void guardarJSON() {
    		
	    	// Appends sJSON on a new line to a_prova.txt, and does nothing when sJSON is empty.
	    	if(!sJSON.toString().isEmpty()){
		    	File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		    	File fFitxer = new File(dcimDir, "a_prova.txt");
				try {
					FileWriter fw = new FileWriter(fFitxer.getAbsoluteFile(), true);
					BufferedWriter bw = new BufferedWriter(fw);
					bw.newLine();
					bw.write(sJSON.toString());
					if (bw != null) 
						bw.close();
					if (fw != null) 
						fw.close();
				} catch (Exception e) {
					dadesLog.append(System.getProperty("line.separator") + e.toString());
				}
	    	}
		}
	    
	    protected void onPostExecute() {
	    	return;
	    }
	    
	    private void obrirGrues(){
	    	Intent nouIntent = new Intent(Intent.ACTION_MAIN, null);  
			ComponentName cm = new ComponentName("com.mycompany.servei_grues", "com.mycompany.servei_grues.wdgen.GWDPServei_Grues$WDLanceur");  
			nouIntent.setComponent(cm);
			// The new-task flag is required because contextApp is not an Activity.
			nouIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			contextApp.startActivity(nouIntent);
	    }
}
