/*
 * Stores six date-time fields by index: 0 day, 1 month, 2 year counted from 2000, 3 hour, 4 minute
 * and 5 second. It turns them into a calendar or epoch milliseconds, and formats them as
 * yyyy-MM-dd HH:mm:ss.
 */
package com.bravetro.emu.msg;

import geocounts.traffic.formats.RawFmtUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimeData  {
  
  private int[] bytes = new int[6];

  /**
   * element must be 0-5; any other value throws ArrayIndexOutOfBoundsException. The stored value
   * is not range-checked.
   */
  public void set(final int element , final int data) {
    bytes[element] = data;
  }
  
  public long getTime() {
    final GregorianCalendar cal = RawFmtUtils.newGregorianCalendar();
    toCalendar(cal);
    return cal.getTimeInMillis();
  }
  
  public void toCalendar(final GregorianCalendar result) {
    // The stored year is an offset, so 2000 is added back here and in toString.
    result.set(Calendar.YEAR, bytes[2] + 2000);
    result.set(Calendar.MONTH, bytes[1]-1); // 0-based
    result.set(Calendar.DAY_OF_MONTH, bytes[0]);
    result.set(Calendar.HOUR_OF_DAY, bytes[3]); 
    result.set(Calendar.MINUTE, bytes[4]);
    result.set(Calendar.SECOND, bytes[5]);
  }

  public String toString() {
    final StringBuilder result = new StringBuilder();
    
    result.append(Integer.toString(bytes[2] + 2000));
    result.append('-');
    
    // Each field below 10 gets a leading zero, so month 3 prints as "03".
    if ( bytes[1] < 10) result.append('0');
    result.append(bytes[1]);
    result.append('-');
    
    if ( bytes[0] < 10) result.append('0');
    result.append(bytes[0]);
    result.append(' ');

    if ( bytes[3] < 10) result.append('0');
    result.append(bytes[3]);
    result.append(':');

    if ( bytes[4] < 10) result.append('0');
    result.append(bytes[4]);
    result.append(':');

    if ( bytes[5] < 10) result.append('0');
    result.append(bytes[5]);
    
    return result.toString();
  }
}
