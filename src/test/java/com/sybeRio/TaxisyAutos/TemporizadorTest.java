/*
 * Follows one service through Temporizador against the dispatch server and reads the effects on
 * MainActivity's statics, the map's markers, the latest dialog and the registro table. Tests
 * either press Pedir or build a Temporizador with seguir, then set its fields directly.
 * tiempo_de_espera 0 brings the wait question on a searching pass, and a large value keeps it
 * away. detener stops the polling thread and the server after every test.
 */
package com.sybeRio.TaxisyAutos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;

import despacho.ServidorDespacho;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TemporizadorTest {
	ServidorDespacho servidor;
	MainActivity main;
	Temporizador temporizador;

	@Before
	public void iniciar() throws Exception {
		servidor = new ServidorDespacho();
		// Saved first, so MainActivity's onCreate posts 77 as cliente.
		Dispositivo.registrar("77");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The id "x" is the code's own way to stop polling: the thread ends after its current sleep. */
	@After
	public void detener() {
		if (temporizador != null) {
			temporizador.v_buscando = false;
			temporizador._servicio = "x";
		}
		servidor.detener();
	}

	private Temporizador seguir(String id) {
		// Same wiring as the Pedir handler: the "1|" prefix before the id, and the map's marker
		// listener.
		temporizador = new Temporizador("1|" + id, main.map, null);
		main.map.setOnMarkerClickListener(temporizador);
		return temporizador;
	}

	private static String mensaje() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void pedirTaxiBuscaAsignaYTermina() throws Exception {
		main.findViewById(R.id.btnPedir).performClick();
		// The listener appears only after the worker's reply arrives and the UI thread builds the
		// Temporizador, so the test polls for it.
		temporizador = (Temporizador) Dispositivo.esperar(() -> main.map.getOnMarkerClickListener());
		assertTrue(Dispositivo.esperar(() -> "Buscando.".equals(MainActivity.btnLlega.getText().toString())));
		assertEquals(View.VISIBLE, MainActivity.btnLlega.getVisibility());
		// Taken from the static that the Temporizador set, then used to drive the server.
		String id = MainActivity.ids;
		assertEquals("SOLICITADO", MainActivity.prefs.getString("SERVICIO_ESTADO", null));

		servidor.asignar(id, "ABC123", -12.05, -77.04, "Toyota Corolla rojo", "1.2 km");
		// Waited on, because the marker is added only after a poll sees the assignment.
		Marker marca = Dispositivo.esperar(() -> main.map.getMarkers().isEmpty() ? null : main.map.getMarkers().get(0));
		assertEquals("Placa: ABC123", marca.getTitle());
		assertEquals(-12.05, marca.getPosition().latitude, 0);
		assertEquals(-77.04, marca.getPosition().longitude, 0);
		assertNotNull(marca.icon);
		assertEquals(View.VISIBLE, MainActivity.btnConductor.getVisibility());
		assertEquals(View.GONE, MainActivity.btnLlega.getVisibility());
		// This dialog comes from MaincallAlertBox: the plate, a newline, then TaxiDatos, which
		// here holds the description passed to asignar.
		assertEquals("Placa: ABC123\nToyota Corolla rojo", mensaje());
		Cursor registro = MainActivity.datasource.getReadableDatabase().rawQuery("select datos, tipo, estado from registro", null);
		assertEquals(1, registro.getCount());
		registro.moveToFirst();
		// datos is cliente|placa|ahora()|description|, and the pattern allows the space-padded
		// hour.
		assertTrue(registro.getString(0).matches("77\\|ABC123\\|\\d{4}-\\d\\d-\\d\\d [ \\d]\\d:\\d\\d:\\d\\d\\|Toyota Corolla rojo\\|"));
		assertEquals("Servicio", registro.getString(1));
		assertEquals(-1, registro.getInt(2));
		registro.close();

		// "2|z" ends the service, while "2|x" in the next test reassigns it instead.
		servidor.cambiarEstado(id, "2|z");
		assertTrue(Dispositivo.esperar(() -> main.map.getMarkers().isEmpty()));
		assertEquals("Estimado Usuario, Gracias por Preferirnos y Confiar en Nosotros.", mensaje());
		assertEquals(View.GONE, MainActivity.btnConductor.getVisibility());
		assertEquals(View.GONE, MainActivity.btnLlega.getVisibility());
		assertEquals("", MainActivity.ids);
	}

	@Test
	public void asignadoQueVuelveABuscarAvisaReasignacion() throws Exception {
		// Created and assigned before following, so the first poll already finds a vehicle.
		String id = servidor.crearServicio("1", "77");
		servidor.asignar(id, "ABC123", -12.05, -77.04, "Toyota", "1.2 km");
		seguir(id).start();
		assertNotNull(Dispositivo.esperar(() -> main.map.getMarkers().isEmpty() ? null : main.map.getMarkers().get(0)));

		// "2|x" after an assignment sends the service back to searching.
		servidor.cambiarEstado(id, "2|x");
		assertTrue(Dispositivo.esperar(() -> "Buscando.".equals(MainActivity.btnLlega.getText().toString())));
		assertEquals("Estimado Usuario, El servicio ha sido Reasignado, estamos buscando un nuevo vehículo.", mensaje());
		assertEquals("RECHAZADO", MainActivity.prefs.getString("SERVICIO_ESTADO", null));
		assertTrue(main.map.getMarkers().isEmpty());
		assertEquals(View.VISIBLE, MainActivity.btnLlega.getVisibility());
	}

	@Test
	public void esperaSinVehiculoPreguntaSiSeguir() throws Exception {
		MainActivity.cancelado = false;
		Temporizador t = seguir(servidor.crearServicio("1", "77"));
		// 0 makes the question due on the first searching pass.
		t.tiempo_de_espera = 0;
		t.v_buscando = true;
		t.start();

		// SI: the dialog closes and nothing is cancelled.
		AlertDialog primero = Dispositivo.esperar(() -> t.alert);
		// mensajeEspera reads the text from the dialog's custom view, since no plain message is
		// set.
		assertTrue(mensajeEspera(t).startsWith("Estimado Usuario, No ha sido posible ubicar un vehículo\nDesea seguir esperando? 1"));
		primero.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// pasar(0) runs what the click posted before the checks.
		Dispositivo.pasar(0);
		assertFalse(primero.isShowing());
		assertFalse(MainActivity.cancelado);

		// NO, on the next pass's dialog.
		AlertDialog segundo = Dispositivo.esperar(() -> t.alert != primero ? t.alert : null);
		segundo.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Dispositivo.pasar(0);
		assertTrue(MainActivity.cancelado);

		// The countdown runs out: like NO.
		MainActivity.cancelado = false;
		AlertDialog tercero = Dispositivo.esperar(() -> t.alert != segundo ? t.alert : null);
		// 16 s of fake clock outlasts the dialog's countdown with no click at all.
		Dispositivo.pasar(16);
		assertFalse(tercero.isShowing());
		assertTrue(MainActivity.cancelado);
	}

	@Test
	public void asignadoDuranteLaPreguntaLaCierra() throws Exception {
		String id = servidor.crearServicio("1", "77");
		Temporizador t = seguir(id);
		t.tiempo_de_espera = 0;
		t.v_buscando = true;
		t.start();
		AlertDialog pregunta = Dispositivo.esperar(() -> t.alert);
		// Raised once the question is up, so no new question follows while the assignment is
		// awaited.
		t.tiempo_de_espera = 99;

		servidor.asignar(id, "ABC123", -12.05, -77.04, "Toyota", "1.2 km");
		assertNotNull(Dispositivo.esperar(() -> main.map.getMarkers().isEmpty() ? null : main.map.getMarkers().get(0)));
		assertFalse(pregunta.isShowing());
	}

	/** A reply that is no position, then an unreachable server: each poll waits its 10 s and polling goes on. */
	@Test
	public void consultaFallidaEsperaYSigue() throws Exception {
		String id = servidor.crearServicio("1", "77");
		servidor.cambiarEstado(id, "Servicio no encontrado");
		Temporizador t = seguir(id);
		// MAX_VALUE keeps the wait question away, so only the poll outcomes matter here.
		t.tiempo_de_espera = Integer.MAX_VALUE;
		t.start();
		// One second gives the first, unusable reply time to be read.
		Thread.sleep(1000);
		servidor.cambiarEstado(id, "2|x");
		assertTrue(Dispositivo.esperar(() -> "Buscando.".equals(MainActivity.btnLlega.getText().toString())));
		servidor.detener();
		// 11 s outlasts one 10 s wait, so a poll against the stopped server has run.
		Thread.sleep(11000);
		// Read after the server stopped, showing polling went on past the failed reply and the
		// failed connection.
		assertEquals(2, t.contador_tiempo_espera);
	}

	private static String mensajeEspera(Temporizador t) {
		// android.R.id.custom holds the view given with setView; the message is the first TextView
		// of its first child group.
		ViewGroup vista = (ViewGroup) ((ViewGroup) t.alert.findViewById(android.R.id.custom)).getChildAt(0);
		return ((TextView) vista.getChildAt(0)).getText().toString();
	}

	@Test
	public void tocarMarcadorGuardaLaPlacaYSoloSinDosPuntosPregunta() throws Exception {
		String id = servidor.crearServicio("1", "77");
		Temporizador t = seguir(id);

		// Both titles yield the plate after the prefix, but only the one without a colon opens the
		// SI/NO question.
		t.onMarkerClick(main.map.addMarker(new MarkerViewOptions().title("Placa: ABC123")));
		assertEquals("ABC123", MainActivity.v_placa);
		assertNull(ShadowDialog.getLatestDialog());

		t.onMarkerClick(main.map.addMarker(new MarkerViewOptions().title("Placa XYZ789")));
		assertEquals("XYZ789", MainActivity.v_placa);
		AlertDialog pregunta = (AlertDialog) ShadowDialog.getLatestDialog();
		pregunta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Dispositivo.esperar(() -> ShadowDialog.getLatestDialog() != pregunta));
		// From the map the request goes as opcion 16; the list sends 17.
		assertEquals("Solicitud 1 (16) recibida para la placa XYZ789", mensaje());
	}

	@Test
	public void ahoraDaFechaYHoraConLaHoraRellenaDeEspacio() {
		// Built in the default zone, so ahora, which reads the local clock, sees 9:05:07.
		long instante = LocalDateTime.of(2026, 3, 5, 9, 5, 7).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		SystemClock.setCurrentTimeMillis(instante);
		// Hour 9 is padded with a space, not a zero, so two spaces follow the date; minutes and
		// seconds get zeros.
		assertEquals("2026-03-05  9:05:07", seguir("1").ahora());
	}
}
