/*
 * Keeps the activity last passed to setActivity and builds a SI/NO dialog on it. SI posts the
 * request on a new thread and hands the reply to MaincallAlertBox on the UI thread.
 */
package com.sybeRio.TaxisyAutos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Dialogs shown on the activity in front, which each screen sets with setActivity.
 */
public class callAlertBox {
	/**
	 * Null until some screen calls setActivity; MainActivity does so in onResume.
	 */
	static Activity activity;
	
	public static void setActivity(Activity a)
	{
		activity = a;
	}
	
	/**
	 * Asks SI/NO about the vehicle with this plate. SI posts opcion (16 from the map, 17 from the
	 * list of active services), the company, the service id and the plate to MainActivity.v_url on
	 * a worker and shows the reply. NO only closes.
	 */
	public static void showMyAlertBoxWebDoble(final String placa, final int opcion)
	{
		// Read once, so the dialog and the later runOnUiThread use the same activity even if
		// another screen calls setActivity in between.
		final Activity a = activity;
		new AlertDialog.Builder(a)
			.setMessage("Vehículo Placa: "+placa+"\nDesea enviar la solicitud?")
			.setCancelable(false)
			.setPositiveButton("SI", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int id) {
					new Thread(new Runnable() {
						public void run() {
							// MainActivity.ids is read when SI is pressed, not when the dialog
							// opened. A failed post still shows its reply "" as an empty OK
							// dialog.
							final String respuesta = MainActivity.postData(MainActivity.v_url, "oculto", ""+opcion,
									"empresa", MainActivity.v_empresa, "idsrv", MainActivity.ids, "placa", placa);
							a.runOnUiThread(new Runnable() {
								public void run() {
									MaincallAlertBox.showMyAlertBoxOK(respuesta);
								}
							});
						}
					}).start();
				}
			})
			.setNegativeButton("NO", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int id) {
					dialog.dismiss();
				}
			})
			.show();
	}
}
