package com.wellalin.trafficsensors;

import geocounts.traffic.formats.VehicleRec;

/**
 * Executes algorithm to identify vehicle records from a stream of time and weight
 * indexed detections.
 *
 * A new instance is created for each lane and a separate object (parent object) is
 * created to handle an overall site.
 */
public class TwoDetectorAlgorithm extends VehicleDetectorAlgorithm
{
    
    final public TwoDetectorAlgorithmOptions options = new TwoDetectorAlgorithmOptions();
    
    /**
     * The holder of a concentrator for detection times.
     */
    final public AxleDetectionRegistry registry;

    public TwoDetectorAlgorithm(StationLayout.LaneDetectorLayout layout)
    {
        // The layout is set before the registry is built, because the registry receives these
        // options.
        this.options.laneLayout = layout;
        
        this.registry = new AxleDetectionRegistry(this.options, this);
    }

    
    /**
     * Gets the lane detector layout.
     * 
     * @return the lane detector layout.
     */
    public StationLayout.LaneDetectorLayout getLaneLayout() {
        return options.laneLayout;
    }

    /**
     * getMessage appends the parameter by string concatenation, so null shows as "null".
     */
    enum ERR {

        E1("Not enough detections to make a correction: "),
        E2("First axle speed was invalid after attempted correction: "),
        E3("Speeds were still invalid after correction: "),
        E4("Overflow on det: ");

        public final String message;

        private ERR(String m) {
            message = m;
        }

        public String getMessage(Object parameter) {
            return message + parameter;
        }

        public void throwException(Object parameter) throws Exception {
            throw new Exception(getMessage(parameter));
        }
    }

    // Messages / Notifications
    enum MSG {

        M5("Vehicle error - only one axle: "),
        M6("Vehicle error - invalid axle spacings: ");

        public final String message;

        private MSG(String m) {
            message = m;
        }

        public String getMessage(Object parameter) {
            return message + parameter;
        }
    }
    
    public interface TwoDetectorAlgorithmMonitor extends AutoCloseable {

        public void beforeStart();

        public void afterStop();

        public void afterDetectionPush (AxleDetection det);

        public void beforeVehiclePop();

        public void afterVehiclePop(VehicleRec vehicle);

        public void onError(String information);

        public void beforeFixup();

        @Override
        public void close();
    }
    
    /**
     * A monitor that does nothing. Its hooks can be called at any time without effect.
     */
    static class TwoDetectorAlgorithmHiddenMonitor implements TwoDetectorAlgorithmMonitor {

        TwoDetectorAlgorithm sender;
        
        TwoDetectorAlgorithmHiddenMonitor(TwoDetectorAlgorithm s) {
            sender = s;
        }

        @Override
        public void beforeStart() {
        }

        @Override
        public void afterStop() {
        }

        @Override
        public void afterDetectionPush(AxleDetection det) {

        }

        @Override
        public void beforeVehiclePop() {
        }

        @Override
        public void afterVehiclePop(VehicleRec vehicle) {
        }

        @Override
        public void onError(String information) {
            // Not managing errors externally yet
        }

        @Override
        public void beforeFixup() {

        }

        @Override
        public void close() {

        }
        
    }
    
    /**
     * Each pair of weight and time entries is indexed by the detection id.
     * A weight of zero indicates a virtual detection.
     *
     * @param time logger time of peak weight.
     * @param detectorId index that identifies the physical hard wired detection.
     * @param weightReading peak weight at logger time in ticks or plain Kg with
     *                      calibration scale of one.
     * @return the resulting axle detection.
     */
    @Override
    public synchronized AxleDetection pushDetection(long time, int detectorId, int weightReading) {

        return registry.pushDetection(time, detectorId, weightReading);
    }

    @Override
    public void start() throws Exception {
        // Clears the registry, so detections pushed before start() are discarded.
        registry.clearRegistry(null);

        registry.monitor.beforeStart();
    }

    @Override
    public void close() {

        try {
            // Flushes incomplete detections as a vehicle. Errors are only printed, and afterStop
            // still runs.
            registry.popVehicleNoMatterWhat(false);
        }
        catch (Exception except) {
            except.printStackTrace();
        }

        registry.monitor.afterStop();

    }

    /**
     * Call to check whether an axle registered at the detector has timed out, and therefore
     * any outstanding incomplete detections should be transmitted out. This of course is not
     * relevant to input that is pre-captured including from file.
     */
    public synchronized void analyzeTimeout()
    {

        AxleDetection det = registry.getLastDetection();
        if (det != null) {
            long timeSinceLastReceivedDetectionMS = System.currentTimeMillis() - det.receivedTime;
            double currentVehSpeed;

            if (registry.minNumberOfAxles() > 0) {
                // Speed comes from the first axle pair and only its magnitude is used. With no
                // pairs it is 0, so only the time limit can trigger.
                currentVehSpeed = Math.abs(
                        registry.pairs[0].getAxleSpeedMS());
            } else {
                currentVehSpeed = 0;
            }

            // distance to last detection that is registered in the queue
            double distanceToLastDetectionM = (currentVehSpeed * timeSinceLastReceivedDetectionMS) / 1000;

            // if the axle spacing exceeds spec, or the time of detection is exceeding
            // a realistic time without another detection then just push the
            // current detections
            if ((distanceToLastDetectionM > options.MAX_AXLE_SPACING_METERS) ||
                    (timeSinceLastReceivedDetectionMS > options.MAX_VEH_PASSAGE_TIME)) {

                registry.popVehicleNoMatterWhat(false);
            }
        }

    }
}
