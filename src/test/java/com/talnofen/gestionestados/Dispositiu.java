package com.talnofen.gestionestados;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * El telefon, per engegar l'app a ma (no es una prova):
 * mvn -q test -Dtest=Dispositiu -Destado='...' [-Dvia=receptor]
 * La memoria del telefon es la carpeta telefon/, DCIM es telefon/DCIM.
 */
@RunWith(RobolectricTestRunner.class)
public class Dispositiu {

	@Test
	public void engegar() {
		// Relative path, resolved against the working directory.
		Telefon.preparar(new File("telefon"));
		// No -Destado gives an empty estado; any -Dvia but receptor starts MainActivity.
		Intent grues = Telefon.entregar(System.getProperty("estado", ""), "receptor".equals(System.getProperty("via")));
		System.out.println(Telefon.bTancada ? "L'app s'ha tancat" : "L'app no s'ha tancat");
		if (grues != null) {
			System.out.println("L'app ha iniciat: " + grues);
		}
	}
}
