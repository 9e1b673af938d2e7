package com.wellalin.trafficsensors;

public class TwoDetectorAlgorithmOptions {
    
    // 17 metres is quite a bit outside any expected axle space for a vehicle
    // together with pusher and trailer.
    public double MAX_AXLE_SPACING_METERS = 17;
    
    public double TWO_CAR_MIN_SEPARATION = 5.4;

    public double CAR_SPACING = 4.0;

    public double MAX_ACCEL = 6.0;

    // the maximum time in ms since the last received detection before the
    // outstanding detections are pushed out as a vehicle
    public long MAX_VEH_PASSAGE_TIME = 4000;

    /**
     * Each lane algorithm owns its own options instance, so changes affect only that lane.
     */
    public StationLayout.LaneDetectorLayout laneLayout;
}
