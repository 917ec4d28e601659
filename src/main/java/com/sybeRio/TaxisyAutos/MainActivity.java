/*
 * Sets up the map screen and the shared statics on create: it reads the company and URL from
 * resources, opens the database and takes the saved registration value as the client key. Both
 * buttons post on a new thread through postData and return to the UI thread for view work. Pedir
 * builds a Temporizador from a reply starting with "1|" and makes it the map's marker listener.
 * Servicios hands the raw reply to Servicios_activos as the response extra. onResume points
 * callAlertBox at this activity.
 */
package com.sybeRio.TaxisyAutos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;

import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The map screen. Pedir Taxi asks the server for a service and follows it with a Temporizador;
 * Servicios opens the list of active services. The static fields are the state that Temporizador,
 * Servicios_activos and the alert boxes share with it.
 */
public class MainActivity extends Activity{
	public static Activity Servicios_activos;
	public static String v_placa = "";
	/**
	 * The followed service's id, which callAlertBox sends as idsrv; TemporizadorTest expects ""
	 * once a service ends.
	 */
	public static String ids = "";
	public static SharedPreferences prefs;
	public static Context mContext;
	/**
	 * TemporizadorTest shows it set true when the wait question is answered NO or its countdown
	 * runs out.
	 */
	public static boolean cancelado = false;
	public static String v_empresa = "";
	public static String v_url = "";
	/**
	 * Vehicle description that MaincallAlertBox.showMyAlertBoxWebUnico prints under the plate.
	 */
	public static String TaxiDatos = "";
	public static Button btnLlega;
	public static Button btnConductor;
	public static IconFactory iconFactory;
	public static Drawable iconDrawable;
	/**
	 * The configuracion value under "registrado", posted as cliente by both buttons and by
	 * Servicios_activos' request.
	 */
	public static String v_clave = "";
	public static DBDataSource datasource;
	public static MapView mapView;
	
	/**
	 * Null until onMapReady runs; the Pedir handler calls setOnMarkerClickListener on it, so the
	 * callback must have come first. Package-private, so tests read it as main.map.
	 */
	MapboxMap map;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = this;
		
		// v_url takes Pedir and the SI requests of callAlertBox; the list request goes to url_sci
		// with "servicios_activos" appended instead.
		v_url = getResources().getString(R.string.url2);
		v_empresa = getResources().getString(R.string.empresa);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Opened once and kept in a static, so Temporizador and the tests share this handle.
		datasource = new DBDataSource(this);
		datasource.open();
		v_clave = datasource.getConfiguracion("registrado");
		
		iconFactory = IconFactory.getInstance(this);
		iconDrawable = ContextCompat.getDrawable(this, R.drawable.taxi);
		btnLlega = findViewById(R.id.btnLlega);
		btnConductor = findViewById(R.id.btnConductor);
		
		mapView = findViewById(R.id.mapView);
		mapView.getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(MapboxMap mapboxMap) {
				map = mapboxMap;
			}
		});
		
		// The reply "1|<id>" names the new service; a Temporizador follows it from then on.
		findViewById(R.id.btnPedir).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread(new Runnable() {
					public void run() {
						// Sent as form pairs oculto=1, empresa, cliente. postData gives "" on a
						// network failure, so a failed request ends at the check below without a
						// message.
						final String respuesta = postData(v_url, "oculto", "1", "empresa", v_empresa, "cliente", v_clave);
						// Only a reply starting with "1|" starts following; any other reply,
						// including "", is dropped.
						if (respuesta.startsWith("1|"))
							runOnUiThread(new Runnable() {
								public void run() {
									// The whole reply, prefix included, goes to Temporizador;
									// TemporizadorTest builds the same input as "1|" + id.
									Temporizador temporizador = new Temporizador(respuesta, map, null);
									// Marker taps reach the Temporizador only through this
									// listener; a later Pedir replaces it with the newer one.
									map.setOnMarkerClickListener(temporizador);
									temporizador.start();
								}
							});
					}
				}).start();
			}
		});
		
		findViewById(R.id.btnServicios).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread(new Runnable() {
					public void run() {
						// The reply is passed on unread, even "" from an unreachable server.
						final String respuesta = postData(getResources().getString(R.string.url_sci)+"servicios_activos",
								"ca_empresa", v_empresa, "cliente", v_clave);
						runOnUiThread(new Runnable() {
							public void run() {
								startActivity(new Intent(mContext, Servicios_activos.class).putExtra("response", respuesta));
							}
						});
					}
				}).start();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so callAlertBox's dialogs go to whichever screen last set itself.
		callAlertBox.setActivity(this);
	}
	
	/**
	 * Blocking POST of the name/value pairs in campos to url; call it from a worker. Gives the
	 * trimmed reply, or "" when the server cannot be reached.
	 */
	static String postData(String url, String... campos)
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// campos alternates name and value: ("oculto","1","empresa",e) gives two pairs. An odd
		// count throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < campos.length; i += 2)
			nameValuePairs.add(new BasicNameValuePair(campos[i], campos[i+1]));
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			// Only IOException is caught. The body is decoded as UTF-8 unless the reply names its
			// charset, and trimming keeps trailing whitespace out of startsWith checks.
			return EntityUtils.toString(httpclient.execute(httppost).getEntity(), "UTF-8").trim();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			// Each call makes its own client and shuts it down here, on success and on failure
			// alike.
			httpclient.getConnectionManager().shutdown();
		}
	}
}
