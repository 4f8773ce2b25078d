/*
 * Holds one event session's fields as stored in the EventSessions table. getInitHour parses
 * init_datetime with the yyyy-MM-dd'T'HH:mm:ss pattern and formats the result as day/month/year,
 * two spaces, then hour:minute.
 */
package com.zalrarex.intellitickets;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EventSession {
	
	private String TAG = "Intellitickets";
	
	String id;
	String name;
	String description;
	String location;
	String init_datetime;
	String end_datetime;
	
	String image_url;
	
	/**
	 * Each session has its own formatter; the pattern has no zone field, so the text is read in
	 * the device's default time zone.
	 */
	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	EventSession(String id, String name, String description, String location, String init_datetime, String end_datetime, String image_url){
		this.id = id;
		this.name = name;
		this.description = description;
		this.location = location;
		this.init_datetime = init_datetime;
		this.end_datetime = end_datetime;
		this.image_url = image_url;
	}
	
	public String getInitHour(){
		String date = "";
		try{
		Date initDate = simpleDateFormat.parse(this.init_datetime);
		Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(initDate);
        // Only minutes are padded to two digits, so a start time of 09:05 prints as 9:05.
        String min = ""+cal.get(Calendar.MINUTE);
        if (cal.get(Calendar.MINUTE)<10)
        	min = "0"+cal.get(Calendar.MINUTE);
        // Calendar.MONTH counts from 0, hence the +1.
        date = cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH)+1) + "/" + cal.get(Calendar.YEAR) +"  "+
        cal.get(Calendar.HOUR_OF_DAY) + ":" + min;
		}catch(Exception e){Log.d(TAG, "getInitHour "+e);}
		
		// Empty string when init_datetime is null or does not match the pattern.
		return date;
	}

}
