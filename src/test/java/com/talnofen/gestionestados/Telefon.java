package com.talnofen.gestionestados;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.security.Permission;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Fa la part del telefon: la carpeta DCIM i l'app de grues que dona un estado a l'app
 */
final class Telefon {

	static boolean bTancada = false;

	/** La memoria del telefon es la carpeta arrel, amb DCIM a dins */
	static void preparar(File arrel) {
		new File(arrel, Environment.DIRECTORY_DCIM).mkdirs();
		ShadowEnvironment.setExternalStoragePublicDirectory(arrel.toPath());
	}

	/**
	 * Dona l'estado a MainActivity o, per receptor, en broadcast a ConnectionReceiver
	 * @return L'intent de l'activitat que ha iniciat l'app (l'app de grues), o null
	 */
	static Intent entregar(String estado, boolean receptor) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent().putExtra("estado", estado);
		// Reset per call so an exit seen earlier does not leak into this result.
		bTancada = false;
		//El System.exit(0) de l'app es torna una excepcio
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				bTancada = true;
				throw new SecurityException("System.exit(" + status + ")");
			}
		});
		try {
			if (receptor) {
				app.sendBroadcast(intent.setClass(app, ConnectionReceiver.class));
				// The broadcast is only queued; idling the main looper runs onReceive before
				// returning.
				shadowOf(Looper.getMainLooper()).idle();
			} else {
				Robolectric.buildActivity(MainActivity.class, intent).create();
			}
		} catch (RuntimeException e) {
			// Only the exception raised by exit is swallowed; any other failure still fails the
			// test.
			if (!bTancada) {
				throw e;
			}
		} finally {
			System.setSecurityManager(null);
		}
		return shadowOf(app).getNextStartedActivity();
	}
}
