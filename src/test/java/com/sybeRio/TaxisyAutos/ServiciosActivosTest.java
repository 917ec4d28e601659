/*
 * Checks the active-services screen against the dispatch server. Three services are created for
 * client 77 and two are assigned; the Servicios button's reply then opens the list. The test
 * checks one row's text and tap, and requires SI on the plate dialog to show the server's reply
 * for opcion 17. A second test feeds an incomplete reply by hand and expects no adapter and no
 * finish.
 */
package com.sybeRio.TaxisyAutos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import despacho.ServidorDespacho;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ServiciosActivosTest {
	ServidorDespacho servidor;
	MainActivity main;

	@Before
	public void iniciar() throws Exception {
		servidor = new ServidorDespacho();
		// Stored before MainActivity is built, so its onCreate reads "77" as v_clave, the cliente
		// the services belong to.
		Dispositivo.registrar("77");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void detener() {
		servidor.detener();
	}

	private static String texto(View fila, int id) {
		return ((TextView) fila.findViewById(id)).getText().toString();
	}

	@Test
	public void serviciosDelServidorSeListanYUnaFilaPideSuPlaca() throws Exception {
		String id1 = servidor.crearServicio("1", "77");
		String id2 = servidor.crearServicio("1", "77");
		// Left unassigned; the count of 2 below shows it gets no row.
		servidor.crearServicio("1", "77");
		servidor.asignar(id1, "ABC123", -12.05, -77.04, "Toyota", "1.2 km");
		servidor.asignar(id2, "XYZ789", -12.06, -77.03, "Kia", "3.4 km");

		main.findViewById(R.id.btnServicios).performClick();
		Intent abierta = Dispositivo.siguienteActividad();
		// The Intent the button started is built by hand, because Robolectric does not launch
		// started activities itself.
		Servicios_activos pantalla = Robolectric.buildActivity(Servicios_activos.class, abierta).setup().get();

		ListView lista = pantalla.findViewById(R.id.list);
		assertEquals(2, lista.getAdapter().getCount());
		// Index 1 is XYZ789, the second service assigned.
		View fila = lista.getAdapter().getView(1, null, lista);
		assertEquals("Placa: XYZ789", texto(fila, R.id.title));
		assertTrue(texto(fila, R.id.artist).startsWith("Dist. 3.4 km Tiempo: 20"));
		assertEquals("2", texto(fila, R.id.duration));

		// The item click sets v_placa and ids before the dialog asks, and the SI request sends
		// both.
		lista.performItemClick(fila, 1, 1);
		assertEquals("XYZ789", MainActivity.v_placa);
		assertEquals(id2, MainActivity.ids);
		AlertDialog pregunta = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(pregunta).getMessage().toString().contains("XYZ789"));
		pregunta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until a dialog other than the question is the latest one, which is the reply shown
		// after the worker's post returns.
		AlertDialog respuesta = Dispositivo.esperar(() -> ShadowDialog.getLatestDialog() != pregunta
				? (AlertDialog) ShadowDialog.getLatestDialog() : null);
		assertEquals("Solicitud 1 (17) recibida para la placa XYZ789", shadowOf(respuesta).getMessage().toString());
	}

	@Test
	public void respuestaIncompletaNoMuestraFilas() {
		Intent intent = new Intent(main, Servicios_activos.class)
				.putExtra("response", "{\"servicios\":[{\"id\":\"1\",\"placa1\":\"ABC123\",\"distancia\":\"1 km\"}]}");
		Servicios_activos pantalla = Robolectric.buildActivity(Servicios_activos.class, intent).setup().get();
		assertNull(((ListView) pantalla.findViewById(R.id.list)).getAdapter());
		assertFalse(pantalla.isFinishing());
	}
}
