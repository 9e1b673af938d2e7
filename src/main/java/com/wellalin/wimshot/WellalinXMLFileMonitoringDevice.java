/*
 * Feeds vehicles from XML files in a source directory. Each cycle takes one file accepted by the
 * XML name filter, parses it into a vehicle, and reports it with photos timed two seconds back,
 * then deletes the file if configured. cycleWithVehicleFilter does the same, but hands the vehicle
 * to a caller's filter instead. doInit reads source, deleteafterread and timeformat from the
 * configuration and passes them to the three-argument doInit, which can also be called directly.
 */
package com.wellalin.wimshot;

import com.wellalin.traffic.chatlet.XMLFileNameFilter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleXMLParser;
import com.wellalin.traffic.filters.VehicleFilter;
import com.vaultagemedia.apputils.TProperties;
import com.vaultagemedia.apputils.TProperty;
import com.vaultagemedia.apputils.TPropertyType;

import java.io.File;
import java.util.HashMap;

/**
 * User-defined device that allows WIMS functions to get vehicle data from files
 */
public class WellalinXMLFileMonitoringDevice extends TrafficCameraMonitoringDevice
{

  private boolean deleteAfterRead=true;
  private File datasource;
  

  public DeviceManufacturingInfo getDescription()
  {
     return new DeviceManufacturingInfo("XML Files", "Wellalin", null);
  }

  public void cycle() throws Exception
  {
      File file;
      // Only one file is handled per cycle, so the base loop's sample period sets the reading
      // rate; which file comes first follows listFiles order.
      if ((file=this.nextFileLive())!=null)
      try
      {
         Vehicle vehicle = this.parser.parseVehicle(file);
         try
         {
            super.vehiclePassed(vehicle, 2000);
         }
         finally
         {
            if (this.deleteAfterRead) file.delete();
         }
      }
      catch (Exception ex)
      {
         // A file that fails to parse or to report is deleted even when deleteAfterRead is false,
         // so one bad file is not retried every cycle.
         file.delete();   
      }
  }  

  /**
   * Hooks up external filters for vehicle data access
   */  
  public void cycleWithVehicleFilter(VehicleFilter filter) throws Exception
  {
      File file;
      if ((file=this.nextFileLive())!=null)
      try
      {
         Vehicle vehicle = this.parser.parseVehicle(file);
         try
         {
            filter.consume(vehicle);
         }
         finally
         {
            if (this.deleteAfterRead) file.delete();
         }
      }
      catch (Exception ex)
      {
         // As in cycle, a failing file is always deleted, whatever the deleteAfterRead setting.
         file.delete();   
      }
  }

  public void doInit() throws Exception
  {
        this.datasource = new File(this.getConfiguration().source);
        if (!this.datasource.exists())
                ThrowException.directoryNotFound(this.datasource);
        HashMap<String, String> config = this.getConfiguration().configToMap();
        // Only the exact value "true" enables deletion; a missing key keeps the default, true.
        boolean deleteAR = true;
        if(config.containsKey("deleteafterread"))
            deleteAR = config.get("deleteafterread").equals("true");
        String timeFormat = null;
        if(config.get("timeformat") != null)
            timeFormat = (config.get("timeformat")).toString();
        doInit(getConfiguration().source, deleteAR, timeFormat);
  }

  /**
   * Lists the settings this device understands with their defaults: time format "HH:mm:ss.SSS" and
   * deletion after reading, marked as a boolean.
   */
  public TProperties getConfigurationOptions() {
      TProperties result = new TProperties();
      result.put(new TProperty("timeformat", "Time format", "HH:mm:ss.SSS"));
      TProperty deleteProperty = new TProperty("deleteafterread", "Delete after reading", "true");
      deleteProperty.setUnits(TPropertyType._boolean);
      result.put(deleteProperty);
      return result;
    }

   public void doInit(String sourceDir, boolean deleteAfterRead, String timeFormat) throws Exception
   {
        this.datasource = new File(sourceDir);
        if (!this.datasource.exists())
                ThrowException.directoryNotFound(this.datasource);
        this.deleteAfterRead = deleteAfterRead;
        // A null time format keeps the parser's default; when one is given, the date part is fixed
        // to "yyyy-MM-dd".
        if (timeFormat!=null)
        this.parser.setDateTimeFormat("yyyy-MM-dd", timeFormat.toString());
    }

   public void doClose() throws Exception
   {
   }

   private XMLFileNameFilter filter = new XMLFileNameFilter();
   private VehicleXMLParser parser = new VehicleXMLParser();

   /**
    * Returns the first matching file, or null when none are waiting.
    */
   private File nextFileLive() throws Exception
   {
        File[] files = this.datasource.listFiles(filter);
        if (files.length>0) return files[0];
        return null;
   }
}
