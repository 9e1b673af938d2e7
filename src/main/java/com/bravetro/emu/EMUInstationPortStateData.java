/*
 * Holds the counters for one listening port and a snapshot list of the stations connected to it.
 * The listener clears and refills the list each time its state is read, so iteration shows only
 * the latest snapshot.
 */
package com.bravetro.emu;

import java.util.ArrayList;
import java.util.Iterator;

public class EMUInstationPortStateData implements Iterable<EMUInstationPortStateData.EMUInstationStationStateData>
{
    public final int port;
    public final String name;
    public long gcProjectID;
    public long logFileSize;
    /**
     * Counts every connection accepted since creation. numberOfCurrentConnections is the size of
     * the latest snapshot instead.
     */
    private int _numberOfConnections;
    
    public int numberOfConnections() { return _numberOfConnections; }
    
    private ArrayList<EMUInstationStationStateData> connectedStations = new ArrayList<EMUInstationStationStateData>();
    
    public long lastConnection; 
    
    public int numberOfCurrentConnections() { return connectedStations.size(); }
    
    @Override
    public Iterator<EMUInstationStationStateData> iterator()
    {
        return connectedStations.iterator();
    }
    
    protected void clearStationsInCurrentConnections()
    {
        connectedStations.clear();
    }
    
    /**
     * Adds one snapshot row. The int byte count is widened into the long bytes field.
     */
    protected void addStationToCurrentConnections( String stationNumber, long startedAt, long lastMessageAt, int bytes)
    {
        EMUInstationStationStateData d = new EMUInstationStationStateData();
        d.stationNumber = stationNumber;
        d.startedAt     = startedAt;
        d.lastMessageAt = lastMessageAt;
        d.bytes         = bytes;
        
        connectedStations.add( d);
    }
    
    public boolean running = true;

    public void connected( String ip)
    {
        // Wall-clock milliseconds of the most recent accepted connection.
        lastConnection = System.currentTimeMillis();
        _numberOfConnections++;
    }

    protected EMUInstationPortStateData( int portNumber, String portName )
    {
        port = portNumber;
        name = portName;
    }

    public static class EMUInstationStationStateData 
    {
        public String stationNumber;
        public long lastMessageAt;
        public long startedAt;
        public long bytes;
        
        
    }
    
}
