/*
 * Shows a list of services parsed from the JSON string in the "response" extra. When a row is
 * tapped, it records that row's plate and id in MainActivity's static fields and opens a
 * callAlertBox dialog with the plate. onCreate builds the list through cargaLista first and
 * attaches the click listener only after cargaLista returns, so a parse error leaves the rows
 * without a listener.
 */
package com.sybeRio.TaxisyAutos;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the services passed in the "response" extra. Each row is a map keyed by the KEY_*
 * constants, and serviciosList holds the rows in server order.
 */
public class Servicios_activos extends Activity{
	
	ListView list;
	LazyAdapter adapter;
 
	static final String KEY_ARTIST = "artist";
	static final String KEY_TITLE = "title";
	static final String KEY_DURATION = "duration";
	static final String KEY_ID = "id"; 
	static final String KEY_THUMB_URL = "thumb_url";
	 
	ArrayList<HashMap<String, String>> serviciosList = new ArrayList<HashMap<String, String>>();
 
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        // Hands this activity to callAlertBox before any row click can open a dialog.
        callAlertBox.setActivity(this);
        
        // Publishes this instance through a static field on MainActivity.
        MainActivity.Servicios_activos = this;

        Bundle getbundle = getIntent().getExtras();
        // Without extras nothing is parsed and the ListView is left without an adapter.
        if(getbundle!=null)
		{
			String cuerpo = getbundle.getString("response");
			try {
				cargaLista(cuerpo);
				
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {					

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						// Strips the "Placa: " prefix that cargaLista added, so "Placa: P1"
						// becomes "P1"; that value goes into MainActivity.v_placa and into the
						// dialog.
						String datos = MainActivity.v_placa = serviciosList.get(position).get(KEY_TITLE).trim().replace("Placa: ", "");
						MainActivity.ids=serviciosList.get(position).get(KEY_ID);
						callAlertBox.showMyAlertBoxWebDoble(datos,17);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
	
	
	/**
	 * Expects an object whose "servicios" array holds the rows, and rebuilds serviciosList from
	 * it. Clearing first means a repeated call does not append duplicate rows. A missing key in
	 * any row throws JSONException back to onCreate.
	 */
	public void cargaLista(String cuerpo) throws JSONException
    {
				JSONObject json_data = new JSONObject(cuerpo);			
				JSONArray jArray = json_data.getJSONArray("servicios");
				
				serviciosList.clear();	
				for(int i=0;i<jArray.length();i++)
		        {
					JSONObject jsonobject = jArray.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(KEY_ID, getString("id",jsonobject));
					map.put(KEY_TITLE, "Placa: "+getString("placa1",jsonobject));
					map.put(KEY_ARTIST, "Dist. "+getString("distancia",jsonobject)+" Tiempo: "+getString("fecha_asignado",jsonobject));
					// Holds the 1-based row position, so the first service shows "1".
					map.put(KEY_DURATION, ""+(i+1));
					// Stores the key name itself rather than a value from the server.
					map.put(KEY_THUMB_URL, KEY_THUMB_URL);
					// adding HashMap to ArrayList
					serviciosList.add(map);      		
					}
		    	list=findViewById(R.id.list);
		         
		        // Getting adapter by passing the services ArrayList
		        adapter=new LazyAdapter(this, serviciosList);        
		       
		        list.setAdapter(adapter);        
		      
		       
   }
	
	  @Override
	  protected void onDestroy() 
	  {
	    super.onDestroy();
	  }
	
	/**
	 * JSONObject.getString throws when the key is absent, unlike optString.
	 */
	private static String getString(String tagName, JSONObject jObj) throws JSONException 
	{
	    return jObj.getString(tagName);
	}
	
	void log(String message) {
	    Log.w(getClass().getSimpleName(), "#########" + message + "#########");
	  }
  
}
