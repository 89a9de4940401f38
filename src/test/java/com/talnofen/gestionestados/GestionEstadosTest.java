/*
 * Exercises each job of the app by handing it an estado string through Telefon.entregar, either as
 * an activity launch or as a broadcast, with a temporary folder as phone storage and its DCIM
 * subfolder as the app's working directory. A local HttpServer stands in for the central server
 * and records each form post, decoded, in arrival order. The helpers write conf_ip.txt with the
 * device G7 and its LINK and LINKINT addresses, seed DCIM files and read them back. Assertions
 * then check the recorded posts, the log and pending-queue files, and the activity the app
 * started.
 */
package com.talnofen.gestionestados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Cada feina de l'app, donant l'estado com l'app de grues, i les regles on es basen
 */
@RunWith(RobolectricTestRunner.class)
public class GestionEstadosTest {

	static final String ESTAT = "{\"type\":\"service\",\"id\":\"7\",\"estat\":\"Iniciado\"}";
	static final String POSICIO = "{\"type\":\"location\",\"lat\":\"41.38\"}";
	static final String OK = "<RESULTAT>OK</RESULTAT>";
	//Port on no escolta ningu
	static final String CAIGUT = "127.0.0.1:1";
	/**
	 * Queue of estados not yet sent, stored in DCIM as consecutive <estat>…</estat> entries.
	 */
	static final String PENDENT = "estadoServicio_pendent.txt";
	static final String LOG = "estadoServicio_log.txt";
	/**
	 * Activity the app is expected to start; tests compare it with the component of the intent
	 * entregar returns.
	 */
	static final ComponentName GRUES = new ComponentName("com.mycompany.servei_grues", "com.mycompany.servei_grues.wdgen.GWDPServei_Grues$WDLanceur");

	/**
	 * A fresh folder for each test, so DCIM starts empty; estadoBuitNoFaRes relies on this when it
	 * counts files.
	 */
	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();
	File dcim;
	/**
	 * Stays null unless the test called servidor(), which is why parar checks it first.
	 */
	HttpServer servidor;
	List<String> rebuts = new ArrayList<String>();

	@Before
	public void preparar() {
		// Points external storage at the temporary root and creates DCIM, which must happen before
		// any entregar call.
		Telefon.preparar(carpeta.getRoot());
		dcim = new File(carpeta.getRoot(), "DCIM");
	}

	@After
	public void parar() {
		if (servidor != null) {
			servidor.stop(0);
		}
	}

	/** Servidor central de proves: guarda cada post, llegit com a formulari en UTF-8, i contesta resposta. Torna host:port */
	String servidor(String resposta) throws IOException {
		// Port 0 takes any free port, and the returned address uses the port actually bound.
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servidor.createContext("/executarservgru_post.asp", peticio -> {
			String sPost = "";
			// Each &-separated field is decoded on its own and joined again with a literal &. So
			// an & that the app sent encoded inside the JSON comes out as a plain character, and
			// the result can be compared with the string from post().
			for (String sCamp : new String(peticio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				sPost += (sPost.isEmpty() ? "" : "&") + URLDecoder.decode(sCamp, StandardCharsets.UTF_8);
			}
			rebuts.add(sPost);
			// The header length counts chars while the body is written as ISO-8859-1 bytes, so the
			// two agree only for one-byte characters, as in every response used here.
			peticio.sendResponseHeaders(200, resposta.length());
			peticio.getResponseBody().write(resposta.getBytes(StandardCharsets.ISO_8859_1));
			peticio.close();
		});
		servidor.start();
		return "127.0.0.1:" + servidor.getAddress().getPort();
	}

	String post(String sJSON) {
		// The expected post in decoded form, with device G7 taken from configurar.
		return "metode=act_estat_id_externa_efi&dades=<DISP>G7</DISP><JSON>" + sJSON + "</JSON>";
	}

	void fitxer(String nom, String text, Charset charset) throws IOException {
		Files.write(new File(dcim, nom).toPath(), text.getBytes(charset));
	}

	void configurar(String link, String linkInt) throws IOException {
		// An empty link argument writes an empty LINK element.
		fitxer("conf_ip.txt", "<CONF_TERA><DISP>G7</DISP><LINK>" + link + "</LINK><LINKINT>" + linkInt + "</LINKINT></CONF_TERA>", StandardCharsets.UTF_8);
	}

	String llegir(String nom) throws IOException {
		return new String(Files.readAllBytes(new File(dcim, nom).toPath()), StandardCharsets.UTF_8);
	}

	boolean existeix(String nom) {
		return new File(dcim, nom).exists();
	}

	//Les feines

	@Test
	public void configurarSubstitueixConfIp() throws IOException {
		// An old configuration is written first, so the test shows that entregar replaced it
		// rather than just creating it.
		configurar("vell:80", "vell:81");
		String sConf = "<CONF_TERA><DISP>G7</DISP><LINK>127.0.0.1:8090</LINK></CONF_TERA>";
		Telefon.entregar(sConf, false);
		assertEquals(sConf, llegir("conf_ip.txt"));
	}

	@Test
	public void estatServeiEsEnviaIEsRegistra() throws IOException {
		// LINK is the live server and LINKINT a dead port, so every post must travel over LINK.
		configurar(servidor(OK), CAIGUT);
		Telefon.entregar(ESTAT, false);
		//Accents i caracters de formulari arriben sencers
		String sAccents = "{\"type\":\"service\",\"id\":\"7\",\"estat\":\"Gr\u00faa & cami\u00f3n +1\"}";
		// "Grúa & camión +1" must arrive unchanged, which requires the app to form-encode &, + and
		// the accented letters as UTF-8.
		Telefon.entregar(sAccents, false);
		assertEquals(Arrays.asList(post(ESTAT), post(sAccents)), rebuts);
		assertTrue(llegir(LOG).contains("-EFI: " + ESTAT));
		assertFalse(existeix(PENDENT));
	}

	@Test
	public void enviarReenviaLaCuaEnOrdre() throws IOException {
		configurar(servidor(OK), CAIGUT);
		// ENVIAR must post A and then B, and remove the queue file once both are sent.
		fitxer(PENDENT, "<estat>A</estat><estat>B</estat>", StandardCharsets.UTF_8);
		Telefon.entregar("ENVIAR", false);
		assertEquals(Arrays.asList(post("A"), post("B")), rebuts);
		assertFalse(existeix(PENDENT));
	}

	@Test
	public void posicioPerReceptorEsEnviaSenseLog() throws IOException {
		configurar(servidor(OK), CAIGUT);
		// Delivered by broadcast: the location is posted, but no log file may appear.
		Telefon.entregar(POSICIO, true);
		assertEquals(Arrays.asList(post(POSICIO)), rebuts);
		assertFalse(existeix(LOG));
	}

	@Test
	public void fotoEsGuarda() throws IOException {
		configurar(CAIGUT, CAIGUT);
		String sFoto = "{\"type\":\"picture\",\"file\":\"1.jpg\"}";
		Telefon.entregar(sFoto, false);
		// With both links dead, the picture estado is written to estadoServicio.txt wrapped in
		// <estat> and followed by the platform line separator.
		assertEquals("<estat>" + sFoto + "</estat>" + System.lineSeparator(), llegir("estadoServicio.txt"));
	}

	@Test
	public void esborrarTreuLesFotos() throws IOException {
		fitxer("estadoServicio.txt", "<estat>foto</estat>", StandardCharsets.UTF_8);
		Telefon.entregar("ESBORRAR", false);
		assertFalse(existeix("estadoServicio.txt"));
	}

	@Test
	public void versioDelManifest() throws IOException {
		Telefon.entregar("VERSIO", false);
		assertEquals("1.1.0", llegir("estadoServicio_versio.txt"));
	}

	@Test
	public void teragestPerReceptorObreGrues() {
		assertEquals(GRUES, Telefon.entregar("TERAGEST", true).getComponent());
	}

	@Test
	public void finalizadoObreGrues() throws IOException {
		configurar(servidor(OK), CAIGUT);
		String sFinal = "{\"type\":\"service\",\"id\":\"7\",\"estat\":\"Finalizado\"}";
		assertEquals(GRUES, Telefon.entregar(sFinal, false).getComponent());
		assertEquals(Arrays.asList(post(sFinal)), rebuts);
	}

	//Enviament: links, cua i resposta

	@Test
	public void siLinkFallaEsProvaLinkint() throws IOException {
		String sLinkint = servidor(OK);
		// LINK refuses the connection, so the post can only arrive through LINKINT.
		configurar(CAIGUT, sLinkint);
		Telefon.entregar(ESTAT, true);
		//Nomes amb LINKINT tambe s'envia
		configurar("", sLinkint);
		Telefon.entregar(ESTAT, false);
		assertEquals(Arrays.asList(post(ESTAT), post(ESTAT)), rebuts);
		assertFalse(existeix(PENDENT));
	}

	/**
	 * The timeout bounds the test if the app's wait on the silent socket never ends.
	 */
	@Test(timeout = 60000)
	public void siNoSurtEsGuardaDarrereLaCua() throws IOException {
		//LINKINT accepta la connexio pero no contesta mai
		try (ServerSocket mut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The ServerSocket is never accepted from or read, so a connection to LINKINT opens
			// but never gets a reply.
			configurar(CAIGUT, "127.0.0.1:" + mut.getLocalPort());
			fitxer(PENDENT, "<estat>A</estat>", StandardCharsets.UTF_8);
			Telefon.entregar(ESTAT, false);
		}
		// The unsent estado is appended after the entry already in the queue.
		assertEquals("<estat>A</estat><estat>" + ESTAT + "</estat>", llegir(PENDENT));
	}

	@Test
	public void posicioQueNoSurtNoEsGuarda() throws IOException {
		configurar(CAIGUT, CAIGUT);
		Telefon.entregar(POSICIO, false);
		// Unlike a service estado, a location that cannot be sent is not queued.
		assertFalse(existeix(PENDENT));
	}

	@Test
	public void misErrorVaAlLog() throws IOException {
		configurar(servidor("<RESULTAT><MIS_ERROR>Servei tancat</MIS_ERROR></RESULTAT>"), CAIGUT);
		Telefon.entregar(ESTAT, false);
		// The MIS_ERROR text is logged after "ERROR: ", and because the server answered, nothing
		// is queued.
		assertTrue(llegir(LOG).contains("ERROR: Servei tancat -"));
		assertFalse(existeix(PENDENT));
	}

	//Configuracio i estado

	@Test
	public void senseConfIpEsRegistra() throws IOException {
		// No conf_ip.txt has been written, so the app can only log that it is missing.
		Telefon.entregar(ESTAT, false);
		assertTrue(llegir(LOG).contains("conf_ip.txt no encontrado"));
	}

	@Test
	public void confIpSenseDispNoEsValid() throws IOException {
		fitxer("conf_ip.txt", "<CONF_TERA><LINK>" + CAIGUT + "</LINK></CONF_TERA>", StandardCharsets.UTF_8);
		Telefon.entregar(ESTAT, false);
		assertTrue(llegir(LOG).contains("Fichero de configuración no válido"));
	}

	@Test
	public void confIpEnUtf16EsLlegeix() throws IOException {
		//Com el desa el Bloc de notes de Windows: UTF-16LE amb BOM
		fitxer("conf_ip.txt", "\uFEFF<CONF_TERA><DISP>G7</DISP><LINK>" + servidor(OK) + "</LINK></CONF_TERA>", StandardCharsets.UTF_16LE);
		// Exactly one post arriving shows that the app read DISP and LINK from the UTF-16LE file
		// with its BOM.
		Telefon.entregar(ESTAT, false);
		assertEquals(Arrays.asList(post(ESTAT)), rebuts);
	}

	@Test
	public void estadoBuitNoFaRes() {
		// An empty estado starts no activity and ends in System.exit, and DCIM stays empty, so not
		// even a log file is written.
		assertNull(Telefon.entregar("", false));
		assertTrue(Telefon.bTancada);
		assertEquals(0, dcim.list().length);
	}
}
