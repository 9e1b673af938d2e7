package com.wellalin.wimshot;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.tagext.laf.VehicleRenderer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Provides options for performing modifications to photographs.
 */
public class ImageFilter
{
    private ImageTools tools = new ImageTools();
    /**
     * Both flags start off and the renderer is null, so filter does nothing until init has run.
     */
    private boolean addBanner = false;
    private boolean addSchematic = false;
    
    private VehicleRenderer renderer = null;
    
    public final void init(Configuration.UploadConfiguration config, ApplicationLogger logger) throws Exception
    {
        this.addBanner = config.addbanner;
        this.addSchematic = config.addbanner;
        
        this.renderer = new VehicleRenderer();
        // Halves whatever length scale the renderer starts with, e.g. 2.0 becomes 1.0.
        this.renderer.setLengthScale(this.renderer.getLengthScale()/2.0);
        this.renderer.setGround(3.5);
    }
    
    /**
     * Applies the configured banner and vehicle schematic to the image.
     */
    public void filter(
        int lane, 
        Vehicle veh,
        int trapId,
        int imageId, 
        Image image) 
    throws Exception
    {
        // The banner is drawn before the schematic, so the schematic paints over any banner text
        // it overlaps.
        if (this.addBanner)
        {
            this.addBanner(lane, veh, trapId, imageId, image, true);
        }
        
        // The renderer check guards calls made before init.
        if (this.addSchematic && this.renderer != null)
        {
            this.addVehicleSchematic(veh, image);
        }
    }

    /** 
     * Adds two lines of vehicle text to the image.
     * @throws Exception
     */
    private void addBanner(
        int lane, 
        Vehicle veh,
        int trapId,
        int imageId, 
        Image image, 
        boolean antiAliasing) 
    throws Exception
    {
        // Get line 1 of text: camera, trap and serial
        StringBuffer line1 = new StringBuffer();
        line1.append("Camera #");
        line1.append(imageId);
        line1.append(" Trap #");
        line1.append(trapId);
        line1.append(" Serial ");
        line1.append(veh.getId());

        // Line 1 has its baseline at y=15 and line 2 at y=30, both in 12-point text starting 10
        // pixels from the left.
        this.tools.overlayText(image, line1.toString(), 15, 12, Color.YELLOW, antiAliasing);

        // Get line 2 of text: other details
        StringBuffer line2 = new StringBuffer();
        line2.append("GVW=");
        // Mass and speed are truncated, not rounded, e.g. 41.9 prints as 41.
        line2.append((int) veh.grossMass());
        line2.append(" tn");
        line2.append(" Speed=");
        line2.append((int) veh.getSpeed());
        line2.append(" kph");
        line2.append(" Wbase=");
        line2.append(veh.wheelBase());
        line2.append(" m");
        this.tools.overlayText(image, line2.toString(), 30, 12, Color.YELLOW, antiAliasing);
    }

    /**
     * Draws a schematic of the vehicle onto the image.
     * @param veh
     * @param image
     * @throws Exception
     */
    private void addVehicleSchematic(Vehicle veh, Image image) throws Exception
    {
        // Draws directly on the passed image, so the caller's photo is changed in place.
        Graphics gp = image.getGraphics();
        gp.setColor(Color.white);
        this.renderer.drawVehicle(veh, gp);
    }
        
}
