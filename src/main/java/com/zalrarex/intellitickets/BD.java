/*
 * Stores one event's sessions and its tickets in a local SQLite database, using three tables:
 * EventSessions, Tickets (one row per CODE) and ValidatedTickets (local ticket records with an
 * ERROR text). Each public method opens a writable database, runs one insert, update, delete or
 * query, then closes it, so calls do not share an open handle. Readers build EventSession and
 * Ticket objects from column positions, so the column order in onCreate must match the constructor
 * argument order. Booleans are stored as 1 or 0 integers. Most methods catch and log every
 * exception and return null, 0 or an empty list, but the clear methods let failures propagate.
 */
package com.zalrarex.intellitickets;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class BD extends SQLiteOpenHelper{

	/**
	 * Passed to SQLiteOpenHelper; raising it makes the platform call onUpgrade on databases
	 * already created with the lower version.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "Intellitickets";
	private static final String TAG = "Intellitickets";
	
	private static final String TABLE_EVENT_SESSIONS = "EventSessions";
	private static final String ID = "ID";
	private static final String NAME = "NAME";
	private static final String DESCRIPTION = "DESCRIPTION";
	private static final String LOCATION = "LOCATION";
	private static final String INIT_DATETIME = "INIT_DATETIME";
	private static final String END_DATETIME = "END_DATETIME";
	
	private static final String URL_IMAGE = "URL_IMAGE";
	
	private static final String TABLE_TICKETS = "Tickets";
	private static final String CODE = "CODE";
	private static final String CUSTOMER_NAME = "CUSTOMER_NAME";
	private static final String IS_PUNCHED  = "IS_PUNCHED";
	private static final String SEAT = "SEAT";
	private static final String TYPE = "TYPE";
	private static final String ZONE_NAME = "ZONE_NAME";
	private static final String DATETIME_VALIDATOR = "DATETIME_VALIDATOR";
	/**
	 * The column is really named UPDT; getForUpdateTicket filters on that literal name, so the two
	 * must stay the same.
	 */
	private static final String UPDATE = "UPDT";
	
	private static final String TABLE_VALIDATED_TICKETS = "ValidatedTickets";
	private static final String ERROR = "ERROR";
	
	public BD(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		 	  // This column order fixes the positional indexes that getSession reads: 0 is ID and
		 	  // 6 is URL_IMAGE.
		 	  String CREATE_TABLE_SESSIONS = "CREATE TABLE " + TABLE_EVENT_SESSIONS + " ('"+ID+"' TEXT NOT NULL PRIMARY KEY, '"+NAME+"' TEXT, '"+DESCRIPTION+"' TEXT, '"+LOCATION+"' TEXT, '"+INIT_DATETIME+"' TEXT, " +
		 	  		"'"+END_DATETIME+"' TEXT, '"+URL_IMAGE+"' TEXT)";
		      db.execSQL(CREATE_TABLE_SESSIONS);
		      
		      // CODE is the primary key, so Tickets holds at most one row per code; indexes 0 to 7
		      // are read positionally by getTickets, getTicket and getForUpdateTicket, so
		      // reordering columns changes what those readers pass to Ticket.
		      String CREATE_TABLE_TICKETS = "CREATE TABLE " + TABLE_TICKETS + " ('"+CODE+"' TEXT PRIMARY KEY, '"+CUSTOMER_NAME+"' TEXT, '"+IS_PUNCHED +"' INTEGER, '"+SEAT+"' TEXT, '"+TYPE+"' TEXT, " +
			 	  		"'"+ZONE_NAME+"' TEXT, '"+DATETIME_VALIDATOR+"' TEXT, '"+UPDATE+"' INTEGER)";
			  db.execSQL(CREATE_TABLE_TICKETS);
			  
			  // This table repeats the Tickets columns and adds ERROR at index 8, but it has no
			  // key, so the same code can be inserted more than once.
			  String CREATE_TABLE_VTICKETS = "CREATE TABLE " + TABLE_VALIDATED_TICKETS + " ('"+CODE+"' TEXT, '"+CUSTOMER_NAME+"' TEXT, '"+IS_PUNCHED +"' INTEGER, '"+SEAT+"' TEXT, " +
			 	  		"'"+TYPE+"' TEXT, '"+ZONE_NAME+"' TEXT, '"+DATETIME_VALIDATOR+"' TEXT, '"+UPDATE+"' INTEGER, '"+ERROR+"' TEXT)";
			  db.execSQL(CREATE_TABLE_VTICKETS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
		
	}
	
	/********************************************************************
	 * 				MÉTODOS PARA LAS SESIONES DEL EVENTO
	 ********************************************************************/
	
	
	/********** Añadir datos a la tabla EventSessions **********/
	public void addSession(EventSession es) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(ID, es.id);
			values.put(NAME, es.name);
			values.put(DESCRIPTION, es.description);
			values.put(LOCATION, es.location);
			values.put(INIT_DATETIME, es.init_datetime);
			values.put(END_DATETIME, es.end_datetime);
			values.put(URL_IMAGE, es.image_url);
	
			// insert reports a failure such as a duplicate ID by returning -1 rather than
			// throwing, so the catch below does not see it, and the return value is not checked.
			db.insert(TABLE_EVENT_SESSIONS, null, values);
			db.close();
		} catch (Exception e) {
			// Any other failure is only logged; the caller gets no signal that the session was not
			// stored.
			Log.d(TAG, "Error addSession: "+e);
		}
	}


	/********** Obtener la sesión **********/
	public EventSession getSession() {
		EventSession eventSession = null;
		try {
		String selectQuery = "SELECT * FROM " + TABLE_EVENT_SESSIONS;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		// Only the first row the query yields becomes a session; with no ORDER BY, which row that
		// is depends on SQLite, so the result is only well defined while the table holds one row.
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			Log.d(TAG, "HEYYY "+cursor.getString(1));
			// Indexes 0 to 6 follow the onCreate column order and match the constructor order: id,
			// name, description, location, start, end, image URL.
			eventSession = new EventSession(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6) );							
		}
		cursor.close();
		db.close();
		} catch (Exception e) {
			Log.d(TAG, "Error getSession: "+e);
		}		
		// Stays null when the table is empty or the query failed.
		return eventSession;	
	}


	/********** Borrar las sesiones **********/
	public void clearSessions() {
		// This method has no try/catch, so a failure to open or delete reaches the caller.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_EVENT_SESSIONS, null, null);
	    db.close();
	}	
	
	
	
	/********************************************************************
	 * 					MÉTODOS PARA LOS CODIGOS DE VALIDACION
	 ********************************************************************/
	
	
	/********** Añadir un ticket **********/
	public void addTicket(Ticket t) {
		try {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		Log.d(TAG, "CODE "+t.code);
		values.put(CODE, t.code);
		values.put(CUSTOMER_NAME, t.customerName);
		// The boolean is stored as INTEGER 1 or 0, and the readers pass it back to Ticket as that
		// int.
		if (t.isPunched)
			values.put(IS_PUNCHED , 1);
		else
			values.put(IS_PUNCHED , 0);
		values.put(SEAT, t.seat);
		values.put(TYPE, t.type);
		values.put(ZONE_NAME, t.zoneName);
		values.put(DATETIME_VALIDATOR, t.datetimeValidator);
		// A newly added ticket always starts with UPDT 0, whatever its update field holds; only
		// saveTicket can set it to 1 in this table.
		values.put(UPDATE, 0);
		// A ticket whose code already exists is not inserted: insert returns -1 and the stored row
		// stays as it was.
		db.insert(TABLE_TICKETS, null, values);
		db.close();
		} catch (Exception e) {
			Log.d(TAG, "Error addTicket: "+e);
		}
	}


	/********** Guardar los tickets **********/			
	public void saveTicket(Ticket t) {
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(CUSTOMER_NAME, t.customerName);
			if (t.isPunched)
				values.put(IS_PUNCHED , 1);
			else
				values.put(IS_PUNCHED , 0);
			values.put(SEAT, t.seat);
			values.put(TYPE, t.type);
			values.put(ZONE_NAME, t.zoneName);
			values.put(DATETIME_VALIDATOR, t.datetimeValidator);
			// A value of 1 marks the row so that getForUpdateTicket returns it.
			if (t.update)
				values.put(UPDATE, 1);
			else
				values.put(UPDATE, 0);
			// Overwrites every column except CODE on the row with a matching code; if no row
			// matches, nothing is written and no row is created, so the ticket must first be
			// stored with addTicket.
			db.update(TABLE_TICKETS, values, CODE + " = ?", new String[] {t.code});
			db.close();
		} catch (Exception e) {
			Log.d(TAG, "Error saveTicket: "+e);
		}
	}

	/********** Obtener los tickets **********/
	public ArrayList<Ticket>getTickets() {
		ArrayList<Ticket> listData = new ArrayList<Ticket> ();
		try {
			String selectQuery = "SELECT * FROM " + TABLE_TICKETS;
			Ticket ticket = null;
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
			  // Columns are passed by position, and IS_PUNCHED and UPDT arrive as the stored ints
			  // 0 or 1.
			  ticket = new Ticket(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7));							
			  listData.add(ticket);
		     } while (cursor.moveToNext());
		    }
		cursor.close();
		db.close();
		} catch (Exception e) {
			Log.d(TAG, "Error getTickets: "+e);
		}
		
	// Never null: the list is empty when the table is empty, and if reading fails part way it
	// holds the rows read before the failure.
	return listData;
  }	
	
	
	/********** Borrar los tickets **********/		
	public void clearTickets() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_TICKETS, null, null);
	    db.close();
	}
	
	
	
	/********** Buscar los tickets **********/
	
	public Ticket getTicket(String code) {
		Ticket ticket = null;
		try {
		// The code is bound as a parameter rather than concatenated into the SQL text.
		String selectQuery = "SELECT * FROM " + TABLE_TICKETS + " WHERE CODE=?" ;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { code });
		// At most one row can match, because CODE is the primary key.
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			ticket = new Ticket(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7));								
		}
		cursor.close();
		db.close();
		} catch (Exception e) {
			Log.d(TAG, "Error getTicket: "+e);
		}
		
		// Null when no stored ticket has this code or the query failed.
		return ticket;	
	}
	
	
	/********** Buscar los tickets por actualizar **********/
	public ArrayList<Ticket> getForUpdateTicket() {
		ArrayList<Ticket> listData = new ArrayList<Ticket> ();
		try {
		// The text '1' is compared under the INTEGER affinity of UPDT, so it matches rows that
		// saveTicket stored as 1.
		String selectQuery = "SELECT * FROM " + TABLE_TICKETS + " WHERE UPDT='1'";
		Ticket ticket = null;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
			  ticket = new Ticket(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7));							
			  listData.add(ticket);
		     } while (cursor.moveToNext());
		    }
		cursor.close();
		db.close();
		} catch (Exception e) {
			Log.d(TAG, "Error getTickets: "+e);
		}
		
	return listData;
 }
	
	
	/********** Obtener los tickets validados **********/
	public int getValidatedTickets() {
		int validated = 0;
		try {
		// Counts punched tickets by fetching the matching rows and reading the cursor count; for
		// example, with 3 punched tickets out of 10 this returns 3 and getTotalTickets returns 10.
		String selectQuery = "SELECT * FROM " + TABLE_TICKETS + " WHERE IS_PUNCHED='1'";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		validated = cursor.getCount();
		cursor.close();
		db.close();
		} catch (Exception e) {
			Log.d(TAG, "Error getTickets: "+e);
		}
		
	// 0 means either that no ticket is punched or that the query failed.
	return validated;
	  }
	
	
	/********** Obtener los tickets totales **********/
	public int getTotalTickets() {
		int total = 0;
		try {
			String selectQuery = "SELECT * FROM " + TABLE_TICKETS ;
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);
			// Counts every stored ticket, punched or not, so it is the denominator for
			// getValidatedTickets.
			total = cursor.getCount();
			cursor.close();
			db.close();
			} catch (Exception e) {
				Log.d(TAG, "Error getTickets: "+e);
			}
		
	return total;
		  }
		

	
	/******* AÑADIR Y OPERAR CON LA TABLA DE TICKETS LOCALES *******/
	
	/*******Añadir los tickets locales*******/
	public void addLocalTicket(Ticket t) {
		try {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(CODE, t.code);
		values.put(CUSTOMER_NAME, t.customerName);
		if (t.isPunched)
			values.put(IS_PUNCHED , 1);
		else
			values.put(IS_PUNCHED , 0);
		values.put(SEAT, t.seat);
		values.put(TYPE, t.type);
		values.put(ZONE_NAME, t.zoneName);
		values.put(DATETIME_VALIDATOR, t.datetimeValidator);
		if (t.update)
			values.put(UPDATE, 1);
		else
			values.put(UPDATE, 0);
		// ERROR is the only column this table has beyond the Tickets columns; getLocalTickets
		// reads it back as the ninth constructor argument.
		values.put(ERROR, t.error);
		db.insert(TABLE_VALIDATED_TICKETS, null, values);
		db.close();
		} catch (Exception e) {
			Log.d(TAG, "Error addLocalTicket: "+e);
		}
	}
	
	
	
	/******* Borrar un ticket *******/
		public void deleteLocalTicket(Ticket ticket) {
		    try {
		    SQLiteDatabase db = this.getWritableDatabase();
		    // Deletes every row with this code, since nothing in the table keeps codes unique.
		    db.delete(TABLE_VALIDATED_TICKETS, CODE + " = ?",new String[] { ticket.code });
		    db.close();
		    } catch (Exception ex) {
		    	Log.d(TAG, "Error deleteLocalTicket: "+ex);
			} 
		}
	
	
		/******* Obtener los tickets locales *******/
		public ArrayList<Ticket> getLocalTickets(){
			ArrayList<Ticket> listData = new ArrayList<Ticket> ();
			try {
		  String selectQuery = "SELECT * FROM " + TABLE_VALIDATED_TICKETS;
		  Ticket ticket = null;
		  SQLiteDatabase db = this.getWritableDatabase();
		  Cursor cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
				  // Nine positional columns are read here, the last being ERROR at index 8.
				  ticket = new Ticket(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7), cursor.getString(8));							
				  listData.add(ticket);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
			} catch (Exception e) {
				Log.d(TAG, "Error getLocalTickets: "+e);
		   } 
			
		return listData;
	   }
	
		/***** Limpiar tabla de tickets locales ******/
		public void clearLocalTickets() {
			SQLiteDatabase db = this.getWritableDatabase();
			// Like the other clear methods, failures are not caught here.
			db.delete(TABLE_VALIDATED_TICKETS, null, null);
		    db.close();
		}	
}
