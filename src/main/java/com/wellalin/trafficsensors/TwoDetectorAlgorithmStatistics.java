/*
 * Counters for one two-detector lane: detections per detector index and registry, vehicle and
 * speed totals, from which the average speed is derived.
 */
package com.wellalin.trafficsensors;

public class TwoDetectorAlgorithmStatistics {
        
    final public int numberOfActualDetections[] = new int[2];
    final public int numberOfManufacturedDetections[] = new int[2];

    public int numberOfRegistryOverflows;
    public int numberOfRegistryResets;
    public int numberOfVehicles;
    
    public double sumVehicleSpeedsMS;
    
    public void addDetection(int detId) {
        // Only indexes 0 and 1 are valid; any other throws ArrayIndexOutOfBoundsException.
        numberOfActualDetections[detId]++;
    }
    
    public double getAverageVehicleSpeedMS() {
        // Guards division by zero; otherwise a sum of 50 m/s over 4 vehicles gives 12.5.
        if (numberOfVehicles == 0) {
            return 0;
        } else {
            return this.sumVehicleSpeedsMS / (double)this.numberOfVehicles;
        }
    }    
    
    public void reset() {
        numberOfRegistryOverflows = 0;
        numberOfRegistryResets = 0;
        numberOfVehicles = 0;
        sumVehicleSpeedsMS = 0;
        
        for (int detId=0; detId<2; detId++) {
            numberOfActualDetections[detId] = 0;
            numberOfManufacturedDetections[detId] = 0;
        }
    }

}
