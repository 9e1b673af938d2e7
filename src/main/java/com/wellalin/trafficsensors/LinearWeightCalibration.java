package com.wellalin.trafficsensors;

/**
 * describe the way to convert weights between readings and kg
 */
public class LinearWeightCalibration {
  /** ratio between original reading value and converted weight in KG */
  public double scale=1;
  // property to control accuracy
  public double acccuracy=1;
  
  /**
  * convert reading to weights in unit of kg.
  * @param detection
  * @return weight in kg
  */
  public double convertReadingToWeightKg(AxleDetection detection){
    // now just scale
    return detection.weightReading*scale;
  }
  /**
   * convert weight in kg to reading, rounded to the nearest integer.
   * @param kg
   * @return reading value
   */
  public int convertWeightKgToReading(double kg){
    // now just scale
    return (int)Math.rint(kg/scale);
  }
}
