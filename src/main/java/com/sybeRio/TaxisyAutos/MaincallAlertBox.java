/*
 * Builds one-button dialogs that back and outside taps cannot close, always on
 * MainActivity.mContext, so MainActivity must have been created first; OK only dismisses.
 */
package com.sybeRio.TaxisyAutos;

import android.app.AlertDialog;

/**
 * Dialogs with one OK button, shown on MainActivity. Call them on the main thread.
 */
public class MaincallAlertBox {
	
	public static void showMyAlertBoxOK(String mensaje)
	{
		new AlertDialog.Builder(MainActivity.mContext)
			.setMessage(mensaje)
			.setCancelable(false)
			.setPositiveButton("OK", null)
			.show();
	}
	
	/**
	 * The vehicle just assigned: its plate and MainActivity.TaxiDatos.
	 */
	public static void showMyAlertBoxWebUnico(String placa)
	{
		showMyAlertBoxOK("Placa: "+placa+"\n"+MainActivity.TaxiDatos);
	}
}
