package com.bravetro.emu;

import com.bravetro.emu.msg.Bluetooth;
import com.bravetro.emu.msg.Configuration;
import com.bravetro.emu.msg.Connect;
import com.bravetro.emu.msg.Extra_Configuration;
import com.bravetro.emu.msg.Firmware_Version;
import com.bravetro.emu.msg.Log;
import com.bravetro.emu.msg.VehicleOther;
import com.bravetro.emu.msg.WIM_Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Contains all data points of the session, including some special points like the unique Connection and Configuration of that session
 * 
 * 
 */
public class EMUSessionData
{
    /**
     * unique session id
     */
    public final long sessionID; 
    
    /**
     * the first time the emu connected within this sessions....there is only one of these...
     */
    public Connect connect;
    /**
     * The first time the emu sends the configuration within this sessions....there is only one of these.
     */
    public Configuration configuration;
    /**
     * The first time the emu sends the Extra_Configuration....within this sessions....there is only one of these.
     */
    public Extra_Configuration extra_configuration;
    /**
     * The first time the emu sends the WIM_Configuration ....within this sessions....there is only one of these.
     */
    public WIM_Configuration wim_configuration;
    /**
     * The first time the emu sends the Firmware_Version....within this sessions....there is only one of these.
     */
    public Firmware_Version firmware_version;
    /**
     * The first time the emu sends its logs ....within this sessions....there is only one of these.
     */
    public Log log;

    /**
     * Only the package or a subclass can create sessions.
     */
    protected EMUSessionData(long sID)
    {
        sessionID = sID;
    }
    
    /**
     * Station number from the extra configuration, else the connect site number
     * @return
     */
    public String getStationNumber()
    {
        return getStationNumber( connect, extra_configuration);
    }
    
    /**
     * Extra configuration wins whenever present, even with a null connect; otherwise the site
     * number is used, so site 42 gives "42". With neither, the result is null.
     */
    public static String getStationNumber( Connect conn, Extra_Configuration extra)
    {
        if (extra != null ) return extra.getStationID( conn);
        if (conn != null) return Long.toString( conn.Site_number);
        return null;
    }
    
    /**
     * The message lists are final and start empty; add to them rather than replacing them.
     */
    public final List<VehicleOther> vehicleother = new ArrayList<VehicleOther>();
    
    public int errors;
    
    public final List<Bluetooth> blueteeth = new ArrayList<Bluetooth>();

}
