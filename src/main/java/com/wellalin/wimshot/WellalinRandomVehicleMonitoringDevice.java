/*
 * Generates synthetic vehicles for development: each cycle builds one random vehicle, gives it the
 * next lane in rotation and a speed near the limit, and reports it through vehiclePassed. doInit
 * reads "lanes" and "speed" from the device configuration, and other keys are ignored.
 */
package com.wellalin.wimshot;

import com.wellalin.traffic.common.RandomVehicleFactory;
import com.wellalin.traffic.common.Vehicle;

import java.util.Map;

/**
 * Sample class used for development
 * Device implementation that generates random vehicles
 */
public class WellalinRandomVehicleMonitoringDevice extends TrafficCameraMonitoringDevice
{

  private int vehicleId=0;

  private int numberOfLanes = 2;
  private int currentLane=1;
  private double speedLimit  = 100;

  /**
   * Round robin from 1 to numberOfLanes: with 2 lanes, calls return 1, 2, 1, 2.
   */
  private int getNextLane()
  {
    int result = this.currentLane;
    if (this.currentLane==this.numberOfLanes)
      this.currentLane = 1;
    else
      this.currentLane++;

    return result;
  }

  /**
   * Uniform within midpoint plus or minus spread/2, e.g. midpoint 100 and spread 10 give 95 to
   * 105.
   */
  private static double random(double midpoint, double spread)
  {
      return midpoint +(Math.random()-0.5)*spread;
  }

  public void cycle() throws Exception
  {
        Vehicle vehicle = RandomVehicleFactory.anything(1);
        vehicle.setId(this.vehicleId++);
        vehicle.setTime(System.currentTimeMillis());
        vehicle.setLane(this.getNextLane());
        vehicle.setSpeed(random(this.speedLimit, 10));
        // 1000 ms means the photos are requested for the moment one second before now.
        super.vehiclePassed(vehicle, 1000);
  }

  public void doInit() throws Exception
  {
      Map<String,String> map = this.getConfiguration().configToMap();
      for(Map.Entry<String,String> entry : map.entrySet())
         this.convertNameValue(entry.getKey().toString(), entry.getValue().toString());
  }

  public DeviceManufacturingInfo getDescription()
  {
     return new DeviceManufacturingInfo("Random traffic generator", "Wellalin", null);
  }

  public void doClose() throws Exception
   {
   }

  private void convertNameValue(String name, String value)
  {
      // Names match case-insensitively; a non-numeric value makes parsing throw, which fails
      // doInit.
      if (name.equalsIgnoreCase("lanes"))
         this.numberOfLanes = Integer.parseInt(value);
      else
      if (name.equalsIgnoreCase("speed"))
         this.speedLimit = Double.parseDouble(value);
  }

}
