/*
 * Splash screen that waits two seconds, checks for Google Play services and runtime permissions,
 * then decides where the user goes. With no "registrado" value stored, RevisaIngresoTask posts to
 * the server in the background. From the reply it either saves the customer's id, name and phone
 * and continues to the GPS check, or opens Registro. activarGPS asks the user to turn on location
 * when no provider is allowed, and otherwise opens MainActivity. The static datasource is opened
 * in splash_finish and stays open until one of the exit paths closes it.
 */
package com.sybeRio.TaxisyAutos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity{
	Context mContext;
	public static DBDataSource datasource;
	String v_url="";
	
	
	 /**
	  * Request codes that onRequestPermissionsResult uses to tell the two permission prompts
	  * apart.
	  */
	 private static final int REQUEST_READ_PHONE_STATE = 0;
	 private static final int PERMISSIONS_LOCATION = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);
		mContext = this;	
		
		v_url = getResources().getString(R.string.url2);
		
		
		// Calls splash_finish once after 2000 ms; the 1000 ms ticks do nothing.
		new CountDownTimer(2000, 1000) {
		     public void onTick(long millisUntilFinished) {
		     }

		     public void onFinish() {
		     splash_finish();
		     }
		}.start();
	}
	
	 void splash_finish()
	{
		int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		
		if (resp == ConnectionResult.SUCCESS) //google play services instalado
		{
	    	// datasource is static and opened here. abrirMainActivity, the NO button or a failed
	    	// server check closes it.
	    	datasource = new DBDataSource(SplashActivity.this);		
	        datasource.open();
	        
	        // The branch below treats an empty string as not registered, which triggers the server
	        // check; any other value goes straight to the GPS check.
	        String registrado = datasource.getConfiguracion("registrado");
	        
	        log("registrado: "+registrado);
	        
	        
	        // The first prompt asks for phone state, storage and both location permissions
	        // together; if phone state is already granted but fine location is not, only fine
	        // location is requested. After either prompt, onRequestPermissionsResult starts
	        // RevisaIngresoTask without looking at registrado.
	        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
				ActivityCompat.requestPermissions(this, 
						new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},
		                REQUEST_READ_PHONE_STATE);
	        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
	        	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
		                PERMISSIONS_LOCATION);
	        else if (registrado.equals(""))
	        {
	        	new RevisaIngresoTask().execute("");
	        }
	        else activarGPS();

		}
		else { //google play services instalacion
			
			// Without Play services the user is sent to its store page; the splash stays open and
			// datasource is never opened on this path.
			Intent intent = new Intent(
					Intent.ACTION_VIEW,Uri.parse("market://details?id=com.google.android.gms"));
			startActivity(intent);
			
		}
						
	}
	
	    @Override
	    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	        // Only the first grant result is checked. For REQUEST_READ_PHONE_STATE that is
	        // READ_PHONE_STATE, the first entry of the request array. A denial just returns and
	        // leaves the splash on screen.
	        switch (requestCode)
	        {
		        case REQUEST_READ_PHONE_STATE:
		        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		        	{
		        		// Fine location may already have been granted in the combined prompt, in
		        		// which case the server check starts at once.
		        		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		        			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				                PERMISSIONS_LOCATION);
		        		else
				        	new RevisaIngresoTask().execute("");
		        	}
		        	return;
		        case PERMISSIONS_LOCATION:
		        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		        		new RevisaIngresoTask().execute("");
		            return;
		    }

	    }

	    /**
	     * Closes the database, opens MainActivity and finishes the splash so Back does not return
	     * to it.
	     */
	    public void abrirMainActivity()
	    { 	    	  
	    	// Relies on datasource having been opened in splash_finish.
	    	datasource.close();
	    	Intent r = new Intent(mContext, MainActivity.class);
			startActivity(r);
	    	finish();
	      }	    	    
	    	
	    private void activarGPS()
	    {
	    	
			// This setting is a comma-separated list of enabled location providers; an empty
			// string means all are off.
			String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			if(provider.equals("")){			     
			    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			    builder.setMessage("Para detectar su ubicación, Desea Activar el GPS?")
			           .setCancelable(false)
			           .setPositiveButton("SI", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, final int id) {
			               		// YES only opens the location settings screen; nothing moves on to
			               		// MainActivity from this path, and the database stays open.
			               		startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			               }
			           })
			           .setNegativeButton("NO", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, final int id) {
			                    dialog.dismiss();
			            		// NO closes the database and ends the splash without opening
			            		// MainActivity.
			            		datasource.close();
			            		finish();
			               }
			           });
			    AlertDialog alert = builder.create();
			    alert.show();	
			} else { abrirMainActivity(); }
	    }    
	    
	   @Override
		protected void onResume() {		
			super.onResume();

			
		}	    

	   @Override
		protected void onPause() {		
	    		super.onPause();
	    		
		  }

	
	    /**
	     * Runs the registration check off the main thread and does all of its routing inside
	     * doInBackground. A comando of "72", with a first cliente_tc entry whose cont_nombres is
	     * not the text "null", counts as registered; every other reply opens Registro.
	     */
	    private class RevisaIngresoTask extends AsyncTask<String, Integer, Double>{

	    	  @Override
	    	  protected Double doInBackground(String... params) 
	    	  {
	    		try{
	    			String respuesta = postData();
	    			log(respuesta);
	    			
	    			JSONObject json_data = new JSONObject(respuesta);
	    			
	    			
	    			if (json_data.getString("comando").equals("72"))
	    			{
	    				JSONArray cliente = json_data.getJSONArray("cliente_tc");
		    			
		    			// isNull(0) is also true for an empty array, so having no customer and
		    			// having a null first entry both lead to Registro.
		    			if (cliente.isNull(0))
		    			{
							Intent intent = new Intent(mContext, Registro.class);
							startActivity(intent);
					    	finish();
		    			}
		    			else {
		    			
			    			JSONObject jObj = cliente.getJSONObject(0);
	
			    			log("cont_nombres: "+getString("cont_nombres",jObj));
			    			// A JSON null in cont_nombres reads as the text "null" through
			    			// getString, so it is compared as a string here.
			    			if (!getString("cont_nombres",jObj).equals("null")) 
			    			{
			            		// Storing cont_id under "registrado" makes the next launch skip
			            		// the server check in splash_finish.
			            		datasource.createConfiguracion("registrado",getString("cont_id",jObj));
			    				
			    				datasource.createConfiguracion("ca_nombre",getString("cont_nombres",jObj));
				    			datasource.createConfiguracion("ca_celular",getString("cont_celular",jObj));
				    			
				    			// The GPS dialog needs the main thread.
				    			runOnUiThread(new Runnable() {
				    				public void run() {
				    					activarGPS();
				    				}
				    			});
			    			}
			    			else {
			    				Intent intent = new Intent(mContext, Registro.class);
								startActivity(intent);
						    	finish();
			    			}
		    			}
	    			}
	    			else {
	    				Intent intent = new Intent(mContext, Registro.class);
						startActivity(intent);
				    	finish();
	    			}
	    			
					
				} catch (IOException e) {
					// Both a network failure and a reply missing an expected key end in
					// sinConexion.
					e.printStackTrace();
					sinConexion();
				} catch (JSONException e) {
					e.printStackTrace();
					sinConexion();
				}
		        
	          // The result is always null and onPostExecute is empty, so nothing runs after the
	          // background work.
	          return null;
	    	  }

	    	  @Override
	    	  protected void onProgressUpdate(Integer... progress) {
	    	  }

	    	  @Override
	    	  protected void onPostExecute(Double result) {
	    	  }
	    }
	    
	    /**
	     * Sends a blocking form POST to the url_sci resource plus "revisa_ingreso_usuarioapp",
	     * carrying the company, an empty email and the OS name, and returns the trimmed body. It
	     * must run off the main thread, which is why RevisaIngresoTask calls it from
	     * doInBackground.
	     */
	    public String postData() throws IOException
	    {
	    	HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(getResources().getString(R.string.url_sci)+"revisa_ingreso_usuarioapp");
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);			 
			 
		    nameValuePairs.add(new BasicNameValuePair("ca_empresa",getResources().getString(R.string.empresa)));
		    nameValuePairs.add(new BasicNameValuePair("ca_email",""));
		    nameValuePairs.add(new BasicNameValuePair("ca_os","ANDROID"));
		    
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	         
		    HttpResponse response = httpclient.execute(httppost);
		    // readLine drops line breaks, so a multi-line body is joined into one string before
		    // trimming.
		    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		     
		    StringBuffer buffer = new StringBuffer("");
		    String entrada = "";
		    while ((entrada = reader.readLine()) != null)
		    {
			    buffer.append(entrada);
			}
		    reader.close();
		    // A new client is built on every call, so its connections are released here each time.
		    httpclient.getConnectionManager().shutdown();
			
		    entrada = buffer.toString();	
		    entrada = entrada.trim();
		    log("postData "+entrada);
			
	    	return entrada;
	    }
	    
	    /** The server check failed: says so, closes the database and leaves the splash. */
	    private void sinConexion()
	    {
	    	// Called from doInBackground, so the Toast and finish are posted to the main thread.
	    	runOnUiThread(new Runnable() {
	    		public void run() {
	    			Toast.makeText(mContext, "No fue posible consultar el servidor, intente más tarde.", Toast.LENGTH_LONG).show();
	    			datasource.close();
	    			finish();
	    		}
	    	});
	    }
	    
	    private static String getString(String tagName, JSONObject jObj) throws JSONException {
    	    return jObj.getString(tagName);
    	}
	    
	    void log(String message) {
		    Log.w(getClass().getSimpleName(), "#########" + message + "#########");
		  }
}
