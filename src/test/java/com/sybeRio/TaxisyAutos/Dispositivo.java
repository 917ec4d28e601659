/*
 * Shapes Robolectric's shadowed device and drives its main looper for the tests. preparar and
 * registrar set up state before an activity starts, and concederPermisos answers a pending
 * request. pasar and esperar advance the fake clock or poll while real worker threads talk to the
 * server.
 */
package com.sybeRio.TaxisyAutos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The device's part, for Arranque and the tests: Play services, the location provider, the
 * permissions dialog, the clock and what the app stored before.
 */
class Dispositivo {

	static void preparar(boolean playServices, boolean gps) {
		Application app = RuntimeEnvironment.getApplication();
		if (playServices) {
			PackageInfo gms = new PackageInfo();
			// A PackageInfo with this name is all GooglePlayServicesUtil looks for, so leaving it
			// out makes the app see Play services missing.
			gms.packageName = "com.google.android.gms";
			shadowOf(app.getPackageManager()).installPackage(gms);
		}
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		// Network is always off, so the gps flag alone decides whether any location provider is
		// on.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	/** The app registered on this device before, as clave. */
	static void registrar(String clave) {
		DBDataSource db = new DBDataSource(RuntimeEnvironment.getApplication());
		db.open();
		db.createConfiguracion("registrado", clave);
		// Closed here; the activity opens its own DBDataSource on the same file.
		db.close();
	}

	/** Grants what the activity asked for last, as the user would in the system's dialog. */
	static void concederPermisos(Activity activity) {
		ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
		// Takes one started activity off the queue, so siguienteActividad later sees only what
		// follows the grant.
		shadowOf(activity).getNextStartedActivity();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(pedido.requestedPermissions);
		// A new int array is all zeros, which is PERMISSION_GRANTED, so every requested permission
		// reports granted.
		int[] resultados = new int[pedido.requestedPermissions.length];
		activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, resultados);
	}

	static void pasar(int segundos) {
		// Advances Robolectric's clock and runs the main-looper tasks that fall due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
	}

	/** Runs the main looper while workers answer, until the value is there (or 15 s pass). */
	static <T> T esperar(Supplier<T> valor) throws InterruptedException {
		// 300 tries with a 50 ms sleep make the 15 s limit; idling each try runs what workers
		// posted with runOnUiThread.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = valor.get();
			// A Boolean false counts as not yet, so a supplier like splash::isFinishing can be
			// waited on; any other non-null value is returned.
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			Thread.sleep(50);
		}
		return null;
	}

	static Intent siguienteActividad() throws InterruptedException {
		return esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
