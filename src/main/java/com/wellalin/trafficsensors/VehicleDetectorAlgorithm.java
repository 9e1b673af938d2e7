package com.wellalin.trafficsensors;

import geocounts.traffic.formats.VehicleRec;

import java.util.function.Consumer;

public abstract class VehicleDetectorAlgorithm implements AutoCloseable,
        Consumer<VehicleRec> {

    public static final int VERSION = 8;

    /**
     * Each instance creates its own empty layout in the constructor.
     */
    protected final StationLayout layout;

    /**
     * Receives the resulting detection and vehicle records.
     */
    protected VehicleRecReceiver listener;

    public VehicleDetectorAlgorithm() {
        this.layout = new StationLayout();
    }
    
    /**
     * Gets the current station detector layout.
     * 
     * @return the current station detector layout.
     */
    public StationLayout getLayout() {
        return layout;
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
    public abstract AxleDetection pushDetection(long time, int detectorId, int weightReading);

    /**
     * Must be called prior to using the algorithm.
     */
    public abstract void start() throws Exception;

    public void setListener(VehicleRecReceiver value) {
        listener = value;
    }

    @Override
    public void accept(VehicleRec vehicle) {
        try {
            // With no listener set, vehicles are dropped silently.
            if (listener != null) {
                listener.receive(vehicle);
            }
        }
        catch (Exception e) {
            // listener errors are ignored
        }
    }
}
