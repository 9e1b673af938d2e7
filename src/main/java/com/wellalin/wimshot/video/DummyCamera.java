package com.wellalin.wimshot.video;

import com.wellalin.traffic.chatlet.XMLFileNameFilter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleXMLParser;
import com.wellalin.traffic.tagext.laf.VehicleRenderer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Camera implementation, which generates an image based on vehicle information 
 * from a Wellalin XML file. It is a tool to isolate and simulate the trap producer part of WIMSHot
 * avoiding the use of a physical WIMSHot instruments.
 * 
 * Set the cameras source property equal to a local directory. On each takePhoto(), it looks for
 * XML files inside the directory. It takes the first file it finds, and creates a preview image
 * of the vehicle, 220 pixels high. If the camera configuration contains the text
 * 'deleteafterread=true', the XML file is deleted when read.  
 * 
 * This is a testing and simulation tool only. 
 */
public class DummyCamera extends Camera {
  private XMLFileNameFilter        filter   = new XMLFileNameFilter();
  private VehicleXMLParser         parser   = new VehicleXMLParser();
  private VehicleRenderer          renderer = new VehicleRenderer();
  private File                     dir;
  private boolean                  deleteAfterRead = false;
  
  @Override
  public void stop() {}

  @Override
  public String getInfo() {
    return "Image generated from Wellalin vehicle XML files";
  }

  /**
   * Takes whichever XML file listFiles returns first, which has no guaranteed order. Without
   * deleteafterread the same file may be rendered on every call. Returns null when no XML file is
   * present.
   */
  @Override
  public Image takePhoto(long _time) throws Exception {
    BufferedImage result = null;
    File[]        files  = dir.listFiles(filter);
    
    if (files.length>0) {
      File xml = files[0];

      try {
        Vehicle veh  = parser.parseVehicle(xml);
        // Adds 50 pixels to the scaled wheel base; for example, scale 10 and wheel base 20 give
        // 250 pixels.
        int imgWidth = (int)(renderer.getLengthScale() * veh.wheelBase() + 50);
        result       = new BufferedImage(imgWidth, 220, BufferedImage.TYPE_INT_RGB);
        Graphics gp = result.getGraphics();

        gp.setColor(Color.white);
        gp.fillRect(0, 0, result.getWidth(), result.getHeight());
        
        renderer.drawVehicle(veh, gp);
        
        if (deleteAfterRead) {
          xml.delete();
        }
        
      } catch (Exception ex) {
        // The file is deleted even without deleteafterread, so it is not read again.
        xml.delete(); // will handle malformed file problems on equipment
      }
    } 
    
    return result;
  }

  /**
   * The source is used as the directory path; the name argument is not read.
   */
  @Override
  public void doInit(String name) throws Exception {
    dir = new File(getSource());
    if (getConfiguration()!=null) {
      deleteAfterRead = getConfiguration().indexOf("deleteafterread=true")>-1;
    }
  }

  @Override
  public boolean canBuffer() {
    return false;
  }
}
