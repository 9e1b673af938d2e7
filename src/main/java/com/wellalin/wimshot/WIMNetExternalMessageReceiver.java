package com.wellalin.wimshot;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleXMLWriter;

import java.awt.Image;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WIMNetExternalMessageReceiver implements WIMShotExternalMessageReceiver
{

   protected Configuration.UploadConfiguration config; 
   protected ApplicationLogger logger;
   protected VehicleXMLWriter vehXMLWriter = new VehicleXMLWriter();
   protected ImageFilter imageFilter = new ImageFilter();
   protected ImageTools tools = new ImageTools();

   /**
    * Counts received vehicles and numbers the XML files; image ids are counted separately per
    * vehicle.
    */
   private int vehPhotoId = 0;
   private File xmlOutputDir;

   public void init(Configuration.UploadConfiguration config, File tempDir, ApplicationLogger logger) throws Exception
   {
      this.config=config;
      this.logger=logger;
      
      this.xmlOutputDir = new File(config.datasourceDir);
      // The output directory must exist at init; station subdirectories are not created here.
      if (!this.xmlOutputDir.exists()) throw new FileNotFoundException(this.xmlOutputDir.getAbsolutePath());
      this.imageFilter.init(config, logger);
   }

   public void close() throws Exception
   {
   }

 /**
  * Method called by WIMShot kernel to receive exterrnal uplink message
  * <code>stationId</code> string identifier of polling station
  * <code>veh</code> class Vehicle that was generated upon exernal event received from sensors
  * <code>Image[]</code> array of images (picture)s.
  * @throws java.lang.Exception in a case of failure to process uplink such as socket connection failure,
  * insufficient space on targer device, read-only set for an output file, String conversion
  * failure, etc.
  */
   public void receiveVehicle(String stationId, Vehicle veh, int trapId, Image[] images) throws Exception
   {
      this.vehPhotoId++;
      int actualImages = 0;
      if (images!=null)
      {
	logger.debug(this, "There are "+images.length+" images");
	// actualImages counts only non-null images, so ids have no gaps, e.g. images [a, null, b] are
	// saved as ids 0 and 1.
	for (int i=0; i<images.length; i++)
	{
	    if (images[i]!=null)
	    {
	       try
	       {
		   // A filter failure is logged and the image is still saved.
		   try
		   {
		       this.imageFilter.filter(veh.getLane(), veh, trapId, actualImages, images[i]);
		   }
		   catch (Throwable ex)
		   {
		       this.logger.debug(this, ex);
		   }
		   this.execSaveImage(stationId, veh, images[i], actualImages);
	       }
	       catch (Throwable ex)
	       {
		   this.logger.debug(this, ex);
	       }

	       // Advances even when saving failed, so the count set on the vehicle includes failed
	       // saves.
	       actualImages++;
	   }
	}
      }
      else 
        logger.debug(this, "There are 0 images"); 

      // Set before the XML is written so the file records the image count.
      veh.setImg(actualImages);
      if (this.config.datasourceDir!=null) this.execSaveXML(stationId, veh, vehPhotoId);
   }

 /**
  * Saves vehicle image into a station directory in the configured image format
  */
   protected File execSaveImage(String stationId, Vehicle veh, Image img, int imgId) throws Exception
   {
      String imgName = this.makeStandardFilename(this.config.imgformat, veh.getLane(), veh.getTime(), imgId);
      // Images go under imgdir/stationId.
      File imgFile = new File(this.config.imgdir+"/"+stationId, imgName);
      this.logger.debug(this, imgFile.getAbsolutePath()+" "+veh.getId());
      this.tools.saveImage(img, imgFile, this.config.imgformat, true);
      return imgFile;
   }

 /**
  * Saves vehicle into XML file in a dumping directory
  */
         protected File execSaveXML(String stationId, Vehicle veh,  int photoId) throws Exception
   {
      String xmlName = this.makeStandardFilename("xml", veh.getLane(), veh.getTime(), photoId);
      File stationDir = new File(this.xmlOutputDir, stationId);
      File xmlFile  = new File(stationDir, xmlName );
      this.vehXMLWriter.printVehicle(xmlFile, veh );

      return xmlFile;
   }

   /**
    * Name is lane, vehicle time, id and extension, e.g. 2_<yyyyMMdd_HHmmssSSS>_0.jpg.
    */
   protected String makeStandardFilename(String imgFormat, int lane, long vehTime, int imgId)
   {
      StringBuffer result = new StringBuffer();
      result.append(lane);
      result.append('_');
      result.append(sdfName.format(new Date(vehTime)));
      result.append('_');
      result.append(imgId);
      result.append('.');
      result.append(imgFormat);

      return result.toString();
   }

   /**
    * SimpleDateFormat keeps state between calls; here it is reached only through receiveVehicle,
    * which the controller calls from its main loop.
    */
   private SimpleDateFormat sdfName = TimeUtils.simpleDateFormat("yyyyMMdd_HHmmssSSS");

   public String toString()
   {
      return "trafficserver_uplink";
   }
}
