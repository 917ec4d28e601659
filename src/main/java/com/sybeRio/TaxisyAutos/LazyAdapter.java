/*
 * Binds each map in the list to a list_row view, reusing the row view the ListView passes back. It
 * fills three text fields from the values under Servicios_activos' keys, and an item's id is its
 * position.
 */
package com.sybeRio.TaxisyAutos;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fills one list_row a service from the maps of Servicios_activos. thumb_url is not a URL, so no
 * image is loaded.
 */
public class LazyAdapter extends BaseAdapter {
	private Activity activity;
	/**
	 * Held, not copied, so later changes the caller makes to the list show up here.
	 */
	private ArrayList<HashMap<String, String>> data;
	
	public LazyAdapter(Activity a, ArrayList<HashMap<String, String>> d)
	{
		activity = a;
		data = d;
	}
	
	public int getCount()
	{
		return data.size();
	}
	
	public Object getItem(int position)
	{
		return data.get(position);
	}
	
	public long getItemId(int position)
	{
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View vi = convertView;
		if (vi == null)
			vi = activity.getLayoutInflater().inflate(R.layout.list_row, parent, false);
		
		// A key missing from the map gives null, and setText(null) shows an empty field.
		HashMap<String, String> servicio = data.get(position);
		((TextView) vi.findViewById(R.id.title)).setText(servicio.get(Servicios_activos.KEY_TITLE));
		((TextView) vi.findViewById(R.id.artist)).setText(servicio.get(Servicios_activos.KEY_ARTIST));
		((TextView) vi.findViewById(R.id.duration)).setText(servicio.get(Servicios_activos.KEY_DURATION));
		return vi;
	}
}
