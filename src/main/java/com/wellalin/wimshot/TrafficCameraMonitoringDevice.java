package com.wellalin.wimshot;

import com.wellalin.traffic.common.Vehicle;
import com.vaultagemedia.apputils.TProperties;

import java.awt.Image;

/**
 * 
 * Abstract class for developing user-defined monitoring devices for
 * vehicle identification using 2 or more independent sources of data (i.e. axle sensors/
 * and/or in combination with video or photographic imaging systems, Doppler or 
 * other emerging technologies).
 */
public abstract class TrafficCameraMonitoringDevice implements Runnable
{


   /**
    * Describes a device module for display; manufacturer may be null, and toString then drops the
    * " by " part, e.g. "XML Files by Wellalin" or just "XML Files".
    */
   public static class DeviceManufacturingInfo
   {
      public String device;
      public String manufacturer;
      public String version;

      public DeviceManufacturingInfo( String desc, String man, String ver)
      {
         this.device=desc;
         this.manufacturer=man;
         this.version=ver;
      }

      public String toString()
      {
         StringBuffer result = new StringBuffer();
         result.append(this.device);
         if (this.manufacturer!=null)
         {
            result.append(" by ");
            result.append(this.manufacturer);
         }
         return result.toString();
      }

   }

   private WIMShot wimShot;
   private ApplicationLogger logger;
// configuration 
   private Configuration.MonitoringDeviceConfiguration config;
   
   private volatile boolean shouldContinue=false;
   private volatile boolean running=false;
   private long sampleFreq=0;
   private String stationId;
   
    
 /**
  * Initializes the base attributes and calls doInit() of the derived class.
  */
   public final void init(WIMShot wimshot, Configuration.MonitoringDeviceConfiguration config, String stationId, int maxLanes, ApplicationLogger debugFile) throws Exception
   {
      this.logger=debugFile;
      this.config=config;
      this.wimShot=wimshot;
      // One photo slot per lane index from 0 to maxLanes-1; vehicleArrival throws for a lane
      // outside that range, while vehicleDepart reports such a lane with no images.
      this.laneImagesCache = new Object[maxLanes];
      this.sampleFreq=config.samplefreq;
      this.stationId=stationId;
      // Runs last so the derived class can already read getConfiguration() and use the logger.
      doInit();
   }

 /**
  * Defines initialization of the derived class
  */
   protected abstract void doInit() throws Exception;

 /**
  * Defines shutdown procedures of the derived class. This will be auto-called
  * when internal main loop was terminated.
  */
   protected abstract void doClose() throws Exception;

 /**
  * Gets manufacturer information returned as {@link DeviceManufacturingInfo}
  */
   public abstract TrafficCameraMonitoringDevice.DeviceManufacturingInfo getDescription();


 /**
  * For Runnable. No need to override<br>
  * This code specifies default main loop of the traffic monitoring device.
  * The cycle() method is repeated, followed by a pause of the sample freq
  * period when it is positive, until stop() is requested; then doClose()
  * is called. A call while the loop is already running returns at once.
  */
   public void run()
   {
// developer (WIMShot users) must not invoke repeated calls
      if (this.running) return;

      // running stays true until doClose has returned, and stop() polls exactly this flag.
      this.running=true;
      this.shouldContinue=true;
      while (shouldContinue)
      {
         try
         {
            this.cycle();
            // A sampleFreq of zero or less calls cycle() back to back with no pause; an exception
            // from cycle or sleep ends only that pass, and the loop goes on.
            if (this.sampleFreq>0)Thread.sleep(this.sampleFreq);
         }
         catch (Exception ex)
         {
            this.debug(ex);
            try { if (this.sampleFreq>0) Thread.sleep(this.sampleFreq); } catch (InterruptedException ie) {}
         }
      }

      try
      {
         this.doClose();
      }
      catch (Exception ex)
      {
      }
      this.running=false;
   }

   public void test() throws Exception{}


     
 /**
  * Takes photos of the vehicle's lane at its arrival time and reports the vehicle event
  * @param vehicle
  * @param timeSinceArrivalToNow
  */
   protected final void vehiclePassed(Vehicle vehicle, long timeSinceArrivalToNow)
   {
      // The arrival moment is set back by the given delay, e.g. a delay of 1000 means photos for
      // one second ago.
      Image[] images = this.wimShot.takePhotos(vehicle.getLane(), System.currentTimeMillis()-timeSinceArrivalToNow);
      this.wimShot.vehicleEvent(this.stationId, vehicle, images);
   }    
    
   private Object[] laneImagesCache;
 /**
  * Takes photos of the lane and keeps them until the vehicle departs
  * @param lane
  */
   protected final void vehicleArrival(int lane)
   {
      // A second arrival on the same lane before the departure replaces the photos of the first.
      this.laneImagesCache[lane] = this.wimShot.takePhotos(lane);
   }    

 /**
  * Reports the vehicle event with photos taken at its arrival
  * @param vehicle
  */
   protected final void vehicleDepart(Vehicle vehicle)
   {
      Image[] images = null;
      try
      {
         // The event is still reported on failure, with an empty image array.
         images = this.pullImages(vehicle.getLane());
         
      }
      catch (Exception ex)
      {
         this.debug(ex);
         images = new Image[0];
      }
      this.wimShot.vehicleEvent(this.stationId, vehicle, images);
   }      

 /**
  * Single iteration of the traffic monitoring device main loop, issued by run().
  */
   protected void cycle() throws Exception{}

 /**
  * Retrieves configuration entry that did specify this device
  */
   protected Configuration.MonitoringDeviceConfiguration getConfiguration()
   {
      return this.config;
   }

    /**
     * No options by default; devices with configuration keys override this to list them with
     * defaults.
     */
    public TProperties getConfigurationOptions() {
      return new TProperties();
    }


    /**
     * Hands the cached photos over and clears the slot, so each arrival's photos are reported at
     * most once; a lane with no pending arrival yields null.
     */
    private Image[] pullImages(int lane) throws Exception
   {
      try
      {
         Image[] result = (Image[]) this.laneImagesCache[lane];
         this.laneImagesCache[lane] = null;
         return result;
      }
      catch (ArrayIndexOutOfBoundsException aioob)
      {
         return new Image[0];
      }
   }

 /**
  * Instructs thread to break
  * @param maxWait max time to wait until the thread's shut down flag switched off
  */
   public final void stop(long maxWait) throws Exception
   {
      // The loop ends after its current cycle and pause. Polling is once a second, so the wait can
      // overrun maxWait by up to a second before the exception; if the loop is not running, this
      // returns at once.
      this.shouldContinue=false;
      long startToWait = System.currentTimeMillis();
      while (this.running)
      {
         Thread.sleep(1000);
         if (System.currentTimeMillis()-startToWait>maxWait)
            throw new Exception("Cannot stop: "+this.config.description);
      }
   }

   protected void debug( String value)
   {
      this.logger.debug(this, value);
   }

   protected void debug(Exception ex)
   {
      this.logger.debug(this, ex);
   }

   public void debug( byte[] data, int size)
   {
      this.logger.debug(data, size);
   }

}
