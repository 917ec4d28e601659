/*
 * Polls the server every ten seconds on a background thread for the state of one requested
 * service, and mirrors that state on MainActivity's map and buttons. The constructor takes the
 * service id from the second "|"-separated field of its input and saves it in prefs with the state
 * SOLICITADO; start() then launches run(). Each reply picks a case: "2|z" ends the service and the
 * loop, "2|x" means still searching, and any other non-empty reply carries the vehicle's position
 * and plate, which add or move a marker. While the service is searching, a countdown dialog asks
 * whether to keep waiting. The poll thread and the main-thread callbacks share the counters,
 * flags, marker and dialog fields.
 */
package com.sybeRio.TaxisyAutos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Temporizador extends Activity implements Runnable, MapboxMap.OnMarkerClickListener
{

	private Thread t;
	/**
	 * Loop guard for run(); cleared when the service ends or the id is "x".
	 */
	private boolean consulta = true;
	/**
	 * The assigned vehicle's marker: created on the first position reply, moved on later ones,
	 * removed when the service ends.
	 */
	private  MarkerView marcador = null;
	String respuesta;
	private MapboxMap _myMap;
	String _servicio;
	/**
	 * Number of poll rounds to count before the wait dialog may open. With 10 s rounds the dialog
	 * appears on the fourth round, about 30 s in.
	 */
	int tiempo_de_espera=3;
	/**
	 * Whether the current countdown has already built its dialog. The first tick builds and shows
	 * it; later ticks only update the seconds.
	 */
	boolean ontick=false;
	
	AlertDialog.Builder esperar;
	AlertDialog alert;
	/**
	 * Set by a "2|x" reply and cleared by a position reply; the wait dialog only opens while it is
	 * true.
	 */
	boolean v_buscando=false;
	CountDownTimer count_espera = null;
	
	int contador_tiempo_espera = 0;
	/**
	 * Seconds the wait dialog counts down before the wait is treated as declined.
	 */
	int temporizador_espera = 15;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Splits datos on "|" and keeps the second token, so "a|123|b" gives the id "123". Input with
     * fewer than two tokens throws NoSuchElementException.
     */
    public Temporizador(String datos, MapboxMap mapa, Marker marca)
    {
    	// Parsear el Servicio id
		StringTokenizer tokens = new StringTokenizer(datos, "|");
		tokens.nextToken();
		MainActivity.ids = tokens.nextToken();
		
		// The "2|x" branch later compares this saved state with ASIGNADO to detect a reassignment.
		MainActivity.prefs.edit().putString("SERVICIO_ID", MainActivity.ids).apply();
		MainActivity.prefs.edit().putString("SERVICIO_ESTADO", "SOLICITADO").apply();
		
		log("ID DE SERVICIO: "+MainActivity.ids);
		
		_servicio = MainActivity.ids;
		
		_myMap = mapa;
    }
    
    @Override
	 protected void onResume() {		
			super.onResume();
			callAlertBox.setActivity(this);
	 }    
	 
    /**
     * Each call starts a new thread running run(). The loop ends only when consulta becomes false;
     * an interrupt is caught inside the loop and does not stop it.
     */
    public void start(){
      t = new Thread(this);
      t.start();
    }
    
	 @Override
	public void run() {	
		 // Mostrar mensaje vehiculo tardaria mas de lo esperado
			TextView t_view = new TextView(MainActivity.mContext);
	 		ScrollView s_view = new ScrollView(MainActivity.mContext);
	 		t_view.setPadding(30, 5, 20, 10);
			t_view.setBackgroundColor(Color.WHITE);
			t_view.setTextColor(Color.BLACK);
			t_view.setTextSize(18);
			s_view.addView(t_view);
			
		while (consulta)
		{
			try {
				log(contador_tiempo_espera+" >= "+tiempo_de_espera+" && v_buscando "+v_buscando);
				
				// The count is incremented before the poll, so it reflects the previous round's
				// reply. For example, the count goes 0, 1, 2, 3 over three rounds, and the fourth
				// round shows the dialog if v_buscando is set. Resetting the count to 0 means
				// another full count is needed before the next dialog.
				if(contador_tiempo_espera >= tiempo_de_espera && v_buscando)
				{
					log("mostrar dialogo");
						
						contador_tiempo_espera = 0;
						// A CountDownTimer and its dialogs need a Looper thread, so they are
						// posted to the main looper.
						Handler m_handler = new Handler(Looper.getMainLooper());
						m_handler.post(new Runnable() {

							public void run() {		
								count_espera = new CountDownTimer((temporizador_espera*1000), 1000) {

									public void onTick(long millisUntilFinished) {
										log("ontick "+ontick);
				
										if (!ontick)
										{										
											ontick=true;
											
											
											
									 		esperar = new AlertDialog.Builder(MainActivity.mContext);
								    	    // Seconds shown are millisUntilFinished/1000, so 14999
								    	    // ms shows 14.
								    	    t_view.setText("Estimado Usuario, No ha sido posible ubicar un vehículo\nDesea seguir esperando? "+(millisUntilFinished)/1000);
								    		
									 		esperar.setCancelable(false)
									           .setPositiveButton("SI", new DialogInterface.OnClickListener() {
									               public void onClick(DialogInterface dialog, final int id) {
									            	   // YES restarts the wait: the count goes back to 0,
									            	   // the dialog closes and the countdown stops, so the
									            	   // next prompt again needs the full count.
									            	   contador_tiempo_espera = 0;
									            	   
											   			ontick=false;
											   			alert.dismiss();
											   			count_espera.cancel();
									               }
									           })
									           .setNegativeButton("NO", new DialogInterface.OnClickListener() {
									               public void onClick(DialogInterface dialog, final int id) {
									            		// NO sets MainActivity's shared cancelado flag and
									            		// stops the countdown.
									            		MainActivity.cancelado = true;
									            	   if (count_espera != null)
									            		   	count_espera.cancel();
									            	   
									            	   ontick=false;
									               }
									           });
									 		// A view can have only one parent, so the reused
									 		// ScrollView is detached from the previous dialog
									 		// before setView.
									 		if (s_view.getParent() != null)
									 			  ((ViewGroup) s_view.getParent()).removeView(s_view);
									 		
									 		esperar.setView(s_view);
									 		
									   		alert = esperar.create();
									   		alert.show();
										}
										else
										{
											long v_resto = millisUntilFinished/1000;
											
											log("temporizador sigue esperando "+v_resto);
											t_view.setText("Estimado Usuario, No ha sido posible ubicar un vehículo\nDesea seguir esperando? "+v_resto);
									 		
										}
									}

									// Reaching zero is handled like NO: cancelado is set and the
									// dialog is closed.
									public void onFinish() {
										log("terminé countdown");
										contador_tiempo_espera = 0;
										ontick=false;
										MainActivity.cancelado=true;
										alert.dismiss();
									}

								}.start();	
							}
						});
						
						
					
				}
				else
				{
					contador_tiempo_espera++;
					log("contador_tiempo_espera "+contador_tiempo_espera);
				}				

				// The id "x" stops polling at once.
				if (!_servicio.equals("x"))
				{					
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
					 
				    nameValuePairs.add(new BasicNameValuePair("oculto","2"));
				    nameValuePairs.add(new BasicNameValuePair("empresa", MainActivity.v_empresa));
				    nameValuePairs.add(new BasicNameValuePair("idsrv", _servicio));
					
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(MainActivity.v_url);
					
					
					
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
				     
				    HttpResponse response = httpclient.execute(httppost);
				    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				     
				    StringBuffer buffer = new StringBuffer("");
				    String entrada = "";
				    while ((entrada = reader.readLine()) != null)
				    {
					    buffer.append(entrada);
					}
				    reader.close();
				    httpclient.getConnectionManager().shutdown();
					
				    respuesta = buffer.toString();	
				    respuesta = respuesta.trim();
					

					// An exact trimmed reply of "2|z" means the service is over. Shared state is
					// cleared, the buttons are hidden, the marker is removed and a thank-you is
					// shown; consulta=false ends the loop after this round's sleep.
					if (respuesta.equals("2|z")) {
						// termino servicio
						// 2|z

						if (count_espera != null)						
							count_espera.cancel();
							
						contador_tiempo_espera = 0;
						ontick=false;
						
						MainActivity.TaxiDatos = "";
						MainActivity.ids = "";
						
						runOnUiThread(new Runnable() {
				            public void run() {
				            	MainActivity.btnLlega.setVisibility(View.GONE);
				            	MainActivity.btnConductor.setVisibility(View.GONE);	
				            }
				         });
						
						consulta=false;
						Handler m_handler = new Handler(Looper.getMainLooper());
        				m_handler.post(new Runnable() {

        					public void run() {	
        						if (marcador != null)
        						{
        							marcador.remove();
        							marcador = null;
        						}
        						
                				MaincallAlertBox.showMyAlertBoxOK("Estimado Usuario, Gracias por Preferirnos y Confiar en Nosotros.");
        					}
        		        });
						
						if (alert != null)				
							alert.dismiss();
						
						if (count_espera != null)						
							count_espera.cancel();
														
					}
					else if (respuesta.equals("2|x"))
					{
						// sigue en el mismo estado
						// 2|x
						// regreso a estado de busqueda y cambio a busqueda estado en servicios
						 v_buscando = true;
						 
						 // A saved ASIGNADO state while the reply says searching means the
						 // assigned vehicle was lost. The state becomes RECHAZADO and the user is
						 // told a new vehicle is being sought.
						 if(MainActivity.prefs.getString("SERVICIO_ESTADO", null).equals("ASIGNADO")){ 
							 
							 MainActivity.prefs.edit().putString("SERVICIO_ESTADO", "RECHAZADO").apply();
							 
							 Handler m_handler = new Handler(Looper.getMainLooper());
							 m_handler.post(new Runnable() {
									public void run() {
										MaincallAlertBox.showMyAlertBoxOK("Estimado Usuario, El servicio ha sido Reasignado, estamos buscando un nuevo vehículo.");								
										if (marcador != null)
										{
											marcador.remove();
											marcador = null;
										}
									}
							 });
						 }

				    	// Each "2|x" reply advances the button label one step in the cycle
				    	// Buscando, Buscando., Buscando.., Buscando..., and then back to Buscando.
				    	// A label outside that cycle is left unchanged.
				    	runOnUiThread(new Runnable() {
				            public void run() {
								if(marcador !=null)
								{
									marcador.remove();
								}
								MainActivity.btnLlega.setVisibility(View.VISIBLE);
								MainActivity.btnConductor.setVisibility(View.GONE);
								
								if (MainActivity.btnLlega.getText().toString().equals("Buscando"))
									MainActivity.btnLlega.setText("Buscando.");
								else if (MainActivity.btnLlega.getText().toString().equals("Buscando."))
									MainActivity.btnLlega.setText("Buscando..");
								else if (MainActivity.btnLlega.getText().toString().equals("Buscando.."))
									MainActivity.btnLlega.setText("Buscando...");
								else if (MainActivity.btnLlega.getText().toString().equals("Buscando..."))
									MainActivity.btnLlega.setText("Buscando");
								
				            }
				         });
					}
					else if (!respuesta.equals(""))
					{
						// resive posicion del vehiculo asignado
						
						if (count_espera != null)						
							count_espera.cancel();
						// A keep-waiting dialog still showing would let NO cancel the assigned service.
						if (alert != null)
							alert.dismiss();
						
						contador_tiempo_espera = 0;
						ontick=false;
						v_buscando=false;						
						
						 // Records the assignment so that a later "2|x" reply can be recognised as
						 // a reassignment.
						 MainActivity.prefs.edit().putString("SERVICIO_ESTADO", "ASIGNADO").apply();
						
						 // cambiar a servicio asignado
						runOnUiThread(new Runnable() {
				            public void run() {
				            	MainActivity.btnLlega.setVisibility(View.GONE);
				            	MainActivity.btnConductor.setVisibility(View.VISIBLE);
				            }
				         });
						
						// Expected shape is tag|lat,lon|plate|data. For example, "1|1.5,2.5|P1|d"
						// gives latitude 1.5, longitude 2.5 and plate P1.
						final StringTokenizer tokens1 = new StringTokenizer(respuesta, "|");
						tokens1.nextToken();
						
						StringTokenizer coordenadas = new StringTokenizer(tokens1.nextToken(), ",");
						
						// A malformed pair throws NumberFormatException or NoSuchElementException,
						// which the catch below handles so polling continues.
						final Double latitud = Double.parseDouble(coordenadas.nextToken());
						final Double longitud = Double.parseDouble(coordenadas.nextToken());
						final LatLng latlng = new LatLng(latitud, longitud);
						
						Handler m_handler = new Handler(Looper.getMainLooper());
						m_handler.post(new Runnable() {

							public void run() {	
								// The plate and data tokens are read inside this posted runnable;
								// only this runnable uses tokens1 after the post.
								String v_placa = tokens1.nextToken();
								MainActivity.v_placa = v_placa;
								// The first position creates the marker, stores the data token in
								// TaxiDatos, saves a Servicio record and opens the plate dialog.
								// Later positions only move and retitle the marker.
								if (marcador == null)
								{						
									Icon icon = MainActivity.iconFactory.fromDrawable(MainActivity.iconDrawable);

									marcador = _myMap.addMarker(new MarkerViewOptions()
											.position(new com.mapbox.mapboxsdk.geometry.LatLng(latlng.latitude, latlng.longitude))											
									        .title("Placa: "+v_placa)
									        .snippet("Soy Su Taxi! Clave: "+MainActivity.v_clave)
									        .icon(icon));
									
									MainActivity.TaxiDatos = tokens1.nextToken();
					    			
									String ahora = ahora();
									
									// The record text is clave|plate|time|data| with a trailing
									// separator.
									MainActivity.datasource.createRegistro(MainActivity.v_clave+"|"+v_placa+"|"+ahora+"|"+MainActivity.TaxiDatos +"|","Servicio",-1);
									
									marcador.showInfoWindow(_myMap,MainActivity.mapView);
									MaincallAlertBox.showMyAlertBoxWebUnico(v_placa);	
								}
								else
								{
									marcador.setPosition(new com.mapbox.mapboxsdk.geometry.LatLng(latlng.latitude, latlng.longitude));
									marcador.setTitle("Placa: "+v_placa);
									marcador.showInfoWindow(_myMap,MainActivity.mapView);
								}
							}
				        });
						
					}
				}
				else
				{
					consulta =false;
				}
				
				// Ten seconds per round; tiempo_de_espera is counted in these rounds.
				Thread.sleep(10000);
				
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException | NoSuchElementException | NumberFormatException e) {
			// A failed poll, or a reply that is no position, waits like any other.
			e.printStackTrace();
			// The catch skips the sleep above, so this one keeps failed rounds at the same 10 s
			// pace instead of a tight loop.
			try { Thread.sleep(10000); } catch (InterruptedException e1) { e1.printStackTrace(); }
		}
		}
	}
	
	 /**
	  * Builds local time as year-month-day plus %k:%M:%S. Time.month is 0-based, so month 2 and
	  * day 5 become "-03-05 ". %k space-pads the hour, so 9:07:03 gives " 9:07:03".
	  */
	 public String ahora()
	 {
		Time today = new Time(Time.getCurrentTimezone());
  	  	today.setToNow();
  	  	String result = today.year+"-";
		
		if (today.month+1 <10)
		result += "0"+(today.month+1)+"-";
		else 
		result += (today.month+1)+ "-";
		
		if (today.monthDay<10)
		result += "0"+today.monthDay+" ";
		else
		result += today.monthDay+" ";
	  	  	
		result = result + today.format("%k:%M:%S");
		return result;
	 }

	 
	 
	 
	@Override
	public boolean onMarkerClick(Marker marca) {

		// Splits the title on spaces: a first word of "Placa:" only stores the plate, while
		// "Placa" without a colon also opens the dialog with 16. A title with nothing after the
		// label throws NoSuchElementException.
		StringTokenizer tokens = new StringTokenizer(marca.getTitle(), " ");
		String label = tokens.nextToken();
		
		if (label.equals("Placa:"))
			MainActivity.v_placa = tokens.nextToken();
		else if (label.equals("Placa"))
			{
			MainActivity.v_placa = tokens.nextToken();	
			callAlertBox.showMyAlertBoxWebDoble(MainActivity.v_placa,16);
			}
		
		// Returning false lets the map's default click handling still run.
		return false;
	}

	void log(String message) {
	    Log.w(getClass().getSimpleName(), "#########" + message + "#########");
	  }
	
}
