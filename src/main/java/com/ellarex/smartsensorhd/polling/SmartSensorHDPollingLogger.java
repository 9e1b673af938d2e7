/*
 * Polls a roadside traffic sensor one day file at a time and writes each day as raw traffic tally
 * data. doConnect must run first: it opens a TCP/IP or serial connection and caches the device's
 * general and lane information, the time zone and the counter interval length. getDataFilesWaiting
 * then lists one file object per day the registry reports missing, or a single one for today on a
 * quick poll. doRetrieveData estimates the device interval index where that day begins, refines it
 * by probing, and reads records backwards from it with getDataTallies. convertToGCF then regroups
 * the records into the target tally duration, builds tallies, shifts them by the zone offset and
 * trims them to the day.
 */
package com.ellarex.smartsensorhd.polling;

import static com.wellalin.pollingsystem.EnumLoggerUnits.METRIC;
import static com.wellalin.pollingsystem.EnumLoggerUnits.US_CUSTOMARY;
import static com.wellalin.pollingsystem.TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.DEVICE_NOT_RESPOND_RETRY;
import static com.wellalin.pollingsystem.db.LoggerRec.DaysToGet.CURRENT_YEAR;
import static com.wellalin.traffic.common.TimeUtils.hoursDifference;
import static com.wellalin.traffic.common.TimeUtils.minutesDifference;
import static com.wellalin.traffic.common.TimeUtils.newCalendar;
import static com.wellalin.traffic.common.TimeUtils.resetHour;
import static com.wellalin.traffic.common.TimeUtils.resetMidnight;
import static com.wellalin.traffic.common.TimeUtils.secondsDifference;
import static com.ellarex.smartsensorhd.polling.SmartSensorHDCommands.CLASSIFICATION_CONFIG;
import static com.ellarex.smartsensorhd.polling.SmartSensorHDCommands.DATA_CONFIG;
import static com.ellarex.smartsensorhd.polling.SmartSensorHDCommands.GEN;
import static com.ellarex.smartsensorhd.polling.SmartSensorHDCommands.GET_VARIABLE_SIZE_INTERNAL_DATA;
import static com.ellarex.smartsensorhd.polling.SmartSensorHDCommands.LEGACY_ACTIVE_LANE_INFO;
import static com.ellarex.smartsensorhd.polling.SmartSensorHDCommands.SET_GET_SYSTEM_TIME;
import static com.ellarex.smartsensorhd.polling.SmartSensorHDCommands.SPEED_BIN_CONFIG;
import static geocounts.traffic.formats.RawFmtUtils.MINUTES_IN_DAY;
import static geocounts.traffic.formats.RawFmtUtils.MSEC_IN_HOUR;
import static geocounts.traffic.formats.RawFmtUtils.newGregorianCalendar;
import static geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace.gap;
import static geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace.headway;
import static geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace.motorized;
import static geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace.occupancy;
import static geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace.speeda;
import static geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace.speedpct85;
import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.MINUTE;

import com.wellalin.pollingsystem.GCFFileRegistry;
import com.wellalin.pollingsystem.LoggerStatus;
import com.wellalin.pollingsystem.PollingFilenameConvention;
import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnection;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.pollingsystem.db.LoggerRec.DaysToGet;
import com.vaultagemedia.apputils.ProgressMeter;
import com.ellarex.smartsensorhd.polling.msg.M000;
import com.ellarex.smartsensorhd.polling.msg.M003;
import com.ellarex.smartsensorhd.polling.msg.M00E;
import com.ellarex.smartsensorhd.polling.msg.M013;
import com.ellarex.smartsensorhd.polling.msg.M017;
import com.ellarex.smartsensorhd.polling.msg.M01D;
import com.ellarex.smartsensorhd.polling.msg.M072;
import com.ellarex.smartsensorhd.polling.msg.M072.M072Data;
import com.ellarex.smartsensorhd.polling.msg.M072.MsgReqType;

import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.UnitsUsed;
import geocounts.traffic.formats.VehicleTallyRec;
import geocounts.traffic.formats.operators.RemovePartialHours;
import geocounts.traffic.formats.operators.ShiftTallyTimes;
import geocounts.traffic.formats.operators.TrimFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * After doConnect, every request goes through conn, and all day files, headers and tallies are
 * built from the cached m000, m017, tz and counterIntervalDuration, which are not refreshed until
 * the next connect.
 */
public class SmartSensorHDPollingLogger extends TrafficLogger {

    /**
     * Tolerance for two record timestamps to count as the same time: a record 99 ms off matches,
     * one 100 ms off does not.
     */
    private static final int ALLOWABLE_TIME_DIFFERENCE_MILISECONDS = 100;
    /**
     * Timeout passed with every conn.sendMessage call in this class.
     */
    protected static final int TIME_OUT = 30000;
    private static final String OTHER_SYSTEM_ID = "SmartSensorHD";
    /**
     * Controls how far back getDataFilesWaiting looks for missing days; doConnect replaces it from
     * the DaysToGet property, keeping CURRENT_YEAR when the property is absent or names no
     * constant.
     */
    private DaysToGet daysToGet =  CURRENT_YEAR;
    
    /**
     * Created in doConnect according to the address type, so disconnect, connected and all device
     * requests need doConnect to have run.
     */
    protected TrafficLoggerConnection conn = null;
    
    private final GCFilename gcFilename;
    
    /**
     * Output tally duration in minutes; doConnect sets it, and convertToGCF regroups counter
     * intervals only when it differs from the counter interval length.
     */
    private int targetTD = 60;
    private CounterIntervalDuration counterIntervalDuration;

    protected GCFFileRegistry fileRegistry;
    
    private boolean isNativelyGCF_Compatible = true;
    
    /**
     * Device address for multi-drop lines, taken from the multi-drop property; stays -1 when the
     * property is missing or not an integer.
     */
    protected int destinationID = -1;
    
    /**
     * General device record, read once in doConnect; it supplies sensor ID, serial number, units
     * flag and orientation for every file and status.
     */
    protected M000 m000;
    protected M017 m017;
    /**
     * Local zone of the station; its offset links the file day to the device's clock and shifts
     * tallies in operateTallies.
     */
    protected TimeZone tz; 

    public SmartSensorHDPollingLogger() {
        gcFilename = new GCFilename();
    }

    @Override
    public TrafficLoggerInfo getInfo() {
        TrafficLoggerInfo info = new TrafficLoggerInfo("SmartSensorHD", "Ellarex", "2.5");
        info.setSupportedOperations(false, true);
        info.supports_QuickPolling = false;
        return info;
    }

    @Override
    protected void doConnect() throws TrafficLoggerConnectionException {
        // connect to logger, save info
    	fileRegistry = new GCFFileRegistry(details, OTHER_SYSTEM_ID);
        // A non-integer value is ignored, leaving destinationID at -1 or at the value a previous
        // connect set.
        try {
            destinationID = Integer.parseInt(details.getOtherProp("multi-drop", "-1"));
        } catch( NumberFormatException e ) {
            // use the default if the property is not an integer
        }
        // Any failure here, including an unknown constant name, keeps the current daysToGet.
        try {
        	daysToGet = DaysToGet.valueOf(details.getOtherProp("DaysToGet", CURRENT_YEAR.name()));
        } catch( Exception e ) {}
        
        if( details.isIPAddress() ) {
        	conn = new SmartSensorHDTCPIPConnection();
        } else {
        	conn = new SmartSensorHDCOMConnection();
        }
        
        // The connection is opened before the queries below because each of them sends a message
        // over it.
        conn.connect(details);
        // Lane information must be read before any file is built, and the interval length before
        // any index arithmetic; any failure here becomes a retryable no-response error wrapping
        // the cause, with the connection left open.
        try {
			m000 = getGeneral();
			m017 = getActiveLaneInformation(true); 
			tz = TimeZone.getTimeZone(details.timeZone);
			int countersIntervalDurationSeconds = getIntervalSeconds();
			counterIntervalDuration = new CounterIntervalDuration(countersIntervalDurationSeconds); 
            // Example: a 300 s counter interval is under 900 s, so targetTD becomes 15 and three
            // intervals make one tally; a 3600 s interval gives targetTD 60, equal to the
            // interval, so no regrouping is needed.
            if ( counterIntervalDuration.getDurationSeconds() < 900 ) {
                targetTD = 15;
            } else {
                targetTD = counterIntervalDuration.getDurationMinutes();
            }
		} catch (Exception e) {
			throw new TrafficLoggerConnectionException(DEVICE_NOT_RESPOND_RETRY, details, e);
		}
    }

    @Override
    public void disconnect() throws Exception {
        conn.disConnect();
    }

    @Override
    public boolean connected() {
        return conn.connected();
    }

    @Override
    public PollingFilenameConvention getDefaultNamingConvention() {
        return gcFilename;
    }

    /**
     * The name comes from the data file itself; the cast means only file objects of the type built
     * by getDataFilesWaiting can be named.
     */
    private static class GCFilename extends PollingFilenameConvention {

        @Override
        public String format(TrafficLoggerPollingEntry entry, TrafficLoggerDataFile datafile, int idx) {
            HD125LoggerDataFile dataFile = (HD125LoggerDataFile) datafile;
            return dataFile.getName();
            
        }
    }

    @Override
    public TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll) throws Exception {
    	TrafficLoggerDataFile[] result; 
    	// A quick poll lists one file starting at today's local midnight.
    	if( quickPoll ) {
    		result = new TrafficLoggerDataFile[1];
    		HD125LoggerDataFile file = new HD125LoggerDataFile(details.clientStationId, m000.sensorID, m000.Serial_Number, m000.Sensor_Orientation[0], m017.getLaneIDs(), newCalendar(resetMidnight(newCalendar())));
    		result[0] = file; 
    	} else {
        	// The search start is today's midnight moved by daysToGet.numDays() days, reset to
        	// midnight again before the registry lookup.
        	GregorianCalendar gc = newCalendar();
        	resetMidnight(gc);
        	gc.add(DAY_OF_MONTH, daysToGet.numDays());
        	// One file object is built per missing day the registry returns, in the order it
        	// returns them, each starting at that day's timestamp.
        	ArrayList<Long> missingDays = fileRegistry.getMissingFilesSince(details.clientStationId, details.deviceID, resetMidnight(gc));
        	result = new TrafficLoggerDataFile[ missingDays.size() ];
    		for( int idx = 0 ; idx < missingDays.size() ; idx++ ) {
    			HD125LoggerDataFile file = new HD125LoggerDataFile(details.clientStationId, m000.sensorID, m000.Serial_Number, m000.Sensor_Orientation[0], m017.getLaneIDs(), newCalendar(missingDays.get(idx)));
    			result[idx] = file; 
    		}
    	}
        return result;
    }

    @Override
    protected void doRetrieveData( TrafficLoggerDataFile dataFile, File[] storage, String downloadFormat, boolean deleteAfterDownload, ProgressMeter meter ) throws Exception {
        HD125LoggerDataFile file = (HD125LoggerDataFile) dataFile;
    	// The device clock, not the local clock, anchors the estimate of how many intervals back
    	// the file's day starts.
    	long currentTimeOnLogger = getLoggerStatus().currentTime;
    	int hourDifferentWithoutTZ = hoursDifference(file.getFirstDate(), currentTimeOnLogger);
    	// Example: if the file's first date is 30 hours from the logger time and the zone offset
    	// is -5 h, the guess is 30 - 5 + 1 = 26 hours; with 15-minute intervals that is index 26 *
    	// 4 = 104.
    	int guessedNumHours = hourDifferentWithoutTZ + getTimeZoneOffsetHours(file.getFirstDate()) + 1; 
    	int guessedStartInterval = guessedNumHours * counterIntervalDuration.getIntervalsPerHour(); 
    	// Returns -1 when the device has no record at the probed index, which leads to the no-data
    	// branch below.
    	int realStartInteraval = getFirstIndexOfFileSecond(file, guessedStartInterval); 
        
        RawTrafficData rawData = new RawTrafficData(); 
        rawData.header.S.SL.addOtherSystemStationLabel(OTHER_SYSTEM_ID, details.deviceID);
        rawData.header.F.FD = RawFmtUtils.newGregorianCalendar().getTimeInMillis();
        rawData.header.GK.fromLine("03859a04-84e2-3944-88ed-97bc27ce899b");
        rawData.header.F.FV.producerVersion = getInfo().device+getInfo().version;
        
    	if( realStartInteraval != -1 ) {
            // Reading 26 hours of intervals backwards leaves room around the 24-hour day for the
            // estimate's hour slack; operateTallies later trims the tallies to one day from the
            // file's first date.
            int hoursPerFileToGet = 26;    // because we are looking up by higher second... 
            
    		getDataTallies(file, realStartInteraval, hoursPerFileToGet);
    		convertToGCF(file, rawData);
    	} else {
    		// With no data the file still gets a one-day time range and an error text, so an
    		// output file is written for the day either way.
    		GregorianCalendar gc = newGregorianCalendar(file.getFirstDate());
    		gc.add(Calendar.DATE, 1);
    		rawData.header.S.SR.set(file.getFirstDate(), gc.getTimeInMillis());
    		rawData.header.F.FE = "Count has no data for the time requested";
    	}
    	// Only the first storage file is written.
    	RawTrafficDataFileTXTEncoder.writeData(storage[0], rawData);
    }

    @Override
    protected void doQuickPoll( TrafficLoggerDataFile dataFile, File[] storageFile ) throws Exception {
        HD125LoggerDataFile file = (HD125LoggerDataFile) dataFile;
        // Index 180 is counted in device intervals; with 4 intervals per hour it lies 45 hours
        // back, and one hour of requests reads indices 180 down to 177.
        int realStartInteraval = 180;    // 180 / intervals per hour is the time to start.  The file will try appropriately to grab the correct data. 
        int hoursPerFileToGet = 1;  
        getDataTallies(file, realStartInteraval, hoursPerFileToGet);
        RawTrafficData rawData = new RawTrafficData(); 
        rawData.header.S.SL.addOtherSystemStationLabel(OTHER_SYSTEM_ID, details.deviceID);
        rawData.header.F.FD = RawFmtUtils.newGregorianCalendar().getTimeInMillis();
        rawData.header.GK.fromLine("03859a04-84e2-3944-88ed-97bc27ce899b");
        rawData.header.F.FV.producerVersion = getInfo().device+getInfo().version;
        // convertToGCF replaces this duration whenever the file holds data, so it only remains
        // when nothing was read.
        rawData.header.T.TD = TallyDurationEnum.m15;
        convertToGCF(file, rawData);
        
    	HD125LoggerDataFile.DownloadDataStructure structure = file.getData();
    	// Each record read is printed to standard output twice, as text and as JSON, walking times
    	// and then lanes.
    	for( Long time: structure.getTimes() ) {
    		GregorianCalendar gc = newCalendar(time);
    		int minutes = gc.get(Calendar.MINUTE);
    		long hour = resetHour(gc);
    		for( Integer lane: structure.getLanes() ) {
    			M072Data rec = structure.getRec(time, lane);
    			if( rec != null ){
    				System.out.println(rec.toString());
    				System.out.println(rec.toJson());
    			}
    		}
    	}
        return;
    }
    
	@Override
	public LoggerStatus getLoggerStatus() throws Exception {
		// Station ID, serial number and units come from the cached general record; a true units
		// flag maps to US customary, false to metric.
		LoggerStatus result = new LoggerStatus();
        result.stationId = Integer.toString(m000.sensorID);
        result.serialNumber = m000.Serial_Number;
        result.engineeringUnits = m000.Sensor_Units ? US_CUSTOMARY : METRIC;
        
        // The current time is read from the device on each call, so each status costs one round
        // trip.
        SmartSensorHDMessage message = SmartSensorHDMessage.createSendRead(SmartSensorHDCommands.SET_GET_SYSTEM_TIME, destinationID, -1);
        SmartSensorHDMessage response = (SmartSensorHDMessage) conn.sendMessage(message, TIME_OUT);
        M00E systemTime  = (M00E) SET_GET_SYSTEM_TIME.interpret(response.msg);
        result.currentTime = systemTime.dateTime.getTimeInMillis();
		
		return result;
	}
	
	private int getTimeZoneOffsetHours(long time) {
		// Integer division truncates partial-hour offsets: an offset of -5 h 30 min gives -5. The
		// offset includes daylight saving time at the given instant, as TimeZone.getOffset reports
		// it.
		return (int) (tz.getOffset(time) / RawFmtUtils.MSEC_IN_HOUR);
	}
	
	private long getTimeZoneOffset(long time) {
		return tz.getOffset(time); 
	}

	
	// none of these consider daylight savings time. 
	private int getFirstIndexOfFileMinute(HD125LoggerDataFile file, int guessedStartInterval) throws Exception{
		// Same probing as getFirstIndexOfFileSecond, but the distance to the target is measured in
		// minutes and divided by the interval length in minutes.
		int result = guessedStartInterval;
		int lastAdjustment = Integer.MAX_VALUE; 
		SmartSensorHDMessage message = SmartSensorHDMessage.createSendRead(GET_VARIABLE_SIZE_INTERNAL_DATA, file.destID(), 7);
		message.msg.body.setMessage_Sub_ID(MsgReqType.MRQ4.getID());
		while(true) {
			message.msg.setBodyValue3Bytes(0, result);
			message.msg.setBodyValue(3, file.getLanes().get(0));
			message.msg.recomputeCRC();
			SmartSensorHDMessage response = (SmartSensorHDMessage) conn.sendMessage(message, TIME_OUT);
            M072 internalData = (M072) GET_VARIABLE_SIZE_INTERNAL_DATA.interpret(response.msg);
            if( internalData.records.size() > 0 ) {
            	long recordTime = internalData.records.get(0).dateTime.getTimeInMillis();
            	int minutesBehind = minutesDifference( file.getFirstDate()-MSEC_IN_HOUR-MSEC_IN_HOUR*getTimeZoneOffsetHours(file.getFirstDate()), recordTime);
            	// With intervals shorter than a minute getDurationMinutes is 0, and this integer
            	// division throws ArithmeticException.
            	minutesBehind = minutesBehind / counterIntervalDuration.getDurationMinutes();
                if( Math.abs(lastAdjustment) == Math.abs(minutesBehind) || minutesBehind == 0 ) {
                	
                	// that or we really sent wrong result!
                    return result;
                }
                lastAdjustment = minutesBehind;
                if( recordTime == file.getFirstDate() ) {
                    return result;
                } else {
                    // note, this can cause an infinite loop!!!!!
                    result += minutesBehind; 
                }
            } else {
                return -1;
            }
		}
		
	}
	
	// none of these consider daylight savings time. 
	private int getFirstIndexOfFileSecond(HD125LoggerDataFile file, int guessedStartInterval) throws Exception{
		// Starts from the estimated index and corrects it after each probe until the device's
		// record time stops moving relative to the target.
		int result = guessedStartInterval;
		int lastAdjustment = Integer.MAX_VALUE; 
		// The request is built once with sub-ID MRQ4 and reused; each pass rewrites the index and
		// lane in its body.
		SmartSensorHDMessage message = SmartSensorHDMessage.createSendRead(GET_VARIABLE_SIZE_INTERNAL_DATA, file.destID(), 7);
		message.msg.body.setMessage_Sub_ID(MsgReqType.MRQ4.getID());
		while(true) {
			// Body bytes 0 to 2 hold the interval index and byte 3 the file's first lane; the CRC
			// must be recomputed after both writes or the frame would carry the old checksum.
			message.msg.setBodyValue3Bytes(0, result);
			message.msg.setBodyValue(3, file.getLanes().get(0));
			message.msg.recomputeCRC();
			SmartSensorHDMessage response = (SmartSensorHDMessage) conn.sendMessage(message, TIME_OUT);
            M072 internalData = (M072) GET_VARIABLE_SIZE_INTERNAL_DATA.interpret(response.msg);
            if( internalData.records.size() > 0 ) {
            	long recordTime = internalData.records.get(0).dateTime.getTimeInMillis();
            	// The target is the file's first date minus one hour minus the zone offset in
            	// whole hours; for a -5 h zone that is the first date plus 4 hours. The difference
            	// becomes whole intervals with truncation: 2000 s at 900 s intervals gives a step
            	// of 2.
            	int secondsBehind = secondsDifference( file.getFirstDate()-MSEC_IN_HOUR-MSEC_IN_HOUR*getTimeZoneOffsetHours(file.getFirstDate()), recordTime);
            	secondsBehind = secondsBehind / counterIntervalDuration.getDurationSeconds();
                // Stops on a zero step or on a step as large as the previous one, so two probes
                // jumping the same distance end the search; lastAdjustment starts at
                // Integer.MAX_VALUE so the first step never matches it.
                if( Math.abs(lastAdjustment) == Math.abs(secondsBehind) || secondsBehind == 0 ) {
                	
                	// that or we really sent wrong result!
                    return result;
                }
                lastAdjustment = secondsBehind;
                // An exact match with the first date also ends the search.
                if( recordTime == file.getFirstDate() ) {
                    return result;
                } else {
                    // note, this can cause an infinite loop!!!!!
                    result += secondsBehind; 
                }
            } else {
                // An empty reply means no record at this index, reported as -1.
                return -1;
            }
		}
		
	}
	
    /**
     * Requests intervals one at a time from startInterval downward with sub-ID MRQ6, and stores
     * records whose times follow on from the first record returned, one interval later per
     * request.
     */
    private void getDataTallies(HD125LoggerDataFile file, int startInterval, int hoursPerFileToGet) throws Exception {
    	int intervalsPerHour = counterIntervalDuration.getIntervalsPerHour();
    	// endInterval is exclusive: start 200 with 26 hours at 4 per hour gives end 96, so indices
    	// 200 down to 97 are requested, 104 in all.
    	int endInterval = startInterval - hoursPerFileToGet * intervalsPerHour; 
    	SmartSensorHDMessage message = SmartSensorHDMessage.createSendRead(GET_VARIABLE_SIZE_INTERNAL_DATA, file.destID(), 7);
    	message.msg.body.setMessage_Sub_ID(MsgReqType.MRQ6.getID());
    	// expectedTime stays null until the first non-empty reply, whose time is always accepted
    	// as the starting point.
    	GregorianCalendar expectedTime = null;
    	int wrongIntervalsGottenBack = 0; 
    	for( int intervalRequested = startInterval ; intervalRequested > endInterval ; intervalRequested-- ) {
    		message.msg.setBodyValue3Bytes(0, intervalRequested);
    		message.msg.recomputeCRC();
    		SmartSensorHDMessage response = (SmartSensorHDMessage) conn.sendMessage(message, TIME_OUT);
    		M072 internalData = (M072) GET_VARIABLE_SIZE_INTERNAL_DATA.interpret(response.msg);
    		if( internalData.records.size() > 0 ) {
    			long recordTime = internalData.records.get(0).dateTime.getTimeInMillis();
    			if( expectedTime == null ) {
    				expectedTime = newGregorianCalendar(recordTime);
    			}
    			long expectedTimeMilis = expectedTime.getTimeInMillis();
    			// A record within the tolerance of the expected time resets the mismatch count,
    			// and every record in the reply is stored. A reply earlier than expected while no
    			// mismatch is pending is neither stored nor counted.
    			if( ellarexSameTime(recordTime, expectedTimeMilis) ) {
    				// clear wrongIntervalsGottenBack
    				wrongIntervalsGottenBack = 0;
    				for( M072Data d: internalData.records ) {
    				    file.getData().add(d);
    				}
    			} else if( recordTime > expectedTimeMilis || wrongIntervalsGottenBack > 0 ) {
    				// if first time through a loop
    				if( wrongIntervalsGottenBack == 0 ) {
    					// go back
    					endInterval++;
    					// On a first mismatch where the record is later than expected, both the
    					// index and the end move up by one, so the same index is asked again and
    					// the number of remaining requests stays the same.
    					intervalRequested++;
    					wrongIntervalsGottenBack++; 
    				} else if ( wrongIntervalsGottenBack > counterIntervalDuration.intervalsPerDay() ) {
    					// More mismatches in a row than intervals in a day end the download with a
    					// failure.
    					throwDownloadFileFailed(file.getName(), "Gap lasted for rest of the day");
    				} else {
    				    // On the second consecutive mismatch both counters are decremented once,
    				    // undoing the shift of endInterval made on the first.
    				    if( wrongIntervalsGottenBack == 1 ) {
    			            // we only have to do this once so it's right side up
    				        endInterval--;
    				        intervalRequested--;
    				    }
    					wrongIntervalsGottenBack++; 
    					// From the third mismatch on, expectedTime moves forward one interval at a
    					// time until it meets the record's time, and each step counts toward the
    					// one-day limit, so a gap in the device's records is skipped over.
    					while( !ellarexSameTime(recordTime, expectedTime.getTimeInMillis()) && wrongIntervalsGottenBack > 2 ) {
    					    if( wrongIntervalsGottenBack > counterIntervalDuration.intervalsPerDay() ) {
    	                        throwDownloadFileFailed(file.getName(), "Gap lasted for rest of the day");
    	                    }
    					    expectedTime.add(Calendar.SECOND, counterIntervalDuration.getDurationSeconds());
    					    wrongIntervalsGottenBack++;
    					}
    				}
    			} else if (expectedTimeMilis < recordTime ) { 
    				throwDownloadFileFailed(file.getName(), "expectedTimeMilis < recordTime");
    			}
    		}
			// This runs after every request, whether or not a record came back, so an empty reply
			// still uses up one interval of expected time, once the first record has set it.
			if( expectedTime != null ) {
				expectedTime.add(Calendar.SECOND, counterIntervalDuration.getDurationSeconds());
			}
    	}
    }
    
    /**
     * Does nothing when no records were stored, leaving the header as the caller built it.
     */
    private void convertToGCF(HD125LoggerDataFile file, RawTrafficData rtd) throws Exception {
    	if( file.getData().hasData() ) {
    		// check the tally duration
    		if( targetTD != counterIntervalDuration.getDurationMinutes() ) {
    			// combine the counter intervals into tallies of the target duration
    			rtd.header.T.TD = TallyDurationEnum.fromMinutes(targetTD);
    			// Counter intervals are bucketed by target tally start, each bucket is merged into
    			// one record per lane, and the merged file is converted instead of the raw one.
    			HashMap<Long, M072Data[][]> combinedData = convertToTarget(file, rtd.header.T.TD);
    			HD125LoggerDataFile combinedFile = combine(combinedData, RawFmtUtils.newGregorianCalendar(file.getFirstDate()));
    			    			
    			convertToGCTallies(combinedFile, rtd);
    		} else {
    			// When the durations match, the records are converted as they are.
    			rtd.header.T.TD = TallyDurationEnum.fromMinutes(counterIntervalDuration.getDurationMinutes());
    			convertToGCTallies(file, rtd);
    		}
    		// The zone shift and the day trim use the original file's first date in both branches.
    		operateTallies(rtd, file.getFirstDate());
        }
    }
    
	private boolean ellarexSameTime(long time1, long time2) {
		return Math.abs(time1 - time2) < ALLOWABLE_TIME_DIFFERENCE_MILISECONDS; 
	}

	/*
	 * Reformat the data so that we can pass tallies of the correct time. 
	 */
	private HashMap<Long, M072Data[][]> convertToTarget(HD125LoggerDataFile raw, TallyDurationEnum td) {
		// Groups records into tally buckets keyed by the tally start that td.trim gives, each
		// bucket a lanes by intervals-per-tally array.
		HashMap<Long, M072Data[][]> result = new HashMap<Long, M072Data[][]>();
		int m072RecordsPerTally = getM072PerGcTally(td); 
		for( Long time: raw.getData().getTimes() ) {
			for( Integer lane: raw.getData().getLanes() ) {
				M072Data rec = raw.getData().getRec(time, lane);
				if( rec != null ) {
					// Example: 300 s intervals and 15-minute tallies give 3 slots; a record at
					// 10:25:00 goes in slot (1500 % 900) / 300 = 2 of the bucket td.trim returns
					// for it.
					long gcTallyStartTime = td.trim(time).getTimeInMillis();
                    int m072PositionInTally = getM072PositionInTally(time, td);
    				M072Data[][] targetIntervals = result.get(gcTallyStartTime);
    				if( targetIntervals == null ) {
    					// Rows are indexed by the lane value itself, so lane numbers must be below
    					// the number of lanes; a record landing on an occupied slot replaces the
    					// earlier one.
    					targetIntervals = new M072Data[raw.getLanes().size()][m072RecordsPerTally];
    					result.put(gcTallyStartTime, targetIntervals);
    				}
    				targetIntervals[lane][m072PositionInTally] = rec;
				}
			}
		}
		return result; 
	}
	
	/**
	 * Merges each bucket per lane into its slot-0 record, which is changed in place and added to a
	 * new file for the same station and first date.
	 */
	private HD125LoggerDataFile combine(HashMap<Long, M072Data[][]> data, GregorianCalendar gc) {
		HD125LoggerDataFile result = new HD125LoggerDataFile(details.clientStationId, m000.sensorID, m000.Serial_Number, m000.Sensor_Orientation[0], m017.getLaneIDs(), gc);
		for( long startTime: data.keySet() ) {
			M072Data[][] intervals = data.get(startTime); 
			for( Integer lane: m017.getLaneIDs() ) {
				// A lane whose slot 0 is empty is left out of that bucket, even if later slots
				// hold records.
				M072Data combined = intervals[lane][0];
				if( combined != null ) {
			        // Slot 0's own averages are weighted by its volume, like those added to it.
			        combined.occupancy *= combined.volume;
			        combined.speed *= combined.volume;
			        combined.speed85 *= combined.volume;
			        combined.headway *= combined.volume;
			        combined.gap *= combined.volume;
			        // Example: volumes 10 and 30 with speeds 50 and 70 give (500 + 2100) / 40 =
			        // 65.
			        for( int idx = 1 ; idx < intervals[lane].length ; idx++ ) {
			        	M072Data interval = intervals[lane][idx];
			        	if( interval != null ) {
				        	combined.volume += interval.volume;
				        	// Averages are weighted by their volume, then divided by the total volume
				        	// once at the end.
				        	combined.occupancy += interval.occupancy * interval.volume;
				        	combined.speed += interval.speed * interval.volume; 
				        	combined.speed85 += interval.speed85 * interval.volume; 
				        	combined.headway += interval.headway * interval.volume; 
				        	combined.gap += interval.gap * interval.volume; 
				        	// Bin arrays are summed index by index, so later records must not have
				        	// more bins than slot 0.
				        	for( int bin = 0 ; bin < interval.lenghtBins.length ; bin++ ) {
				        		combined.lenghtBins[bin] += interval.lenghtBins[bin];
				        	}
				        	for( int bin = 0 ; bin < interval.speedBins.length ; bin++ ) {
				        		combined.speedBins[bin] += interval.speedBins[bin];
				        	}
			        	}
			        }
			        // With a total volume of 0 every weighted sum is already 0, so skipping the
			        // division leaves the averages at 0.
			        if( combined.volume > 0 ) {
    			        combined.occupancy = combined.occupancy / combined.volume;
    		        	combined.speed = combined.speed / combined.volume;
    		        	combined.speed85 = combined.speed85 / combined.volume;
    		        	combined.headway = combined.headway / combined.volume;
    		        	combined.gap = combined.gap / combined.volume;
			        }
		        	result.getData().add(combined);
				}
				
			}
		}
		return result;
	}
	
	// TODO: refactor this with the method above it! 
	private HD125LoggerDataFile convertTo15Minute(HashMap<Long, M072Data[][]> data, GregorianCalendar gc) {
		HD125LoggerDataFile result = new HD125LoggerDataFile(details.clientStationId, m000.sensorID, m000.Serial_Number, m000.Sensor_Orientation[0], m017.getLaneIDs(), gc);
		for( long startTime: data.keySet() ) {
			// Each bucket's later slots are added into slot 0 of the bucket keyed by its
			// quarter-hour start, which must be present in data.
			long quarterHourStart = getQuarterHourStart(startTime);
			M072Data[][] intervalsQuarterHourStart = data.get(quarterHourStart); 
			for( Integer lane: m017.getLaneIDs() ) {
				 M072Data[][] intervals = data.get(startTime);
				 M072Data combinedQuarterHourStart = intervalsQuarterHourStart[lane][0];
				 for( int idx = 1 ; idx < intervals[lane].length ; idx++ ) {
				     M072Data interval = intervals[lane][idx];
				     combinedQuarterHourStart.volume += interval.volume;
				     combinedQuarterHourStart.occupancy = interval.occupancy * interval.volume;
				     combinedQuarterHourStart.speed += interval.speed * interval.volume; 
				     combinedQuarterHourStart.speed85 += interval.speed85 * interval.volume; 
				     combinedQuarterHourStart.headway += interval.headway * interval.volume; 
				     combinedQuarterHourStart.gap += interval.gap * interval.volume; 
				     for( int bin = 0 ; bin < interval.lenghtBins.length ; bin++ ) {
				    	 combinedQuarterHourStart.lenghtBins[bin] += interval.lenghtBins[bin];
				     }
				     for( int bin = 0 ; bin < interval.speedBins.length ; bin++ ) {
				    	 combinedQuarterHourStart.speedBins[bin] += interval.speedBins[bin];
				     }
				 }
				 combinedQuarterHourStart.occupancy = combinedQuarterHourStart.occupancy / combinedQuarterHourStart.volume;
				 combinedQuarterHourStart.speed = combinedQuarterHourStart.speed / combinedQuarterHourStart.volume;
				 combinedQuarterHourStart.speed85 = combinedQuarterHourStart.speed85 / combinedQuarterHourStart.volume;
				 combinedQuarterHourStart.headway = combinedQuarterHourStart.headway / combinedQuarterHourStart.volume;
				 combinedQuarterHourStart.gap = combinedQuarterHourStart.gap / combinedQuarterHourStart.volume;
				 result.getData().add(combinedQuarterHourStart);
			}
		}
		return result;
	}
	
	private long getQuarterHourStart(long time) {
		GregorianCalendar gc = newGregorianCalendar(time);
		int minute = gc.get(MINUTE);
		// The comparisons are strict: minute 50 becomes 45, minute 45 becomes 30 and minute 15
		// becomes 0; seconds and smaller fields are left as they were.
		if( minute > 45 ) {
			gc.set(MINUTE, 45);;
		} else if( minute > 30 ) {
			gc.set(MINUTE, 30);;
		} else if( minute > 15 ) {
			gc.set(MINUTE, 15);;
		} else {
			gc.set(MINUTE, 0);;
		}
		return gc.getTimeInMillis();
	}
	
	
	
	private int getM072PerGcTally(TallyDurationEnum td) {
		// Example: a 15-minute tally with 300 s intervals holds 900 / 300 = 3 records; integer
		// division drops any remainder.
		return ( 60 * td.minutes ) / counterIntervalDuration.getDurationSeconds(); 
	}
	
	private int getM072PositionInTally(long time, TallyDurationEnum td) {
		GregorianCalendar gc = newGregorianCalendar(time);
		// Example: 10:52:30 with a 15-minute tally and 300 s intervals gives (3150 % 900) / 300 =
		// 450 / 300 = 1.
		return ((gc.get(MINUTE) * 60 + gc.get(Calendar.SECOND)) % (  60 * td.minutes ) ) / counterIntervalDuration.getDurationSeconds(); 
	}
	
	/**
	 * Example: 10:25:30 with 300 s intervals gives 1530 / 300 = 5.
	 */
	private int getSourcePeriod(long time, int intervalSeconds) {
		int minute = RawFmtUtils.getMinute(time);
		int seconds = RawFmtUtils.getSecond(time);
		int totalSeconds = (minute * 60) + seconds; 
		return totalSeconds / intervalSeconds;
	}
	
	private long getTargetPeriodStartTime(long time, int targetIntervalDuration) {
		GregorianCalendar gc = newGregorianCalendar(time);
		// Example: minute 25 with a 15-minute target is period 2, so the start minute is 2 * 15 -
		// 15 = 15; seconds are not reset.
		int startMinute = (getTargetPeriod(time, targetIntervalDuration) * targetIntervalDuration) - targetIntervalDuration;
		gc.set(MINUTE, startMinute);
		return gc.getTimeInMillis();
	}
	
	private int getTargetPeriod(long time, int targetIntervalDuration) {
		int minute = RawFmtUtils.getMinute(time);		
		// Periods are 1-based: with a 15-minute target, minutes 0 to 14 give 1.
		return (minute ) / targetIntervalDuration + 1;
	}
	
	private void operateTallies(RawTrafficData rawData, long starTime) throws Exception {
		// The shift uses whole hours from getTimeZoneOffsetHours and runs before the trim, so the
		// one-day window applies to shifted times.
		ShiftTallyTimes operator = new ShiftTallyTimes(getTimeZoneOffsetHours(starTime));
		operator.operate(rawData);
		GregorianCalendar gc = newGregorianCalendar(starTime);
		gc.add(DAY_OF_MONTH, 1);
		long endTime = gc.getTimeInMillis();
		// Keeps tallies from starTime up to one calendar day later, then drops hours that are not
		// fully covered, as RemovePartialHours decides.
		TrimFile trimmer = new TrimFile(starTime,endTime);
		trimmer.operate(rawData);
		RemovePartialHours removePartialHours = new RemovePartialHours();
		removePartialHours.operate(rawData);
	}
	
    private void convertToGCTallies(HD125LoggerDataFile raw, RawTrafficData rawData) throws Exception {
    	// we must get the speed bins
    	SmartSensorHDMessage speedbin_message = SmartSensorHDMessage.createSendRead(SmartSensorHDCommands.SPEED_BIN_CONFIG, raw.destID(), 3); 
    	SmartSensorHDMessage speedbin_response = (SmartSensorHDMessage) conn.sendMessage(speedbin_message, TIME_OUT);
    	M01D speedBinConfig = (M01D) SPEED_BIN_CONFIG.interpret(speedbin_response.msg);
    	// we must get the length bins
        SmartSensorHDMessage lengthbin_message = SmartSensorHDMessage.createSendRead(SmartSensorHDCommands.CLASSIFICATION_CONFIG, raw.destID(), 3);
        SmartSensorHDMessage lengthbin_response = (SmartSensorHDMessage) conn.sendMessage(lengthbin_message, TIME_OUT);
        M013 classificationConfig = (M013) CLASSIFICATION_CONFIG.interpret(lengthbin_response.msg);
        
        // turn on the tally fields
        rawData.header.T.TF.addField(motorized);
        rawData.header.T.TF.addField(occupancy);
        rawData.header.T.TF.addField(speeda);
        rawData.header.T.TF.addField(speedpct85);
        rawData.header.T.TF.addField(gap);
        rawData.header.T.TF.addField(headway);
        
        if( m000.Sensor_Units ) {
        	UnitsUsed.SystemOfUnits.uscustomary.set(rawData.header.F.FU);
        } else {
        	UnitsUsed.SystemOfUnits.metric.set(rawData.header.F.FU);
        }
        
        rawData.header.T.TL.setFrom("Ellarex Lengths", classificationConfig.lengthbins);
        // Speed classes are only declared when there are more than two speed bins and some speed
        // data; the class width comes from the first two bin edges.
        if( speedBinConfig.speedbins.length > 2 && raw.getData().hasSpeedData() ){
            rawData.header.T.TS.setFrom("Ellarex Speed Classes", speedBinConfig.speedbins.length, speedBinConfig.speedbins[1] - speedBinConfig.speedbins[0], 32.1869);
        }

        for( Integer lane: raw.getData().getLanes() ) {
        	// Channels are numbered lane + 1, so lane 0 becomes channel 1, and every channel gets
        	// the file's direction of travel.
        	ChannelData ch = rawData.header.S.addChannel(lane+1);
        	ch.to1.setDir(ChannelDirEnum.fromCode(raw.getDirectionOfTravel()));
        }
        
        // set the time range.
        rawData.header.S.SR.set(raw.getData().firstLast[0], raw.getData().firstLast[1] + counterIntervalDuration.getDurationMinutes() * 60000 );                     

        // set the serial number.
        rawData.header.S.SN.add(raw.getSerialNumber());
        
        for(Long time: raw.getData().getTimes()) {
            // Each record is keyed by its hour start and by the sub-period its minute falls in for
            // the header's tally duration.
            GregorianCalendar gc = newCalendar(time);
            int minutes = gc.get(Calendar.MINUTE);
            long hour = resetHour(gc);
            for(Integer lane: raw.getData().getLanes() ) {
                M072Data rec = raw.getData().getRec(time, lane);
                if( rec != null ) {
                	int period = rawData.header.T.TD.getHourlySubPeriod(minutes);

                    // Tallies use lane + 1, matching the channel numbers above.
                    VehicleTallyRec tally = rawData.header.T.create(rec.lane+1, period, hour);
                    for( int idx = 0 ; idx < rec.lenghtBins.length ; idx++ ) {
                        tally.addVehLength(idx, rec.lenghtBins[idx]);
                    }
                    // The speed bin array is assigned, not copied, so the tally and the record
                    // share it.
                    if( rec.speedBins!= null ) {
                    	tally.countsSpeed = rec.speedBins;
                    }
                    motorized.set(rec.volume, rawData.header.F.FU, tally);
                    occupancy.set(rec.occupancy, rawData.header.F.FU, tally);
                    speedpct85.set(rec.speed85, rawData.header.F.FU, tally);
                    // Gap and headway are divided by 1000 before storing: 2500 becomes 2.5.
                    gap.set(rec.gap/1000d, rawData.header.F.FU, tally);
                    headway.set(rec.headway/1000d, rawData.header.F.FU, tally);
                    // Average speed is only set for intervals that have vehicles.
                    if( rec.volume > 0 ) {
                        speeda.set(rec.speed, rawData.header.F.FU, tally);
                    }
                    
                    rawData.addTally(tally);
                }
            }
        }
    }
    
    // commands
    
    protected final M000 getGeneral() throws Exception{
        // Each command helper sends one read request to destinationID and casts the interpreted
        // reply to the expected message type; a reply of another type fails at the cast.
        SmartSensorHDMessage message = SmartSensorHDMessage.createSendRead(GEN, destinationID, -1);
        SmartSensorHDMessage response = (SmartSensorHDMessage) conn.sendMessage(message, TIME_OUT);
        return (M000) GEN.interpret(response.msg);
    }
    
    private int getIntervalSeconds() throws Exception{
        // The counter interval length in seconds comes from the data configuration message.
        SmartSensorHDMessage message = SmartSensorHDMessage.createSendRead(DATA_CONFIG, destinationID, -1);
        SmartSensorHDMessage response = (SmartSensorHDMessage) conn.sendMessage(message, TIME_OUT);
        M003 dataConfig = (M003) DATA_CONFIG.interpret(response.msg);
        return dataConfig.getIntervalSeconds();
    }
    
    protected final M017 getActiveLaneInformation(boolean lane_1_to_11_OR_12_to_22) throws Exception{
        SmartSensorHDMessage message = SmartSensorHDMessage.createSendRead(LEGACY_ACTIVE_LANE_INFO, destinationID, -1);
        SmartSensorHDMessage response = (SmartSensorHDMessage) conn.sendMessage(message, TIME_OUT);
        return (M017) LEGACY_ACTIVE_LANE_INFO.interpret(response.msg);
    }
    
    /**
     * Holds the counter interval in seconds and derives the other sizes from it; 900 s gives 15
     * minutes, 4 intervals per hour and 96 per day.
     */
    private static class CounterIntervalDuration {
        private final int durationSeconds;
        
        public CounterIntervalDuration(int durationSeconds) {
            this.durationSeconds = durationSeconds;
        }
        
        public int getDurationSeconds() {
            return durationSeconds;
        }
        
        private int getDurationMinutes() {
            // Truncates: 90 s gives 1 minute.
            return durationSeconds / 60;
        }

        public int getIntervalsPerHour() {
            // Computed in floating point so sub-minute intervals work: 90 s gives 60 / 1.5 = 40.
            return (int) (60 / ( ((double) durationSeconds) / 60 ) );
        }
        
        public int intervalsPerDay() {
            // Same calculation over MINUTES_IN_DAY; 300 s gives 288 when that constant is 1440.
            return (int) (MINUTES_IN_DAY / (((double) durationSeconds) / 60));
        }
    }
    
}
