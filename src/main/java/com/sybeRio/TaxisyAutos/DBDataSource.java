/*
 * Keeps the app's SQLite file: onCreate builds both tables the first time getWritableDatabase
 * finds no file, and open must run before any create or get method, because they all use the
 * handle it stores. Named values are upserted by name and read back as text. registro rows are
 * appended and have no key.
 */
package com.sybeRio.TaxisyAutos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. configuracion holds named values (registrado, ca_nombre, ca_celular), one
 * row a name; registro holds the services seen, as Temporizador writes them.
 */
public class DBDataSource extends SQLiteOpenHelper{
	/**
	 * Null until open runs; every other method dereferences it.
	 */
	private SQLiteDatabase database;
	
	public DBDataSource(Context context)
	{
		// Version 1 with an empty onUpgrade: raising the number would call onUpgrade, which
		// changes no table.
		super(context, "taxisyautos.db", null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The unique constraint is what lets CONFLICT_REPLACE in createConfiguracion overwrite:
		// inserting an existing nombre deletes the old row first.
		db.execSQL("create table configuracion (nombre text unique, valor text)");
		db.execSQL("create table registro (datos text, tipo text, estado integer)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
	
	public void open()
	{
		database = getWritableDatabase();
	}
	
	/**
	 * Stores valor under nombre, replacing the value stored before.
	 */
	public void createConfiguracion(String nombre, String valor)
	{
		ContentValues values = new ContentValues();
		values.put("nombre", nombre);
		values.put("valor", valor);
		database.insertWithOnConflict("configuracion", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * The value stored under nombre, or "" when there is none.
	 */
	public String getConfiguracion(String nombre)
	{
		Cursor cursor = database.rawQuery("select valor from configuracion where nombre = ?", new String[]{nombre});
		String valor = cursor.moveToFirst() ? cursor.getString(0) : "";
		cursor.close();
		return valor;
	}
	
	public void createRegistro(String datos, String tipo, int estado)
	{
		ContentValues values = new ContentValues();
		values.put("datos", datos);
		values.put("tipo", tipo);
		values.put("estado", estado);
		// estado is stored as given, and there is no key, so calling this twice with the same
		// values adds two rows.
		database.insert("registro", null, values);
	}
}
