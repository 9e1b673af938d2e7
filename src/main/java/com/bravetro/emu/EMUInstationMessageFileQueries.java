/*
 * Answers queries over the stored messages of one listening port, whose directory comes from the
 * supplied MessagesDirInterface. Each port directory holds one subdirectory per source IP address.
 * The session queries build a ConvertConversationToGCFormat over that IP subdirectory to list
 * session IDs, decode one session, or build RawTrafficData for one session or a range of sessions.
 * The only state is the directory provider given to the constructor.
 */
package com.bravetro.emu;

import geocounts.traffic.formats.RawTrafficData;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMUInstationMessageFileQueries
{
	
    /**
     * Anything that has direct access to the messages directory can get these data queries
     * 
     */
   
    /**
     * interface to get direct access to the message directory
     * 
     */
    public static interface MessagesDirInterface
    {
        public File getMessagesDir( int port);
    }
    
    
    private MessagesDirInterface mdi;
    
    public EMUInstationMessageFileQueries( MessagesDirInterface i) 
    {
        mdi = i;
    }
    
    public Map<String,Long>  getIPs( int port )
    {
        Map<String,Long> ips = new HashMap<String,Long>();
        File[] dirs = mdi.getMessagesDir(port).listFiles();
        // listFiles returns null when the port directory is missing or unreadable, so the result
        // is then an empty map.
        if (dirs != null ) for (File d:dirs)
        {
            if (d.isDirectory() && d.getName().indexOf('.')>-1)
                ips.put(d.getName(), d.lastModified());
        }
        return ips;
    }
    
/**
 * delete all messages for this port/station combination when we are done processing them....
 */
    public int deleteMessages( int port, String sourceIP)
    {
        File dir = new File( mdi.getMessagesDir(port), sourceIP);
        // An IP with no directory yields a count of 0.
        if (!dir.exists()) return 0;
        
        int count = 0;
        // Only direct entries are deleted and counted. A non-empty subdirectory fails to delete
        // and is not counted, and the IP directory itself is left in place.
        for (File f:dir.listFiles()) 
            if (f.delete())
                count++;
            
        
        return count;
        
    } 
    
    public List<Long> getIPSessionIDs( int port, String sourceIP, boolean sortDir )
    {
        File dir = new File( mdi.getMessagesDir(port), sourceIP);
        
        // A new converter is built on every call, so nothing read from disk is cached between
        // queries.
        ConvertConversationToGCFormat c = new ConvertConversationToGCFormat( dir);

        return c.getSessionIDs( sortDir );
    }
    
   /**
    * get non-raw data but LOTS of decoded messages....
    */
    public EMUSessionData getSessionData(  int port, String sourceIP, long sessionID) throws Exception
    {
        File dir = new File( mdi.getMessagesDir(port), sourceIP);
        
        ConvertConversationToGCFormat c = new ConvertConversationToGCFormat( dir);

        return c.getSessionData( sessionID);
    }
    
    /**
     * this is the way to create RAW traffic data, suitable for processing
     * 
     */
    public RawTrafficData getIPSessionData( int port, String ipAddress, long sessionID, boolean addVehicles, EMUInstationPortListenerHelper helper) throws Exception
    {
        File dir = new File( mdi.getMessagesDir(port), ipAddress);
        
        ConvertConversationToGCFormat c = new ConvertConversationToGCFormat( dir);
        
        return c.convertToGC( ipAddress, sessionID, addVehicles, helper);        
    }
    
    /**
     * Same as the single-session form, but covers every session from sessionID_start to
     * sessionID_end through convertMultiSessionsToGC.
     */
    public RawTrafficData getIPSessionData( int port, String ipAddress, long sessionID_start, long sessionID_end, boolean addVehicles, EMUInstationPortListenerHelper helper) throws Exception
    {
        File dir = new File( mdi.getMessagesDir(port), ipAddress);
        
        ConvertConversationToGCFormat c = new ConvertConversationToGCFormat( dir);
        
        return c.convertMultiSessionsToGC( ipAddress, sessionID_start, sessionID_end, addVehicles, helper);        
    }
    
    
    
}
