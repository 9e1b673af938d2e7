package com.wellalin.trafficsensors;

import geocounts.traffic.formats.AxleRec;
import geocounts.traffic.formats.VehicleRec;

import java.util.function.Consumer;

/**
* Registry of detections from two sensors. Pairs the detections into axles,
* finds the end of each vehicle and builds vehicles with axle spacings, speeds and weights.
*/
public class AxleDetectionRegistry {
  /**
   * Maximum number of axles this algorithm can handle.
   */
  public final static int MAX_AXLES = 20;
  /**
   * Registry entries of detected axles.
   */
  public final AxleDetectionPairEntry[] pairs;
  /**
   * End of vehicle for both sensors.
   * value -1 means end of vehicle not found.
   */
  public final int[] endOfVehicle = new int[2];
  /**
   * Default monitor, so every call below can use monitor without a null check.
   */
  protected TwoDetectorAlgorithm.TwoDetectorAlgorithmMonitor monitor=new TwoDetectorAlgorithm.TwoDetectorAlgorithmHiddenMonitor(null);
  /**
   * parameters of the algorithm.
   */
  protected TwoDetectorAlgorithmOptions options;
  /**
   * statistics of the algorithm.
   */
  public final TwoDetectorAlgorithmStatistics statistics;
  /**
   * receiver of the popped vehicles.
   */
  private final Consumer<VehicleRec> receiver;
  /**
   * number of vehicles popped so far.
   */
  private int vehiclesPopped = 0;

  /**
   * A null monitor is ignored, so monitor never becomes null.
   */
  public void setMonitor(TwoDetectorAlgorithm.TwoDetectorAlgorithmMonitor m) {
    if (m != null)
      monitor = m;
  }
  
  /**
   * All MAX_AXLES entries are created once and reused; each entry knows its own index.
   */
  AxleDetectionRegistry(TwoDetectorAlgorithmOptions opts, Consumer<VehicleRec> rec) {
    options = opts;
    pairs = new AxleDetectionPairEntry[MAX_AXLES];
    for (int i = 0; i < pairs.length; i++)
      pairs[i] = new AxleDetectionPairEntry(this,i);
    receiver = rec;
    statistics = new TwoDetectorAlgorithmStatistics();
    statistics.reset();
  }

  /**
   * Index of the newest detection per sensor, -1 when that sensor has none; the axle count is this
   * value + 1.
   */
  protected int[] lastDetection = new int[2];
  protected int lastDetectorId = -1;

  /**
   * Strict bounds: 2 to 40 m/s, that is 7.2 to 144 km/h.
   */
  protected boolean isValidAxleSpeed(double axle_speedMS) {
    return axle_speedMS > 2 && axle_speedMS < 40;
  }

  /**
   * A null reason is a plain reset: it is neither reported nor counted.
   */
  public synchronized void clearRegistry(final String reason) {
    if(reason != null) {
      monitor.onError(reason);
      statistics.numberOfRegistryResets++;
    }
    for (int detId = 0; detId < 2; detId++) {
      lastDetection[detId] = -1;
      endOfVehicle[detId] = -1;
      for (int i = 0; i < pairs.length; i++)
        pairs[i].detections[detId].setNotUsed();
    }
    lastDetectorId = -1;
  }

  /**
  * Add single detection from any sensor to the registry.
  * data of detection arrives in chronological order.
  * @param time time in millisecond of detection.
  * @param detectorId id of detector pushing detection, 0 or 1.
  * @param weightReading raw weight reading of detection.
  * @return the stored detection, or null when the registry overflowed and was cleared.
  */
  public synchronized AxleDetection pushDetection(long time, int detectorId, int weightReading) {
    // Counted even when this detection then overflows the registry.
    statistics.addDetection(detectorId);
    // From -1, the first detection of a sensor gets axle id 0.
    lastDetection[detectorId]++;// axle id
    lastDetectorId = detectorId;
    
    // Only indexes 0..MAX_AXLES-1 exist, so the 21st detection of one sensor clears both sensors
    // and is itself dropped.
    if (lastDetection[detectorId] == pairs.length) {// exceeds the current max number of axles
      statistics.numberOfRegistryOverflows++;
      clearRegistry(TwoDetectorAlgorithm.ERR.E4.getMessage(detectorId));
      return null;
    }

    AxleDetection ad = pairs[lastDetection[detectorId]].detections[detectorId];
    // receivedTime is the wall clock; loggerTime is the time given by the caller.
    ad.receivedTime = System.currentTimeMillis();
    ad.actual = true;// actual
    ad.loggerTime = time;
    ad.weightReading = weightReading;
    monitor.afterDetectionPush(ad);
    
    // Any failure while finding or popping a vehicle clears the registry, so the returned
    // detection may already be marked unused.
    try {
      if (findEndOfVehicle())
        popVehicle();
    } catch (Exception ex) {
      clearRegistry(ex.getClass().getName() + " " + ex.getMessage());
    }
    
    return ad;
  }

  /**
   * last detection id.
   * -1 : no last detection.
   * 0: last detection is from sensor 0.
   * 1: last detection is from sensor 1.
   * @return id of the detector of the last detection.
   */
  public synchronized int getLastDetectorId() {
    return lastDetectorId;
  }

  public synchronized AxleDetection getLastDetection() {
    if (lastDetectorId == -1)
      return null;
    return pairs[lastDetection[lastDetectorId]].detections[lastDetectorId];
  }

  public synchronized int numberOfAxles(int detId) {
    return lastDetection[detId] + 1;
  }

  private synchronized int maxNumberOfAxles() {
    return lastDetection[0] > lastDetection[1] ? lastDetection[0] + 1 : lastDetection[1] + 1;
  }

  public synchronized int minNumberOfAxles() {
    return lastDetection[0] > lastDetection[1] ? lastDetection[1] + 1 : lastDetection[0] + 1;
  }

  /**
  * shift detections of one detector from startingDetectionId to the right
  * (inc > 0) or to the left (inc < 0), then recompute the last detector id.
  * @param detectorId
  * @param startingDetectionId
  * @param inc
  */
  protected synchronized void shiftDetections(int detectorId, int startingDetectionId, int inc) {
    // Copies run from the top down when shifting right and from the bottom up when shifting left,
    // so no source is overwritten before it is copied. Example for inc=1, start=0, last=2: copies
    // 2→3, 1→2, 0→1 and leaves slot 0 unused. A right shift needs lastDetection + inc < MAX_AXLES.
    if(inc > 0)
    {
      for (int i = lastDetection[detectorId] + inc; i >= startingDetectionId + inc; i--) {
        AxleDetection fromAD = pairs[i - inc].detections[detectorId];
        pairs[i].detections[detectorId].copyFrom(fromAD);
        fromAD.setNotUsed();
      }  
    }  
    else if(inc < 0)
    {
      for (int i = startingDetectionId; i <= lastDetection[detectorId]; i++) {
        AxleDetection fromAD = pairs[i].detections[detectorId];
        pairs[i + inc].detections[detectorId].copyFrom(fromAD);
        fromAD.setNotUsed();
      }
    }
    lastDetection[detectorId] += inc;
    // Recomputed as the sensor whose newest detection has the later loggerTime; a tie keeps sensor
    // 0, and both empty gives -1.
    lastDetectorId = -1;
    long lastDetectorTime = Long.MIN_VALUE;
    if (lastDetection[0] > -1 && pairs[lastDetection[0]].detections[0].loggerTime > lastDetectorTime) {
      lastDetectorTime = pairs[lastDetection[0]].detections[0].loggerTime;
      lastDetectorId = 0;
    }
    if (lastDetection[1] > -1 && pairs[lastDetection[1]].detections[1].loggerTime > lastDetectorTime) {
      lastDetectorTime = pairs[lastDetection[1]].detections[1].loggerTime;
      lastDetectorId = 1;
    }
  }

  /**
  * Create one vehicle from the oldest numAxles axle entries of the registry.
  * The vehicle gets qc = 1 when axle distances or accelerations look invalid.
  * @param numAxles number of axles of the vehicle.
  * @return the created vehicle.
  */
  protected synchronized VehicleRec createVehicle(int numAxles) {
    // The vehicle time is sensor 0's first detection, and its speed is taken from the first pair
    // only.
    VehicleRec result = VehicleRec.createNoTZ(options.laneLayout.laneId, pairs[0].detections[0].loggerTime);
    for (int ax = 0; ax < numAxles; ax++)
      result.addAxle(); // create a list of empty (default) axles.

    // m/s to km/h: 20 m/s gives 72 km/h.
    result.speedKph = pairs[0].getAxleSpeedMS() * 3.6;
    for (int i = 0; i < numAxles; i++) {
      AxleRec a = result.axles.get(i);// a: empty axle
      a.amassKg = pairs[i].getAdjustedAxleWeightKg();// set weight
      if (i > 0) {
        double dist0 = pairs[i].getAxleDistanceAheadMeters(0);// distance between two axles based on first detection
        double dist1 = pairs[i].getAxleDistanceAheadMeters(1);// distance between two axles based on second detection
        double acc1 = pairs[i].getAxleAccelerationMSS();
        // Marked bad when a spacing is not positive, when the two sensors' spacings differ by more
        // than 2 m, or when the acceleration exceeds MAX_ACCEL.
        if (dist0 <= 0 || dist1 <= 0 || Math.abs(dist1 - dist0) > 2 || Math.abs(acc1) > options.MAX_ACCEL)
          result.otherClassifications.qc = 1;
        // Mean of both sensors' spacings: 3.9 m and 4.1 m give 4.0 m.
        a.aspaceMeters = (dist0 + dist1) / 2;
      }
    }
    return result;
  }

  /**
  * pop the vehicle(s) from the registry when both end of vehicle markers agree.
  * A single-axle vehicle is dropped and reported as an error.
  */
  protected synchronized void popVehicle() {
    // Pops only when both sensors end at the same axle.
    if (endOfVehicle[0] != endOfVehicle[1])
      return;

    // endOfVehicle holds the index of the last axle, hence + 1.
    int numberOfAxles = endOfVehicle[0] + 1;
    // Counted even for dropped vehicles, so ids and messages number every candidate.
    vehiclesPopped++;
    if (numberOfAxles > 1) {
      // popVehicle(2) resets endOfVehicle to -1, so this loop runs at most once: a split 4-axle
      // vehicle becomes two 2-axle vehicles.
      while (isCarConcatenated()) {
        popVehicle(2);
        numberOfAxles -= 2;
        vehiclesPopped++;
      }
      popVehicle(numberOfAxles);
    } 
    else 
    {
      // A single axle cannot form a vehicle; its detections are removed and reported.
      shiftDetections(0, numberOfAxles, -numberOfAxles);
      shiftDetections(1, numberOfAxles, -numberOfAxles);
      endOfVehicle[0] = -1;
      endOfVehicle[1] = -1;

      monitor.onError(TwoDetectorAlgorithm.MSG.M5.getMessage(vehiclesPopped));
    }
  }

  /** create a vehicle from the oldest numberOfAxles axles, remove its detections from the registry
    and pass it to the receiver and monitor when its quality check passes.
   */
  private void popVehicle(int numberOfAxles) {
    monitor.beforeVehiclePop();
    
    VehicleRec vehicle = createVehicle(numberOfAxles);// check qc of vehicle
    vehicle.id = vehiclesPopped;// id of vehicle
    if (vehicle.otherClassifications.qc == 0)
    {
      // Kept as the fallback speed for findEndOfVehicle.
      lastPoppedVehicleSpeedMS = vehicle.speedKph / 3.6;
      statistics.numberOfVehicles++;
      statistics.sumVehicleSpeedsMS += lastPoppedVehicleSpeedMS;
    }
    
    // Detections are removed whatever the qc, so a rejected vehicle never blocks the registry.
    shiftDetections(0, numberOfAxles, -numberOfAxles);
    shiftDetections(1, numberOfAxles, -numberOfAxles);
    endOfVehicle[0] = -1;
    endOfVehicle[1] = -1;
    
    if (vehicle.otherClassifications.qc == 0) // accept if no error
    {
      // An exception from the receiver propagates to pushDetection, which then clears the
      // registry; monitor failures are ignored.
      if(receiver!=null) receiver.accept(vehicle);
      try{
        monitor.afterVehiclePop(vehicle);
      }catch(Throwable e){
        // don't care
      }
    } 
    else{
      monitor.onError(TwoDetectorAlgorithm.MSG.M6.getMessage(vehiclesPopped));
    }
  }

  /**
   * Pop vehicle from all detections currently in the registry.
   * The registry is fixed first when the sensors disagree or forceFix is set;
   * if the fix fails, the registry is cleared.
   * @param forceFix
   */
  protected void popVehicleNoMatterWhat(boolean forceFix) {
    // Treats everything in the registry as one vehicle.
    endOfVehicle[0] = lastDetection[0];
    endOfVehicle[1] = lastDetection[1];

    // If the fix fails, the registry is cleared and nothing is popped.
    if (endOfVehicle[0] != endOfVehicle[1] || forceFix)
      try{fixRegistry();}catch(Exception ex) {clearRegistry(ex.getMessage());return;}
      
    popVehicle();
  }

  /**
  * Checks whether the last detection is far enough behind the previous axle
  * to mark the end of a vehicle, and fixes the registry when the sensors disagree.
  *
  * @return true when a vehicle can be popped.
  */
  protected synchronized boolean findEndOfVehicle() {
    // Needs at least two detections on one sensor and at least one on the other.
    if ((lastDetection[0] > -1 && lastDetection[1] > 0) || (lastDetection[1] > -1 && lastDetection[0] > 0)) {
      AxleDetection ad = getLastDetection();
      double firstAxleSpeed=pairs[0].getAxleSpeedMS();// calculate speed based on first pair.
      
      if(!isValidAxleSpeed(firstAxleSpeed))
      {
        // Falls back to the last popped vehicle's speed, then to 20 m/s.
        firstAxleSpeed=lastPoppedVehicleSpeedMS;
        if(firstAxleSpeed==0) firstAxleSpeed=20;// 72 kph
      }
      
      // Gap in metres: 20 m/s × 600 ms / 1000 = 12 m.
      double nextDistance= firstAxleSpeed * pairs[ad.axleId].getInterAxleTimeMS(ad.detectorId) / 1000;
      if (nextDistance > options.MAX_AXLE_SPACING_METERS) {
        // The new detection starts the next vehicle, so this sensor ends one axle earlier, while
        // the other sensor's vehicle takes all its detections so far.
        endOfVehicle[ad.detectorId] = ad.axleId - 1;
        endOfVehicle[ad.getOtherDetectorId()] = lastDetection[ad.getOtherDetectorId()];
        if (endOfVehicle[0] == endOfVehicle[1])
          return true;
        try{
          fixRegistry();
        }catch(Exception ex)
        {
          clearRegistry(ex.getMessage());
          return false;
        }
        // popVehicle checks again and does nothing while the ends still differ.
        return true;
      }
    } 
    return false;
  }

  /**
  * check the acceleration at each axle.
  * @param fromAxleId
  * @param toAxleId
  * @return -1 : ok. otherwise: index of the axle with problem, relative to fromAxleId.
  */
  private synchronized int validateSpeeds(int fromAxleId, int toAxleId) {
    // The range is inclusive at both ends.
    double[] axleAccelerations = new double[toAxleId - fromAxleId + 1];
    for (int axleId = fromAxleId; axleId < toAxleId +1; axleId++)
      axleAccelerations[axleId - fromAxleId] = pairs[axleId].getAxleAccelerationMSS();
      
    for (int axleId = 0; axleId < axleAccelerations.length; axleId++)
      if (Math.abs(axleAccelerations[axleId]) > options.MAX_ACCEL)
        return axleId;
        
    return -1;
  }

  /**
  * Tries to repair incorrect data, such as:
  * - an axle detected on one sensor only
  * - detections of one sensor that start before the other sensor's first detection.
  *
  * If a fixable problem is found, a manufactured detection is inserted for the other sensor.
  * If the ends of the two sensors differ by more than one axle, the detections up to the ends are dropped.
  *
  * If a problem is not fixable, an exception is thrown with one of the ERR messages.
  */
  protected void fixRegistry() throws Exception {
    monitor.beforeFixup();
    
    // A vehicle where neither sensor reached a second axle cannot be repaired.
    if (endOfVehicle[0] < 1 && endOfVehicle[1] < 1)
      TwoDetectorAlgorithm.ERR.E1.throwException(endOfVehicle[0] + " / " + endOfVehicle[1]);

    // The vehicle's detections are dropped on both sensors and no vehicle is made.
    if (Math.abs(endOfVehicle[0] - endOfVehicle[1]) > 1) // too many missing detections, drop the vehicle
    {
      for (int detId = 0; detId < 2; detId++) {
        if (endOfVehicle[detId] > -1)
          shiftDetections(detId, endOfVehicle[detId] + 1, -(endOfVehicle[detId] + 1));
      }

      return;
    }
    // sensor 0 already saw the second axle before sensor 1 saw the first one:
    // sensor 1 missed the first axle, so insert a detection for it.
    if (pairs[1].detections[0].loggerTime <= pairs[0].detections[1].loggerTime) {
      // Moves sensor 1 up one axle; pair 0 is left free for the manufactured detection, and pair 1
      // now pairs sensor 0's second axle with sensor 1's first.
      shiftDetections(1, 0, 1);
      double axle_speed = pairs[1].getAxleSpeedMS();
      if (!isValidAxleSpeed(axle_speed))
        TwoDetectorAlgorithm.ERR.E2.throwException(axle_speed);

      manufactureDetection(pairs[0], 0, axle_speed);

      endOfVehicle[1]++;
      return;
    } else if (endOfVehicle[0] < endOfVehicle[1] && !isValidAxleSpeed(pairs[0].getAxleSpeedMS())) 
    {// sensor 0 missed the first axle
      shiftDetections(0, 0, 1);
      // After the shift, pair 1 holds two real detections.
      double axle_speed = pairs[1].getAxleSpeedMS();// based on actual detection
      if (!isValidAxleSpeed(axle_speed))
        throw new Exception(TwoDetectorAlgorithm.ERR.E2.getMessage(axle_speed));

      manufactureDetection(pairs[0], 1, axle_speed);

      endOfVehicle[0]++;
      return;
    }

    // Locate the first axle with invalid acceleration
    // and manufacture the missing detection there.
    double axle_speed = pairs[0].getAxleSpeedMS();// based on first axle.
    
    // The sensor with more axles is the baseline; on a tie it is sensor 0.
    int detectorIdToUseAsBaseline=0;
    int otherId = 1;
    if(endOfVehicle[1]>endOfVehicle[0])
    {
      detectorIdToUseAsBaseline=1;
      otherId=0;
    }
    
    // Only axles that both sensors have are checked.
    int axleIdToStartCorrection = validateSpeeds(0, Math.min(endOfVehicle[otherId],endOfVehicle[detectorIdToUseAsBaseline]));
    if (axleIdToStartCorrection == -1) {
      // Accelerations are fine, so the missing detection is taken to be the last axle.
      if (endOfVehicle[detectorIdToUseAsBaseline] > endOfVehicle[otherId])
      {
        shiftDetections(otherId, endOfVehicle[detectorIdToUseAsBaseline], 1); // make room to insert them

        // manufacture at the last position to keep time order of detection records
        manufactureDetection(pairs[endOfVehicle[detectorIdToUseAsBaseline]], detectorIdToUseAsBaseline, axle_speed);
        endOfVehicle[otherId]++;
        // lastDetection must not stay behind the new end.
        if (lastDetection[otherId] < endOfVehicle[otherId])
          lastDetection[otherId] = endOfVehicle[otherId];
      }

      return;
    }

    // The first bad acceleration marks where the other sensor missed an axle.
    shiftDetections(otherId, axleIdToStartCorrection, 1); // make room to insert one.
    endOfVehicle[otherId]++;// insert manufactured detection
    manufactureDetection(pairs[axleIdToStartCorrection], detectorIdToUseAsBaseline, axle_speed);
    // Rechecked up to sensor 0's end; a second problem is not repaired.
    axleIdToStartCorrection = validateSpeeds(0, endOfVehicle[0]);
    if (axleIdToStartCorrection != -1) // one more problem found, can't do much
      TwoDetectorAlgorithm.ERR.E3.throwException(axleIdToStartCorrection);
  }

  /**
  * Creates one detection record based on data from the other sensor
  * at the given axle, and sets its time offset for axle_speed.
  * @param pair
  * @param detectorIdToUseAsBaseline
  * @param axleSpeedMS
  */
  private void manufactureDetection(AxleDetectionPairEntry pair, int detectorIdToUseAsBaseline, double axleSpeedMS) {
    int otherDetectorId=1;
    // Travel time between the sensors: 3 m at 20 m/s gives 150 ms. Sensor 1 is later than sensor
    // 0, so the sign flips when sensor 0 is manufactured.
    long timeOffsetMSec = Math.round(1000 * options.laneLayout.separationMeters / axleSpeedMS);
    if (detectorIdToUseAsBaseline == 1)
    {
      otherDetectorId=0;
      timeOffsetMSec = -timeOffsetMSec;
    }
    AxleDetection ad = pair.detections[otherDetectorId];
    ad.receivedTime=System.currentTimeMillis();
    // Marked as not actual, with no weight reading.
    ad.actual = false;
    ad.loggerTime = pair.detections[detectorIdToUseAsBaseline].loggerTime + timeOffsetMSec;
    ad.weightReading = 0;
    statistics.numberOfManufacturedDetections[otherDetectorId]++;
  }

  /**
  * last vehicle speed in m/s.
  */
  protected double lastPoppedVehicleSpeedMS = 0.0;

  /**
  * Checks if the oldest vehicle in the registry is actually
  * TWO cars concatenated into one: four axles, where axles 1 and 3 are
  * within car spacing of the axle ahead and axle 2 is far enough from axle 1.
  *
  * @return true when the vehicle should be split into two.
  */
  private boolean isCarConcatenated() {
    // Reads endOfVehicle, so it returns false once a pop has reset it to -1. Only sensor 0's
    // spacings are checked.
    int numberOfAxles = endOfVehicle[0] + 1;
    if ((numberOfAxles == 4)
        && (pairs[1].getAxleDistanceAheadMeters(0) < options.CAR_SPACING)
        && (pairs[3].getAxleDistanceAheadMeters(0) < options.CAR_SPACING)
        && (pairs[2].getAxleDistanceAheadMeters(0) > options.TWO_CAR_MIN_SEPARATION)) {
      return true;
    }
    return false;
  }

}
