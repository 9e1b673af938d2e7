/*
 * Carries one vehicle with its station, its photos as AWT images or as saved JPG files, and the
 * traps it fell into. Trap ids and violation texts sit in two parallel lists that addViolation
 * fills together, so index i of each list describes the same violation.
 */
package com.wellalin.wimshot;

import com.wellalin.traffic.common.Vehicle;

import java.awt.Image;
import java.io.File;
import java.util.ArrayList;

/**
 * Defines a set of properties that are related with a vehicle image
 */
public class VehicleImageEvent
{
    public Vehicle vehicle;
    public String stationId;
    private ArrayList<Integer> traps = new ArrayList<Integer>();
    private ArrayList<String> violations = new ArrayList<String>();
    public boolean occupied=false;

    private Image[] images;
    private File[] imgFiles;

    public Image[] getAWTImages(){return this.images;}
    public void setAWTImages(Image[] value){this.images=value;}

    public File[] getImageJPGFiles(){return this.imgFiles;}
    public void setImageJPGFiles(File[] jpgFiles){this.imgFiles=jpgFiles;}

    public boolean hasViolation(){return !this.noViolation();}
    public boolean noViolation(){return this.countViolations()== 0;}
    public int getLane(){return this.vehicle.getLane();}

    public void addViolation(int trapId, String value)
    {
        traps.add(Integer.valueOf(trapId));
        // A null text becomes "trap <id>", e.g. "trap 7", so every trap id has a readable text.
        if (value==null) value = "trap "+trapId;
        violations.add(value);
    }
    public int countViolations(){return violations.size();}
    public String getViolation(int violationIndex){return violations.get(violationIndex).toString();}
    public int getFirstTrapId(){ return this.getTrapId(0);}
    /**
     * An index past the end returns 0 instead of failing, so getFirstTrapId on an event with no
     * violations gives 0.
     */
    public int getTrapId(int violationIndex){ if (violationIndex>this.countViolations()-1) return 0; Integer result = traps.get(violationIndex); return result.intValue();}


}
