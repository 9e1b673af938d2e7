package com.wellalin.wimshot;

import com.wellalin.traffic.common.Vehicle;

import java.awt.Image;
import java.io.File;

/**
 * A custom WIMShotExternalMessageReceiver that does nothing.  This is used
 * if no external uplink messages are expected.  
 */
class NoUplink implements WIMShotExternalMessageReceiver {
    /**
     * Every method is a no-op, so the vehicles and images passed in are discarded.
     */
    public void init(Configuration.UploadConfiguration config, File tempDir, ApplicationLogger logger) throws Exception {
    }
    
    public void close() throws Exception {
    }

    public void receiveVehicle(String stationId, Vehicle veh, int trapId, Image[] images) throws Exception {
    }
    
    public String toString() {
        // Differs from "ftp_uplink", so the two receivers can be told apart.
        return "no_uplink";
    }
}
