/*
 * Rebuilds traffic data from the packet files that a download conversation saved in one directory,
 * each file named by session ID, message count and packet type. Session IDs are gathered by
 * scanning for Connect files. Each session's files are then sorted by type into SessionDataFiles,
 * and each file is decoded back into its message by a handler that has no parent listener. The
 * resulting EMUSessionData goes to SaveVehiclePacketToGCFormat, either to write daily files for
 * every session or to build RawTrafficData for one session or for a range of sessions merged
 * together.
 */
package com.bravetro.emu;

import com.bravetro.emu.msg.Configuration;
import com.bravetro.emu.msg.Connect;
import com.bravetro.emu.msg.Extra_Configuration;
import com.bravetro.emu.msg.Firmware_Version;
import com.bravetro.emu.msg.Log;
import com.bravetro.emu.msg.Vehicle;
import com.bravetro.emu.msg.WIM_Configuration;

import geocounts.traffic.formats.MonitoringEventRec;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConvertConversationToGCFormat
{
    /**
     * Directory holding the saved packet files; when it is null, getSessionIDs finds no sessions.
     */
    private final File inputMsgDir;

    public ConvertConversationToGCFormat(File dataDir)
    {
        this.inputMsgDir = dataDir;
    }
    
    /**
     * Reads the file with a single read into a 1,048,576 byte buffer and returns a copy trimmed to
     * the number of bytes that read returned, so each packet file is expected to fit in that
     * buffer.
     */
    private byte[] load(File f) throws Exception
    {
   FileInputStream fis = new FileInputStream(f);
   try {
   byte[] bytes = new byte[1048576];
   int numberRead = fis.read(bytes);
   byte[] result = new byte[numberRead];
   System.arraycopy(bytes, 0, result, 0, result.length);
   return result;
   } finally {
   fis.close();
   }
    }
    
    /**
     * Lists only the files whose names begin with the ID followed by an underscore, then groups
     * them by packet type; callers pass a session ID here.
     */
    public SessionDataFiles getSessionFiles(long conversationID)
    {
        GetSessionFiles filter = new GetSessionFiles(conversationID);
        File[] files = inputMsgDir.listFiles(filter);
        SessionDataFiles result = new SessionDataFiles();
        result.addAll(files);        
        return result;
    }

    /**
     * Read in the saved files of a session and convert each back into its message.
     * @param sessionID
     * @throws Exception 
     */
    public EMUSessionData getSessionData(long sessionID) throws Exception
    {
        SessionDataFiles files = getSessionFiles(sessionID);

        // A handler with a null parent is used here only to decode packet bytes back into their
        // messages.
        EMUInstationPortListener.TDCMessageHandler handler = new EMUInstationPortListener.TDCMessageHandler(null);
        EMUSessionData result = new EMUSessionData(sessionID);

        // A Connect file is required; every session ID comes from one, since GetSessionIDs accepts
        // only Connect file names.
        result.connect = (Connect) handler.convertTDPPacket(load(files.Connect)).msg;

        // Without a Configuration file the session holds only its Connect message, and neither the
        // optional types nor the vehicles are loaded; convertToGC rejects such a session and
        // convertMultiSessionsToGC skips it.
        if(files.Configuration == null){
          return result;
        }
        
        result.configuration =  (Configuration) handler.convertTDPPacket(load(files.Configuration)).msg;
		
        // Each optional message stays null when its file is absent, while a decode failure here
        // propagates out of this method.
        if (files.Extra_Configuration != null) 
        {
            result.extra_configuration  =  (Extra_Configuration) handler.convertTDPPacket(load(files.Extra_Configuration)).msg;
        }
        
        if (files.WIM_Configuration != null) 
        {
            result.wim_configuration  =  (WIM_Configuration) handler.convertTDPPacket(load(files.WIM_Configuration)).msg;
        }
        
        if (files.Firmware_Version != null) 
        {
            result.firmware_version =  (Firmware_Version) handler.convertTDPPacket(load(files.Firmware_Version)).msg;
        }
        
        if (files.Log != null) 
        {
            result.log =  (Log) handler.convertTDPPacket(load(files.Log)).msg;
        }

		// A vehicle file that fails to load or decode, or whose packet reports an error, adds one
		// to errors instead of ending the session, so three bad files out of ten still yield every
		// vehicle that decoded, with errors equal to 3.
		for(File vehFile : files.Vehicle)
        {
            try
            {
                Vehicle v = (Vehicle) handler.convertTDPPacket(load(vehFile)).msg;
                result.vehicleother.addAll(v.vehicles);
                if(v.error != null){
                    result.errors++;
                }
            }
            catch (Exception ex)
            {
                result.errors++;
            }
			
        }
        
        return result;
    }
    
    public void convertToGCDailyFiles(String ipAddress, File gcDir, File copyToDSDir) throws Exception
    {
         // Every station's data is routed to copyToDSDir through the helper defined below.
         EMUInstationPortListenerHelperImpl helper = new EMUInstationPortListenerHelperImpl(copyToDSDir);
         convertToGCDailyFiles(ipAddress, gcDir, helper);
    }
    
    public void convertToGCDailyFiles(String ipAddress, File gcDir, EMUInstationPortListenerHelper helper) throws Exception
    {
         boolean addDailyTraffic = true;
         SaveVehiclePacketToGCFormat toGC = new SaveVehiclePacketToGCFormat(ipAddress, gcDir, addDailyTraffic, false, false, false, helper);
         // Sessions are saved oldest first, since passing true sorts the IDs ascending.
         List<Long> sessionIDs = getSessionIDs(true);
         for(Long sessionID: sessionIDs){
            EMUSessionData sessionData = getSessionData(sessionID);
            toGC.save(sessionData);
         }
    }

    /**
     * Helper that accepts every connection and sends every station's external data to one fixed
     * folder, whatever the IP address or configuration.
     */
    private static class EMUInstationPortListenerHelperImpl implements EMUInstationPortListenerHelper 
        {
            private final File dsFolder;

            private EMUInstationPortListenerHelperImpl(File dsFolder)
            {
                this.dsFolder = dsFolder;
            }

            @Override
            public EMUInstationExternalData getExternalData(String ipAddress, Connect connect, Extra_Configuration config) 
            {
                EMUInstationExternalData result = new EMUInstationExternalData();
                result.destinationFolder = dsFolder;
                return result;
            }

            @Override
            public boolean connectionMade(String ipAddress, Connect connect, Extra_Configuration config) 
            {
                return true;
            }
        };
    
    
    
    public RawTrafficData convertToGC(String ipAddress, long sessionID, boolean addVehicles, EMUInstationPortListenerHelper helper) throws Exception
    {
        EMUSessionData sessionData = getSessionData(sessionID);
        // A session whose Configuration file was missing cannot be converted, so it is reported as
        // an exception instead of being returned empty.
        if (sessionData.configuration == null){
            throw new Exception("Configuration not found for session " + sessionID);
        }
        boolean addDailyTraffic = true;
        SaveVehiclePacketToGCFormat toGC = new SaveVehiclePacketToGCFormat(ipAddress, null, addDailyTraffic, false, false, false, helper);
        RawTrafficData result = toGC.toRawTrafficData(sessionData);
        // The number of bad vehicle files is written into the header as text; for example, 3 gives
        // "3 errors".
        if(sessionData.errors>0){
            result.header.F.FE = sessionData.errors + " errors";
        }
        
        // Vehicles are removed after conversion rather than skipped during it, so the header built
        // from the session is kept in both cases.
        if(!addVehicles){
            result.clearObservations();
        }
        
        return result;
    }
    
    public RawTrafficData convertMultiSessionsToGC(String ipAddress, 
      long sessionID_min, 
      long sessionID_max, 
      boolean addVehicles, 
      EMUInstationPortListenerHelper helper) throws Exception
    {
        // IDs are taken in ascending order, so the first accepted session supplies the merged
        // header.
        List<Long> allSessionIDs = getSessionIDs(true);
        List<Long> sessionIDs = new ArrayList<Long>();
        for(Long s: allSessionIDs){
            // The range is half open: with min 100 and max 200, session 100 is included and
            // session 200 is not.
            if(s >= sessionID_min && s < sessionID_max){
                sessionIDs.add(s);
            }
        }
        boolean addDailyTraffic = true;
        SaveVehiclePacketToGCFormat toGC = new SaveVehiclePacketToGCFormat(ipAddress, null, addDailyTraffic, false, false, false, helper);
        RawTrafficData result = null;
        for(Long sessionID : sessionIDs){
            EMUSessionData sessionData = getSessionData(sessionID);
            // Sessions without a Configuration file are skipped silently, whereas convertToGC
            // throws for them.
            if (sessionData.configuration != null)
            {
                RawTrafficData rtd = toGC.toRawTrafficData(sessionData);                
                if(result == null){
                  // Only the header of the first converted session is copied; the headers of later
                  // sessions are not merged in.
                  result = rtd.copyFromHeader();
                }
                if(addVehicles){
                   for(VehicleRec obs : rtd.observations()){
                       result.addObservation(obs);
                   }
                }
                // Monitoring events are merged whatever the value of addVehicles.
                for(MonitoringEventRec me: rtd.monitoringevents()){
                    result.addMonitoringEvent(me);
                }
            }
        }
        
        // With no session that has a configuration in the range, the result is empty.
        if(result == null){
            result = new RawTrafficData();
        }
        // Observations are appended session by session, so they are sorted once, after merging.
        result.sortObservations();
        return result;
    }

    
    /**
     * Passes the bounds 0 and Long.MAX_VALUE, both exclusive, so every positive ID below
     * Long.MAX_VALUE is listed.
     */
    public List<Long> getSessionIDs(boolean sortDirection)
    {
        return getSessionIDs(sortDirection, 0, Long.MAX_VALUE);
    }
    
    /**
     * Passing true sorts the IDs ascending and false sorts them descending; dateFrom and dateTo
     * are compared with the IDs and exclude both ends.
     */
    public List<Long> getSessionIDs(boolean sortDirection, long dateFrom, long dateTo)
    {
        GetSessionIDs filter = new GetSessionIDs(dateFrom, dateTo);
        if(this.inputMsgDir != null){
          // The returned file array is ignored; the filter collects the IDs into its own list as a
          // side effect.
          inputMsgDir.list(filter);
        }
        if (sortDirection){
           Collections.sort(filter.result);
        }
        else{
             Collections.sort(filter.result, new Comparator<Long>() 
             {
                public int compare(Long o1, Long o2) {
                    // Reverses the natural order, so IDs 5, 9 and 7 come out as 9, 7, 5.
                    return (o1 > o2 ? -1 : (o1.longValue() == o2.longValue() ? 0 : 1));
                }
             });
        }
        return filter.result;
    }
    
    /**
     * Filename filter used only to collect session IDs as it visits each name.
     */
    private static class GetSessionIDs implements FilenameFilter
    {
        private final ArrayList<Long> result = new ArrayList<Long>();
        private final long dateFrom;
        private final long dateTo;

        public GetSessionIDs(long dateFrom, long dateTo)
        {
            this.dateFrom = dateFrom;
            this.dateTo = dateTo;
        }
        
        @Override
        public boolean accept(File dir, String name) {
            // Only Connect files count, so each session is listed once however many packets it
            // saved.
            if (!name.contains(".Connect."))
            {
                return false;
            }
            // The ID is the text before the first underscore; for "1500_1.Connect.dat" it is 1500.
            // Names without an underscore, or with a prefix that does not parse as a number, are
            // skipped, and the parse failure is swallowed.
            int pos = name.indexOf('_');
            if(pos > -1){
                try
                {
                   String id = name.substring(0, pos);
                   long l = Long.parseLong(id);
                   if(l > dateFrom && l < dateTo){
                      result.add(l);
                   }
                }
                catch(Exception ex)
                {
                }
            }
            // Always rejects the name, since the result lives in the list and not in the returned
            // array.
            return false;
        }

       
        
    }
    
    private static class GetSessionFiles implements FilenameFilter
    {
        private String cID;
        
        private GetSessionFiles(long conversationID)
        {
            // The trailing underscore stops ID 15 from matching the files of session 150, whose
            // names begin "150_".
            cID = Long.toString(conversationID) + "_";
        }

        @Override
        public boolean accept(File dir, String fn)
        {
            return fn.startsWith(cID);
        }
    }
    
    /**
     * Holds one session's files grouped by packet type: a single file for each singular type,
     * where a later match replaces an earlier one, plus every vehicle file in a list.
     */
    private static class SessionDataFiles
    {
        public File Connect;
        public File Firmware_Version;
        public File Configuration;
        public File Extra_Configuration;
        public File WIM_Configuration;
        public File Log;
        public final ArrayList<File> Vehicle = new ArrayList<File>();
        
        private void addAll(File[] files)
        {
            // The vehicle files join the list in the order listFiles returns them, and that order
            // is not guaranteed to follow the message number.
            for(File f : files)
            {
                if(f.getName().contains("Connect"))
                {
                    Connect = f;
                }
                else if(f.getName().contains("Firmware_Version"))
                {
                    Firmware_Version = f;
                }
				else if(f.getName().contains("Extra_Configuration"))
                {
                    Extra_Configuration = f;
                }
				else if(f.getName().contains("WIM_Configuration"))
                {
                    WIM_Configuration = f;
                }
                else if(f.getName().contains("Configuration"))
                {
                    // This test comes after the Extra_Configuration and WIM_Configuration tests
                    // because both of those names also contain "Configuration"; tested earlier, it
                    // would claim those files.
                    Configuration = f;
                }

                else if(f.getName().contains("Log"))
                {
                    Log = f;
                }
                else if(f.getName().contains("Vehicle"))
                {
                    Vehicle.add(f);
                }
            }
        }
    }
    
}
