/*
 * Writes timestamped messages to a per-day text log, writes status records through a printer class
 * loaded by name, and can dump raw byte blobs to a .dat file. open() creates the files that
 * logStatus, the blob dump and both status dumps write to, so it must run before them. Before
 * open, log, warning and debug write only to the screen, and only if PRINT_TO_SCREEN is set. Both
 * status-dump methods share one throttle timestamp. close() shuts each writer separately.
 */
package com.wellalin.wimshot;

import com.wellalin.pollingsystem.LoggerStatus;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfig;
import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 
 * Simple debug logging and status dumping. Dumps one additional
 * logging file, which contains all log/status information. 
 * 
 */
public class ApplicationLogger {
  
  /**
   * When true, debug also echoes each line and stack trace to standard output.
   */
  boolean PRINT_TO_SCREEN = false;
  
  // whole log file
  private FileOutputStream msgFos;
  private File msgFile;
  private PrintWriter msgOut;

  private PrintWriter dumpOut;
  /**
   * Formats the time prefix of each message and the service start time in the WIMShot status.
   */
  private SimpleDateFormat entrySDF; // HH:mm:ss.SSS
  /**
   * status.txt is rewritten from scratch by checkAndDumpWimshotStatus but appended to by
   * checkAndDumpPollingSystemStatus.
   */
  private File stsFile;
/**
 * Named from the clock at open time, so each open writes a new status file.
 */
private File statusFile;

/** prints into statusFile */
private PrintWriter statusOut;
  private LoggerStatus.LoggerStatusPrinter statusPrinter;
  private final String statusPrinterClass;
 
  public ApplicationLogger() {
	  this(null);
  }
	  
  public ApplicationLogger(TrafficLoggerPollingSystemConfig tpsConfig) {
	  // Without a config the CSV printer is used; whatever class name is chosen is only loaded in
	  // open().
	  statusPrinterClass = tpsConfig != null ? tpsConfig.statusPrinter : LoggerStatus.LoggerStatusCSVPrinter.class.getName();
	  entrySDF = simpleDateFormat("HH:mm:ss.SSS");
  }
  
  public void open(File dirName, boolean useDetailedDumpFile) throws Exception {
    open(dirName, now(), useDetailedDumpFile);
  }
  
  /**
   * date only chooses the log and dump file names; the restart status file always uses the current
   * clock.
   */
  public void open(File dirName, long date, boolean useDetailedDumpFile) throws Exception {
  
    // status.txt for the periodic status dumps
    stsFile = new File(dirName, "status.txt");

    // general log file for all messages
    msgFile = newLogfileName(dirName, date, false, ".txt");
    
    // separate logfile for each restart
    statusFile = new File(dirName, Long.toString(System.currentTimeMillis()) + ".txt");

      // Appending keeps the earlier entries when the same day's log is opened again.
      if (msgFile.exists())
	      msgFos= new FileOutputStream(msgFile, true);
      else
	msgFos = new FileOutputStream(msgFile);
    
    msgOut = new PrintWriter(msgFos);
    
   
    statusOut = new PrintWriter(statusFile);
    try {
      // The class must be a LoggerStatusPrinter with a constructor taking a PrintWriter; any
      // reflection failure is rethrown unchecked.
      statusPrinter = (LoggerStatus.LoggerStatusPrinter) Class.forName(statusPrinterClass)
          .getDeclaredConstructor(PrintWriter.class).newInstance(statusOut);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    
    // also dump raw data blobs to a logfile
    if (useDetailedDumpFile) {
      // The name adds _HHmm, so dumps opened in different minutes get separate files; the stream
      // is not opened for appending.
      File dumpFile = newLogfileName(dirName, date, true, ".dat");
      dumpOut = new PrintWriter(new FileOutputStream(dumpFile));
    }
  }
  
  /** file that receives all log(), debug() and warning() messages */
  public File getLogFile() {
	  return msgFile;
  }
  
  /**
   * The time is formatted in the default time zone; the file is not created here.
   */
  public static File newLogfileName(File dirName, long time, boolean addTime, String ext) {
    SimpleDateFormat sdf = simpleDateFormat("yyyyMMdd" + (addTime ? "_HHmm" : ""));
    return new File(dirName, sdf.format(new Date(time)) + ext);
  }
  
  public static SimpleDateFormat simpleDateFormat(String format) {
    return new SimpleDateFormat(format);
  }

  private long now() {
    return System.currentTimeMillis();
  }
  
  public void logStatus(LoggerStatus status, Object caller) {
    statusPrinter.doPrint(status);
    statusOut.flush();
    
  }
	
  public void log(long time, Object caller, Object text) {
    // TODO: users should distinguish between log and warning
    debug(time, caller, text);
  }
  
  public void log(Object caller, Object text) {
    log(now(), caller, text);
  }
  
  public void warning(long time, Object caller, Object text) {
    // TODO: users should distinguish between log and warning
    debug(time, caller, text);
  }
  
  public void warning(Object caller, Object text) {
    warning(now(), caller, text);
  }
  
  public void debug(Object caller, Object text) {
    debug(now(), caller, text);
  }
    
  public void debug(long date, Object caller, Object text) {
    // A Vehicle is written by the vehicle formatter, which logs with an empty caller and the
    // current time, so the given date and caller are ignored.
    if (text instanceof Vehicle) {
      debug((Vehicle) text);
      return;
    }
    // A Throwable gives an "error" line and its stack trace, then falls through, so the text line
    // is written as well.
    if (text instanceof Throwable) {
    	Throwable ex = (Throwable)text;
      debug(date, caller, "error");
      if (msgOut != null) ex.printStackTrace(msgOut);
      if (PRINT_TO_SCREEN) ex.printStackTrace();
    }
    StringBuilder sb = new StringBuilder();
    sb.append(entrySDF.format(new Date(date)));
    sb.append(' ');
    sb.append(caller.toString());
    sb.append(' ');
    sb.append(text);
    
    // Flushing after each line keeps the log complete if the process stops.
    if (msgOut != null) { msgOut.println(sb.toString()); msgOut.flush(); }
    if (PRINT_TO_SCREEN) System.out.println(sb.toString());
  }
  
  private void debug(Vehicle veh) {
    if (veh == null) return;

    StringBuffer result = new StringBuffer();
    String d = TimeUtils.formatDateTime(new Date(veh.getTime()));
    result.append("oo");
    result.append("  lane: " + veh.getLane());
    result.append("  serial: " + veh.getId());
    result.append("  naxles: " + veh.numberOfAxles());
    result.append("  date: " + d);
    result.append("  speed: " + veh.getSpeed());
    result.append("  length: " + veh.getLength());
    result.append("  images: " + veh.getImg());
    // Mass is listed for every axle, but spacing only from axle 1, since the first axle has
    // nothing before it.
    result.append("  mass");
    for (int i = 0; i < veh.numberOfAxles(); i++)
      result.append("  " + veh.getAxle(i).getMass());
    result.append("  space");
    for (int i = 1; i < veh.numberOfAxles(); i++)
      result.append("  " + veh.getAxle(i).getSpacing());
    debug("", result.toString());
  }
  
  
  private long lastDebugBlobEvent = 0;
  
  /**
   * Writes only the first length bytes, each as a three-digit unsigned decimal and a space: byte
   * -1 gives "255 ", byte 7 gives "007 ".
   */
  public void debug(byte[] data, int length) {
    if (dumpOut == null) return;

    StringBuffer result = new StringBuffer(data.length*4);
    for (int i = 0; i < length; i++) {
      int value = ByteUtils.signedToUnsigned(data[i]);
      if (value < 10) result.append('0');
      if (value < 100) result.append('0');
      result.append(value);
      result.append(' ');
    }
    dumpOut.print(result.toString());
    
    long thisDebugBlobEvent = now();
    // The newline comes after the current blob, so a gap of more than one second ends the line
    // after the first blob that follows the gap.
    if (thisDebugBlobEvent - lastDebugBlobEvent > 1000) {
      dumpOut.println();
    }
    lastDebugBlobEvent = thisDebugBlobEvent;
    
    dumpOut.flush();
  }
  
  /**
   * Shared by both status-dump methods; it starts at 0, so the first call of either always writes.
   */
  private long lastStatusDump = 0;

  public void checkAndDumpWimshotStatus(long periodMSecs, PerformanceMonitor pm) throws Exception {
    long now = now();
    if (now - lastStatusDump < periodMSecs) return;      // check, if time difference too small
    
    SimpleDateFormat sdf1 = simpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    
    PrintWriter out = new PrintWriter(stsFile);     // always write from scratch

    try {
        out.println("# WIMShot Status");
    	out.println("server.currenttime=" + sdf1.format(now));
    	out.println("server.memory=" + pm.getMemoryUsage());
    	out.println("server.cpuspeed=" + pm.getCPUUsage());
    	// Uptime is days:hours, for example 30 hours gives "1:06".
    	out.println("server.uptime=" + (now - pm.getStartTime()) / TimeUtils.MSEC_IN_DAY + String.format(":%02d", (now - pm.getStartTime()) / TimeUtils.MSEC_IN_HOUR % 24));
    	// Writes fixed entries for lane indices 0 to 15, whatever the monitor holds.
    	for(int idx=0; idx < 16; idx++){
	    	out.println("monitoringdevice.numberofvehicles." + idx + "=" + pm.getTotalNumberOfVehicles(idx));
	    	out.println("monitoringdevice.lastvehicletime." + idx + "=" + pm.getTimeOfLastVehicle(idx));
	    }
    
    	out.println("wimshot.time_service_was_started=" + entrySDF.format(pm.getStartTime()));
    	for(int idx=0; idx < 16; idx++){
    		out.println("wimshot.number_of_images_stored_in_lane." + idx + "=" + pm.getNumberOfPhotos(idx));
    		out.println("wimshot.time_between_request_and_response_of_camera_in_lane." + idx + "=" + pm.getDelayOfPhotos(idx));
    	}
    	out.println("wimshot.logfilesize=" + msgFile.length() + "B");
    	// These three keys are always written as 0.
    	out.println("wimshot.delay_between_vehicle_and_image=0");
    	out.println("wimshot.last_connection=0");
    	out.println("wimshot.number_missed=0");
    	out.println("wimshot.uplink.number=" + pm.getNumberOfUplinks());
    	out.println("wimshot.uplink.time=" + pm.getTimeOfUplinks());
    	out.flush();
    }
    finally {
    	out.close();
    }
    
    lastStatusDump = now;
  }
  
  
  /**
   * Appends one line each period, made of the time and status.toString().
   */
  public void checkAndDumpPollingSystemStatus(long periodMSecs, Object status) throws IOException {
	    long now = now();
	    if (now - lastStatusDump < periodMSecs) return;      // check, if time difference too small
	    
	    SimpleDateFormat sdf1 = simpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	    
	    FileWriter fw = new FileWriter(stsFile, true);        // log values don't overwrite
	    PrintWriter out = new PrintWriter(fw);

	    try {
	    	out.println(sdf1.format(now) + " " + status.toString());
	    	out.flush();
	    }
	    finally {
	    	out.close();
	    }
	    
	    lastStatusDump = now;
	  }
  
  
  /**
   * Each writer closes in its own try, so one failure doesn't stop the rest; the status printer's
   * doClose runs before its writer is flushed and closed.
   */
  public void close() {
    try { if (msgOut != null) msgOut.close(); } catch (Exception e) {}
    try { if (statusOut != null) { 
    	if (statusPrinter != null) statusPrinter.doClose();
    	statusOut.flush(); statusOut.close(); } } catch (Exception e) {}
    try { if (dumpOut != null) dumpOut.close(); } catch (Exception e) {}
  }
}
