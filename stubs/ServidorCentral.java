/*
 * Substitut del servidor central de l'empresa, que aqui no es pot tenir.
 * Fa la feina de executarservgru_post.asp per a l'app: rep els estats dels dispositius
 * coneguts (metode act_estat_id_externa_efi), els guarda en ordre i els escriu "DISP: JSON".
 * Nomes escolta a 127.0.0.1: java stubs/ServidorCentral.java PORT DISP...
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServidorCentral {

	public static void main(String[] args) throws IOException {
		//Estats rebuts de cada dispositiu conegut, en ordre d'arribada
		Map<String, List<String>> estats = new LinkedHashMap<String, List<String>>();
		for (int i = 1; i < args.length; i++) {
			estats.put(args[i], new ArrayList<String>());
		}

		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		servidor.createContext("/executarservgru_post.asp", peticio -> {
			if (!peticio.getRequestMethod().equals("POST")) {
				peticio.sendResponseHeaders(405, -1);
				peticio.close();
				return;
			}
			//El post es un formulari (application/x-www-form-urlencoded) en UTF-8
			Map<String, String> camps = new HashMap<String, String>();
			for (String sCamp : new String(peticio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] parts = sCamp.split("=", 2);
				camps.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
			}
			String sMetode = camps.get("metode");
			String sDades = camps.getOrDefault("dades", "");
			String sDisp = extractString(sDades, "<DISP>", "</DISP>");
			String sJSON = extractString(sDades, "<JSON>", "</JSON>");

			String sError = null;
			if (!"act_estat_id_externa_efi".equals(sMetode)) {
				sError = "Metode no admes: " + sMetode;
			} else if (sDisp == null || sJSON == null) {
				sError = "Dades sense DISP o JSON";
			} else if (!estats.containsKey(sDisp)) {
				sError = "Dispositiu desconegut: " + sDisp;
			} else {
				estats.get(sDisp).add(sJSON);
				System.out.println(sDisp + ": " + sJSON);
			}

			byte[] resposta = (sError == null ? "<RESULTAT>OK</RESULTAT>"
					: "<RESULTAT><MIS_ERROR>" + sError + "</MIS_ERROR></RESULTAT>").getBytes(StandardCharsets.UTF_8);
			peticio.sendResponseHeaders(200, resposta.length);
			try (OutputStream os = peticio.getResponseBody()) {
				os.write(resposta);
			}
		});
		servidor.start();
		System.out.println("Servidor central a 127.0.0.1:" + args[0] + " per a " + estats.keySet());
	}

	/** Contingut entre el primer tag d'obrir i l'ultim de tancar, o null si no hi es */
	static String extractString(String sCadena, String part1, String part2) {
		int nInici = sCadena.indexOf(part1);
		int nFi = sCadena.lastIndexOf(part2);
		if (nInici < 0 || nFi < nInici + part1.length()) {
			return null;
		}
		return sCadena.substring(nInici + part1.length(), nFi);
	}
}
