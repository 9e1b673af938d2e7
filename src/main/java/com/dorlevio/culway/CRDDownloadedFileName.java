/*
 * Builds the name for a downloaded CRD file from the moment this object was created, a station ID
 * and an optional direction. The calendar is fixed when the object is constructed, so repeated
 * toString calls give the same name. setDir replaces a null or blank direction with "Unknown",
 * while never calling setDir leaves the direction out of the name altogether.
 */
package com.dorlevio.culway;

import geocounts.traffic.formats.RawFmtUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CRDDownloadedFileName {

	public String StationID;
	private String culway_dir;
	// The time of the download, taken once so that every toString gives the same name.
	private final GregorianCalendar gc = RawFmtUtils.newGregorianCalendar();

	public void setDir(String s) {
		if (s == null || s.trim().length() == 0)
			s = "Unknown";
		this.culway_dir = s;
	}

	/**
	 * Pads values below 10 with one leading zero, so 7 becomes "07" while 12 stays "12".
	 */
	private String to2DigitString(int i){
		StringBuilder sb = new StringBuilder();
		if (i<10) sb.append( '0' );
		sb.append( i );
		return sb.toString();
	}

	 ////////////////////////////////////////////////////////////////////////////////////////////////
	 //  toString
	 //   - output file name as string
	 //------------------------------------------------------------------------------------------------
	 public String toString() {
		 // Produces "YYYY-MM-DD HHhMMmSSs Culway <StationID> [dir].CRD".
		 final StringBuilder sb = new StringBuilder();
		 sb.append( gc.get(Calendar.YEAR) );
		 sb.append( "-" );
		 sb.append( to2DigitString( gc.get(Calendar.MONTH) +1) ); //=1-12
		 sb.append( "-" );
		 sb.append( to2DigitString( gc.get(Calendar.DAY_OF_MONTH ) ) );
		 sb.append( " " );
		 sb.append( to2DigitString( gc.get( Calendar.HOUR_OF_DAY ) ) );
		 sb.append( "h" );
		 sb.append( to2DigitString( gc.get( Calendar.MINUTE ) ) );
		 sb.append( "m" );
		 sb.append( to2DigitString( gc.get( Calendar.SECOND ) ) );
		 sb.append( "s" );
		 sb.append( " Culway " );
		 // StationID is public and not checked, so a null value appears as the word null in the
		 // name.
		 sb.append( StationID );
		 if (culway_dir != null){
			 sb.append(' ').append(culway_dir);
		 }
		 sb.append( ".CRD" );
		 return sb.toString();
	 }
}
