/*
 * Drives a Hitrac ANPR card and a camera trigger on two serial ports named by the "anpr" and
 * "camera" settings, and acts as their event callback. Arrival and departure events go to the
 * superclass as vehicleArrival and vehicleDepart, and debug events to its debug methods. doInit
 * opens the card before the trigger, and doClose closes them in the reverse order.
 */
package com.wellalin.wimshot;

import com.bravetro.hitrac.HitracANPRCard;
import com.bravetro.hitrac.HitracCameraTrigger;
import com.bravetro.hitrac.HitracCommPort;
import com.wellalin.traffic.common.Vehicle;
import com.vaultagemedia.apputils.TProperties;
import com.vaultagemedia.apputils.TProperty;
import com.vaultagemedia.apputils.TPropertyType;

import java.util.HashMap;

/**
 * This is a special monitoring device that is based off the TDC Hitrac series ANPR card.  We use the
 * ANPR card for measuring axles.
 */
public class HiTrac100MonitoringDevice extends TrafficCameraMonitoringDevice implements HitracCommPort.HitracEventCallback {
    /**
     * Stays 19200 unless the "baud" setting parses as an integer.
     */
    private int baudRate = 19200;
    private HitracANPRCard anprCard;
    private HitracCameraTrigger cameraTrigger;
    
    public DeviceManufacturingInfo getDescription() {
        return new DeviceManufacturingInfo("Hitrac 100", "TDC", null);
    }

    public void cycle() throws Exception {
        
    }

    protected void doInit() throws Exception {
        HashMap<String, String> config = super.getConfiguration().configToMap();
        String anprCom = config.get("anpr").toString();
        String cameraCom = config.get("camera").toString();
        
        // A missing "baud" key makes toString throw on null, and a value like "fast" makes
        // parseInt throw; both are caught, leaving baudRate unchanged.
        try {
            this.baudRate = Integer.parseInt(config.get("baud").toString());
        } catch (Exception e) {
            // Do nothing, the default baud rate is used
        }
        
        // Each field is assigned before its open call, so if open throws, doClose still finds that
        // object non-null and closes it.
        try {
            anprCard = new HitracANPRCard(this, anprCom);
            anprCard.open();            

            cameraTrigger = new HitracCameraTrigger(this, cameraCom);
            cameraTrigger.open();
        } catch (Exception ex) {
            this.test();
            throw ex;
        }
    }

    
    
    public TProperties getConfigurationOptions() {
        TProperties result = new TProperties();
        
        result.put(new TProperty("anpr", "ANPR Port", "COM2"));
        result.put(new TProperty("camera", "Camera Trigger", "COM3"));
        TProperty baud = new TProperty("baud", "Baud Rate", "9600");
        baud.setUnits(TPropertyType._int);
        result.put(baud);
        return result;
    }

    public int getBaudRate() {
        return this.baudRate;
    }

    public void vehicleArrived(int lane) {
        super.vehicleArrival(lane);        
    }

    public void vehicleDeparted(com.wellalin.traffic.common.Vehicle veh) {
        super.vehicleDepart(veh);
    }

    protected void doClose() throws Exception {
        super.debug("Shutdown Hitrac 100");
        if (this.cameraTrigger != null)
            cameraTrigger.close();
        if (this.anprCard != null)
            anprCard.close();
        // close blocks for a further five seconds after both ports are closed.
        Thread.sleep(5000);
    }

    public void debug(Object caller, Exception ex) {
        super.debug(ex);
    }

    public void debug(Object caller, byte[] data, int length) {
        super.debug(data, length);
    }
}
