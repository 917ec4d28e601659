/*
 * Drives SplashActivity through its startup branches against the dispatch server. A known client
 * is saved and opens MainActivity, an unknown one opens Registro, and a saved key skips the
 * server. No server gives a toast and a finish, missing Play services opens the store, and GPS
 * switched off asks SI or NO. Each test prepares the device through Dispositivo, and arrancar then
 * lets two seconds of the main looper pass.
 */
package com.sybeRio.TaxisyAutos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import despacho.ServidorDespacho;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	ServidorDespacho servidor;

	@Before
	public void iniciar() throws Exception {
		servidor = new ServidorDespacho();
	}

	@After
	public void detener() {
		servidor.detener();
	}

	private SplashActivity arrancar() {
		// setup takes the activity through create, start and resume before the clock moves.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Dispositivo.pasar(2);
		return splash;
	}

	private static void permisosConcedidos() {
		// Granted before start, so no request is left for the test to answer.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Test
	public void clienteConocidoSeGuardaYAbreMainActivity() throws Exception {
		servidor.agregarCliente("1", "77", "Ana Rojas", "999111222");
		Dispositivo.preparar(true, true);
		SplashActivity splash = arrancar();
		// Here nothing was granted beforehand, so Splash's request is answered after start.
		Dispositivo.concederPermisos(splash);

		Intent abierta = Dispositivo.siguienteActividad();
		assertEquals(MainActivity.class.getName(), abierta.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		DBDataSource db = new DBDataSource(splash);
		db.open();
		// All three values come from the server's record for client 77 and are stored in
		// configuracion.
		assertEquals("77", db.getConfiguracion("registrado"));
		assertEquals("Ana Rojas", db.getConfiguracion("ca_nombre"));
		assertEquals("999111222", db.getConfiguracion("ca_celular"));
	}

	@Test
	public void clienteDesconocidoAbreRegistro() throws Exception {
		Dispositivo.preparar(true, true);
		permisosConcedidos();
		arrancar();
		assertEquals(Registro.class.getName(), Dispositivo.siguienteActividad().getComponent().getClassName());
	}

	@Test
	public void registroGuardadoNoPreguntaAlServidor() throws Exception {
		// The server knows nobody: asking it would open Registro.
		Dispositivo.registrar("77");
		Dispositivo.preparar(true, true);
		permisosConcedidos();
		arrancar();
		assertEquals(MainActivity.class.getName(), Dispositivo.siguienteActividad().getComponent().getClassName());
	}

	@Test
	public void sinServidorAvisaYCierra() throws Exception {
		servidor.detener();
		Dispositivo.preparar(true, true);
		permisosConcedidos();
		SplashActivity splash = arrancar();
		// Waited on, because the failed post reaches the UI thread only later.
		assertTrue(Dispositivo.esperar(splash::isFinishing));
		assertEquals("No fue posible consultar el servidor, intente más tarde.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sinPlayServicesAbreLaTienda() throws Exception {
		Dispositivo.preparar(false, true);
		SplashActivity splash = arrancar();
		Intent abierta = Dispositivo.siguienteActividad();
		// The data is the store page of the package that Dispositivo left out.
		assertEquals("market://details?id=com.google.android.gms", abierta.getDataString());
		assertFalse(splash.isFinishing());
	}

	@Test
	public void gpsApagadoPreguntaSiYNo() throws Exception {
		// The client comes from the server, so the dialog is asked for from the worker.
		servidor.agregarCliente("1", "77", "Ana Rojas", "999111222");
		Dispositivo.preparar(true, false);
		permisosConcedidos();
		SplashActivity splash = arrancar();
		Dispositivo.esperar(ShadowDialog::getLatestDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// SI opens location settings and leaves Splash running.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Dispositivo.siguienteActividad().getAction());
		assertFalse(splash.isFinishing());

		// A second start with GPS still off asks again; waiting for two shown dialogs tells the
		// new one from the first.
		splash = arrancar();
		Dispositivo.esperar(() -> ShadowDialog.getShownDialogs().size() == 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// NO finishes Splash and starts nothing.
		assertTrue(Dispositivo.esperar(splash::isFinishing));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
