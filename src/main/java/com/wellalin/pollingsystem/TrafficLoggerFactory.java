package com.wellalin.pollingsystem;

import com.wellalin.wimshot.ThrowException;
import com.wellalin.wimshot.TrafficCameraMonitoringDevice;

/**
 * A factory for generating TrafficLogger objects based upon the device they are
 *  communicating with. 
 */
public class TrafficLoggerFactory {
	
	/**
	 * safe accessor to a TrafficLoggerFactoryHelper.
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public static TrafficLoggerListEntry getEntry( String id ) throws Exception{
		// Linear search over every helper value. A null or unknown id matches nothing and is
		// reported as an unrecognised format.
		for( TrafficLoggerFactoryHelper e: TrafficLoggerFactoryHelper.values()){
			if( e.getId().equals(id) ){
				return new TrafficLoggerListEntry(e);
			}
		}
		ThrowException.formatNotRecognized(id);
		return null;
		
	}

	/** 
	 * Creates and returns a TrafficLogger object for the supplied format
	 * 
	 * @return TrafficLogger  - created object
	 */
	public static TrafficLogger newTrafficLogger(String format, boolean quickPollMode) throws Exception {
		TrafficLoggerListEntry e = getEntry(format);
		// A null class name means this format has no implementation of that kind.
		if (e.entry.loggerClassName == null){
			ThrowException.formatNotRecognized(format);
		}
		
		TrafficLogger result =  e.newLogger();
		// The QuickPoll check needs the logger's info, so the logger is created before the mode is
		// rejected.
		if( quickPollMode && result.getInfo().supports_QuickPolling == false){
			ThrowException.modeNotSupported("QuickPoll");
		}
		return result;
	}

	/**
	 * Creates a real time traffic logger for the supplied format
	 * @param format
	 * @return
	 * @throws Exception
	 */
	public static RealTimeTrafficLogger  newRTTrafficLogger(String format ) throws Exception {
		TrafficLoggerListEntry e = getEntry(format);
		if (e.entry.rtLoggerClassName == null){
			ThrowException.formatNotRecognized(format);
		}		
		return e.newRTLogger();
	}
	
	
	public static TrafficCameraMonitoringDevice newTrafficMonitoringDevice(String format) throws Exception {
		TrafficLoggerListEntry e = getEntry(format);
		if (e.entry.cameraClassName == null){
			ThrowException.formatNotRecognized(format);
		}
		return e.newMonitoringDevice();
	}
	
	/**
	 * gets details of this device type from the identifier string
	 * @param deviceId
	 * @return
	 */
	public static String getDeviceTypeDescription( String deviceId ) throws Exception{
		// Every failure, including an unknown id, becomes a text message instead of an exception.
		try{
			TrafficCameraMonitoringDevice.DeviceManufacturingInfo info = newTrafficMonitoringDevice(deviceId).getDescription();
			return info.toString();
		}catch(Exception ex){
			return "No information available for " + deviceId;
		}
	}
	
	public static class TrafficLoggerListEntry{
		
		private TrafficLoggerFactoryHelper entry;
		
		public TrafficLoggerListEntry( TrafficLoggerFactoryHelper e ){
			this.entry = e;
		}		
		
		public TrafficCameraMonitoringDevice newMonitoringDevice() throws Exception{
			// Class.forName with newInstance needs a public no-argument constructor. A null class
			// name makes forName throw.
			return (TrafficCameraMonitoringDevice) (Class.forName(entry.cameraClassName)).newInstance();
		}
		

		public TrafficLogger newLogger() throws Exception{
			return (TrafficLogger) (Class.forName(entry.loggerClassName)).newInstance();
			
		}

		public RealTimeTrafficLogger newRTLogger() throws Exception{
			return (RealTimeTrafficLogger) (Class.forName(entry.rtLoggerClassName)).newInstance();
			
		}		
		
		public String getDescription(){
			// Tries the camera description first, then the logger's device text, then the helper's
			// enum name.
			try{
				TrafficCameraMonitoringDevice.DeviceManufacturingInfo info = newMonitoringDevice().getDescription();
				return info.toString();
			}catch(Exception ex){
				try {
					return newLogger().getInfo().device;
				} catch (Exception e) {
					return "No information available for "+entry.name();
				}
			}
		}
	}
}
