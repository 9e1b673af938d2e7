package com.wellalin.wimshot.api;

import com.wellalin.traffic.common.Vehicle;

import java.awt.Image;

/**
 * This interface defines the methods to be called by WimShot when vehicle from external sources (e.g. WIMS), is processed.
 * WIMShot may or may not be configured to handle vehicles coming from its associated WIMS. 
 */
public interface ExternalEventHandler {
   /**
    * Processes a single vehicle event.
    * @param stationId identifies the WIM HW; this includes sensor hardware and logging software; usually a unique string
    * @param _vehicle vehicle object as collected in the WIM HW 
    * @param _numViolations number of trap violations for the vehicle
    * @param _img a number of images defined by the configuration of WimShot camera studio
    */
   public void vehicleEvent(String stationId, Vehicle _vehicle, int _numViolations, Image[] _img); 
   
   /**
    * Will be called prior to the first call to vehicleEvent(). 
    */
   public void init() throws Exception;
   
   /**
    * Will be called prior to WimShot application exit. 
    */
   public void stop();
   
   /**
    * Provides a description of the external event handler
    */
   public String getDescription();
}
