/*
 * Connects a Gamma NT logger over a serial port and relays what it reports to this device through
 * a nested glue object. An axle detection becomes vehicleArrival for its lane, and a vehicle
 * record is converted to a Vehicle and becomes vehicleDepart. The logger is built in the
 * constructor, wired and connected in doInit, and disconnected in doClose.
 */
package com.wellalin.wimshot;

import com.deus.wim.wellalin.WellalinPRNData;
import com.cyraren.gammant.realtime.GammaNTCOMLogger;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.trafficsensors.AxleDetection;
import com.wellalin.trafficsensors.VehicleRecReceiver;

import geocounts.traffic.formats.VehicleRec;

/**
 * Adapts the TimeMark monitoring device to the Wellalin WIM system, so
 * it can be used with the rest of the cameras.
 */
public class TimeMarkGammaNTComMonitoringDevice extends TrafficCameraMonitoringDevice
{
    private GammaNTCOMLogger logger;

    public TimeMarkGammaNTComMonitoringDevice()
    {
        this.logger = new GammaNTCOMLogger();
    }
    
    protected void doClose() throws Exception
    {
        logger.disconnect();
    }

    public DeviceManufacturingInfo getDescription()
    {
        return new DeviceManufacturingInfo("Gamma NT", "TimeMark Inc", "NT");
    }

    protected void doInit() throws Exception
    {
        TimeMarkComFilterGlue glue= new TimeMarkComFilterGlue(this);
        
        // 4800 is passed in as the baud argument; element 0 is used as the port name and element 1
        // as the baud rate text.
        String[] commAndBaud = super.getConfiguration().configToStandardCOMAndBaud(4800);

        ConnectionDetails conn = new ConnectionDetails();
        conn.commPort = commAndBaud[0];
        conn.baudRate = Integer.parseInt(commAndBaud[1]);
        
        // The receiver is attached before connect, so the glue is in place for anything the logger
        // delivers once connected.
        logger.setReceiver(glue);
        logger.connect(conn);
    }
    
    /**
     * Passes vehicle records and axle detections from the logger on to the device.
     */
    private static class TimeMarkComFilterGlue extends VehicleFilter implements VehicleRecReceiver
    {
        /**
         * The class is static, so the device it reports to is kept in this field.
         */
        private TimeMarkGammaNTComMonitoringDevice time;

        public TimeMarkComFilterGlue(TimeMarkGammaNTComMonitoringDevice time)
        {
            this.time = time;
        }
        
        public void receive(VehicleRec rec) throws Exception
        {
            doFilter(WellalinPRNData.convertVehicle(rec, null));
        }
        
        public void receive(AxleDetection det)
        {
            time.vehicleArrival(det.laneId);
        }
        
        public boolean doFilter(com.wellalin.traffic.common.Vehicle veh) throws Exception
        {
            time.vehicleDepart(veh);
            return true;
        }
        
        /**
         * Lets the glue handle other forms of detection, especially axle detection.  
         */
        public boolean doFilterOther(Object obj) throws Exception
        {
            // Objects other than AxleDetection are ignored, yet true is still returned.
            if (obj instanceof AxleDetection)
            {
                this.receive( (AxleDetection) obj);
            }
            return true;
        }
    }
}
