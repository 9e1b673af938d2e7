/*
 * Runs the controller: main passes a config path to run, which builds the configuration, camera
 * studio, monitoring device, trap manager and uplink, then checks the cameras. Outside test mode
 * it writes a PID file, starts any configured external handler and the device thread, and loops
 * while the PID file exists. The device thread calls takePhotos and vehicleEvent, and vehicleEvent
 * queues trapped vehicles in vehiclesWaiting. The main loop drains that queue to the uplink. When
 * the PID file is removed, the handler, device and studio are stopped in turn.
 */
package com.wellalin.wimshot;

import com.wellalin.pollingsystem.TrafficLoggerFactory;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.wimshot.api.ExternalEventHandler;
import com.wellalin.wimshot.systest.ConfigurationAnalyzer;
import com.wellalin.wimshot.systest.ISystemTest;
import com.wellalin.wimshot.video.CameraStudio;
import com.vaultagemedia.apputils.TProperties;

import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class WIMShot
{

   public static String PRODUCT_NAME = "WIMSHOT Controller";
   public static String PID_FILE = "WIMSHOT_SERVER";

   private Configuration config;

   private TrafficCameraMonitoringDevice tmd;
   private Thread deviceThread;
   private CameraStudio studio;
   private ApplicationLogger appLogFile;
   private TrapManager trapMan;
   private WaitingEvents vehiclesWaiting;
   private WIMShotExternalMessageReceiver uplink;
   private PerformanceMonitor performanceMonitor = new PerformanceMonitor();
   private ExternalEventHandler externalAPIEventHandler;
   private File pidFile;
   
/**
 * Returns properties list for the specified monitoring device module
 */
   public static TProperties getDeviceTypeConfigOptions(String deviceId) throws Exception {
       return TrafficLoggerFactory.newTrafficMonitoringDevice(deviceId).getConfigurationOptions();
   }
   
   /**
    * Writes the current thread's description into the file; the main loop in run keeps going only
    * while this file exists.
    */
   private File createPidFile(final File homeDir) throws Exception
   {
      File result =  new File(homeDir, WIMShot.PID_FILE);
      result.createNewFile();
      FileOutputStream fos = new FileOutputStream(result);
      try
      {
         PrintWriter pw = new PrintWriter(fos);
         pw.println(Thread.currentThread().toString());
         pw.flush();
         pw.close();
      }
      finally
      {
         fos.close();
      }
      return result;
   }


   /**
    * The system test class is loaded by name; in test mode only the full camera test runs and the
    * method returns without starting the device thread.
    */
   private void run(String configFilename) throws Exception
   {
      this.appLogFile = new ApplicationLogger();

      File configFile = new File(configFilename);
      this.config = this.initialize( configFile  );

      ISystemTest test = (ISystemTest) Class.forName("com.wellalin.wimshot.systest.SystemTest").getDeclaredConstructor().newInstance();
      if (this.config.testMode())
      {
            test.fullCameraTest(this.config, this.studio, 100, this.appLogFile );
            return;
      }
      else
         test.shortCameraTest(this.config, this.studio, this.appLogFile);

      try
      {
   // create 'Process ID' file; deleting it stops the server
         this.pidFile = this.createPidFile( this.config.getHomeDirectory() );
   // start protocol and external event handles
         String className = this.config.getExternalEventHandlerClassname();
         if (className!=null)
         {
            this.externalAPIEventHandler = (ExternalEventHandler) Class.forName(className).newInstance();
            this.externalAPIEventHandler.init();
            this.log("Starting external event handler: '"+externalAPIEventHandler.getDescription()+"'");
         }
         this.log("Starting traffic monitoring device: '"+this.config.getMonitoringDevice().description+"' at "+this.config.station.getClientID());
         this.deviceThread = new Thread(this.tmd, this.config.getMonitoringDevice().description);
         this.deviceThread.start();

         this.log(PRODUCT_NAME+" version 2 has started");
         VehicleImageEvent event;
         // Deleting the PID file is the only stop signal; each pass dumps status, sends every
         // queued event to the uplink, then sleeps.
         while (this.pidFile.exists())
         {
            this.appLogFile.checkAndDumpWimshotStatus(this.config.DUMP_STATUS_PERIOD, this.performanceMonitor);
            while ((event=this.vehiclesWaiting.pull())!=null)
            {
               try
               {
                  // Each failure is logged per event, so one bad upload does not stop the rest of
                  // the queue from draining.
                  this.sendExternal(event.stationId, event.vehicle, event.getFirstTrapId(), event.getAWTImages());
               }
               catch (Throwable ex)
               {
                  this.error(ex);
               }
            }
// relax a little bit
            Thread.sleep(this.config.mainThreadCycleTime());
         }
         this.appLogFile.checkAndDumpWimshotStatus(0, this.performanceMonitor);
         if (this.externalAPIEventHandler!=null)
            this.externalAPIEventHandler.stop();
         // Waits up to about 20 seconds for the device loop to end; on timeout the exception is
         // logged below, and doClose and studio.stop still run.
         this.tmd.stop(20000);
      }
      catch (Throwable ex)
      {
         error(ex);
      }

// configuration got stopped
      try
      {
          this.tmd.doClose();
      }
      catch (Throwable ex)
      {
         error(ex);
      }
      this.studio.stop();

   }

 /**
  * Method is called by device thread forming a part of
  * {@link com.wellalin.wimshot.TrafficCameraMonitoringDevice} interface
  */
   public Image[] takePhotos(int lane)
   {
      return this.takePhotos(lane, 0);
   }

   /**
    * Times the studio call and records the duration per lane; on an exception it logs and returns
    * an empty array instead of throwing, so the device thread keeps running.
    */
   public Image[] takePhotos(int lane, long atTime)
   {
      try
      {
         long startTime = System.currentTimeMillis();
         Image[] result = this.studio.takePhotosOfLane(lane, atTime);
         this.performanceMonitor.photoTaken(lane, System.currentTimeMillis()-startTime);
         this.debug("->  lane: "+lane+"  photoserial: "+this.performanceMonitor.getNumberOfPhotos(lane));
         return result;
      }
      catch (Exception ex)
      {
         this.error(ex);
      }
      return new Image[0];
   }

 /**
  * Method is called by device thread forming a part of
  * {@link com.wellalin.wimshot.TrafficCameraMonitoringDevice} interface
  */
   public void vehicleEvent(String stationId, Vehicle veh, Image[] images )
   {
        // Every vehicle is counted. Only a vehicle whose trap is not TRAP_NONE is queued for the
        // uplink, while the external handler, when present, sees every vehicle, including
        // untrapped ones with TRAP_NONE.
        this.performanceMonitor.incrementTotalVehicles(veh.getLane());
        int trapId = TrapManager.TRAP_NONE;
        if (this.trapMan!=null)
        {
            trapId = this.trapMan.trap(veh);
	    if (trapId != TrapManager.TRAP_NONE)
            {
	        this.vehiclesWaiting.store(stationId, veh, trapId, images);
            }
        }

        if (this.externalAPIEventHandler!=null)
            this.externalAPIEventHandler.vehicleEvent(stationId, veh, trapId, images);
   }

   /**
    * A null vehicle is skipped; otherwise the uplink call is timed for the performance monitor.
    */
   private void sendExternal(String stationId, Vehicle veh, int trapId, Image[] images) throws Exception
   {
      if (veh==null) return;
	long startTime = System.currentTimeMillis();
	this.uplink.receiveVehicle(stationId, veh, trapId, images);
	 this.performanceMonitor.uplinkPerformed(System.currentTimeMillis()-startTime);
   }

   /**
    * Builds in order: the configuration, the log, the config analysis, the studio, the waiting
    * queue, the device, the trap manager and the uplink. The home directory is two levels above
    * the config file, e.g. /opt/wimshot/config/wimshot.properties gives /opt/wimshot. An existing
    * studio or uplink is stopped or closed and reused rather than replaced. An uplink failure is
    * logged and rethrown, so run ends before any device thread starts.
    */
   private Configuration initialize(File configFile) throws Exception
   {
      this.log(PRODUCT_NAME+" build 61 initializing "+configFile.getAbsolutePath());
      Configuration result = new Configuration(null, configFile.getAbsoluteFile().getParentFile().getParentFile().getAbsolutePath());
      result.load(configFile, this.appLogFile);
      if (result.getLogDirectory().exists())
         this.appLogFile.open( result.getLogDirectory(), true);
      else
         this.appLogFile.warning(this, "Log file directory does not exist: "+result.getLogDirectory().getAbsolutePath());
      this.log(PRODUCT_NAME+" build 61 is starting");
      ConfigurationAnalyzer configAnalyzer = new ConfigurationAnalyzer();
      configAnalyzer.analyze(result, this.appLogFile);

      if (this.studio==null) this.studio = new CameraStudio();
      else this.studio.stop();
      this.studio.init(this.appLogFile, result);

      // Made before the device connects: a threaded device may report vehicles at once.
      this.vehiclesWaiting = new WaitingEvents(result.maxLanes());
      this.tmd = TrafficLoggerFactory.newTrafficMonitoringDevice(result.getMonitoringDevice().format);
      // Without a description the device thread is named by the device's own description.
      if (result.getMonitoringDevice().description==null) result.getMonitoringDevice().description = this.tmd.getDescription().toString();
      this.tmd.init(this, result.getMonitoringDevice(), result.station.getClientID(), result.maxLanes(), this.appLogFile);

      this.trapMan = new TrapManager();
      this.trapMan.init(result.station, result.getTrapRules());
      try
      {
         if (this.uplink==null)
            this.uplink =  this.createUplink(result.getUplink().transferType);
         else
             this.uplink.close();
         this.uplink.init(result.getUplink(), result.getTempDirectory(), this.appLogFile);
         this.log("Uplink '"+this.uplink.toString()+"' to '"+result.getUplink().address+"' is ready");
      }
      catch (Exception ex)
      {
         this.log("Uplink to "+result.getUplink().address+" failed to initialize: "+ex.getMessage());
         throw ex;
      }

      return result;
   }

   class NoExternalEventHandler implements ExternalEventHandler
   {
       public String getDescription()
       {
           return "WIMShot default event handler";
       }

       public void  init() throws Exception
       {
       }

       public void  stop()
       {
       }

       /**
        * Logs each vehicle at debug level; images must be non-null, since its length is read.
        */
       public void vehicleEvent(String stationId, Vehicle veh, int trapId, Image[] images)
       {
           WIMShot.this.debug("xx  station: "+stationId+" lane: "+veh.getLane()+"  serial: "+veh.getId()+"  trapid: "+trapId+" images: "+images.length);
       }
   }
   

   /**
    * Matches case-insensitively: "ftp" gives the FTP receiver, "trafficserver" gives the traffic
    * server receiver, and null or any other value gives NoUplink.
    */
   private WIMShotExternalMessageReceiver createUplink(String id) throws Exception
   {
      if (id==null) id = "none";
      if (id.equalsIgnoreCase("ftp"))
            return new FTPExternalMessageReceiver();
      else
      if (id.equalsIgnoreCase("trafficserver"))
            return new WIMNetExternalMessageReceiver();
      else
            return new NoUplink();
   }

   /**
    * With no argument, a fixed Windows config path is used. Any exception from run sets exit code
    * 1, and the log is closed either way before the process exits.
    */
   public static void main(String[] args) throws Exception
   {
      int errorCode=0;
      System.out.println();
       WIMShot app = new WIMShot();

       try
       {
          String configFilename = args.length==0 ? "C:\\transmetric\\wimshot\\config\\wimshot.properties" : args[0];
          app.run( configFilename );
      }
      catch (Exception ex)
      {
         errorCode = 1;
         app.error(ex);
      }

      app.log(PRODUCT_NAME+" build 61 system shutdown");
      app.appLogFile.close();

      System.exit(errorCode);
   }
   private void error(Throwable ex)
   {
       appLogFile.debug(this, ex);
   }

   private void log( String text )
   {
       appLogFile.log(this, text);
   }


   private void debug( Object msg )
   {
       appLogFile.debug(this, msg);
   }
   public String toString()
   {
      return "controller";
   }

}
