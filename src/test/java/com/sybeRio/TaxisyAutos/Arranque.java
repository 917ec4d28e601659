/*
 * Runs the startup path as a printed check rather than an assertion. It registers a client for the
 * empresa resource, prepares the device, builds SplashActivity and lets two seconds of the main
 * looper pass. It grants permissions only if Splash asked, then launches whatever activity Splash
 * started next and prints its name.
 */
package com.sybeRio.TaxisyAutos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import despacho.ServidorDespacho;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app: mvn -q test -Dtest=Arranque. The stand-in dispatch server knows one client of
 * the configured empresa; the device has Play services and a location provider on, grants the
 * permissions when asked and lets the clock run. Each screen that opens is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		ServidorDespacho servidor = new ServidorDespacho();
		servidor.agregarCliente(RuntimeEnvironment.getApplication().getString(R.string.empresa), "1", "Cliente", "999000111");
		Dispositivo.preparar(true, true);

		Activity pantalla = Robolectric.buildActivity(SplashActivity.class).setup().get();
		System.out.println("Pantalla: SplashActivity");
		Dispositivo.pasar(2);
		// Answered only when a request is pending; otherwise there is nothing to grant.
		if (shadowOf(pantalla).getLastRequestedPermission() != null)
			Dispositivo.concederPermisos(pantalla);

		Intent siguiente = Dispositivo.siguienteActividad();
		// If nothing started within esperar's 15 s, siguiente is null and this line throws.
		Class<? extends Activity> clase = Class.forName(siguiente.getComponent().getClassName()).asSubclass(Activity.class);
		Robolectric.buildActivity(clase, siguiente).setup();
		System.out.println("Pantalla: " + clase.getSimpleName());
		servidor.detener();
	}
}
