/*
 * Routes axle detections from a multi-lane station to one TwoDetectorAlgorithm per lane, found
 * through the shared StationLayout by detector id. Lanes must be added before start(), which gives
 * each lane the listener and, only in realtime mode, launches a thread that polls each lane's
 * registry and forces a timeout check when detections stop arriving. In realtime mode
 * pushDetection also forwards first-axle detections from a leading detector straight to the
 * listener. close() stops the polling thread before closing each lane and its registry monitor.
 */
package com.wellalin.trafficsensors;

public class MultiDetectorAlgorithm extends VehicleDetectorAlgorithm {

    private final int MAX_LANES = 16;
    private long RT_THREAD_CYCLE_TIME = 500;

    /**
     * Indexed directly by lane id, so only ids 0 to 15 fit; id 16 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    private TwoDetectorAlgorithm laneAlgorithm[] = new TwoDetectorAlgorithm[MAX_LANES];

    public static enum OM {FILE, REALTIME};

    /**
     * Creates a two detector algorithm in lane 1 configuration, sets the
     * operating mode and listener, and starts it.
     *
     * @param leadingDetId detectorId of the leading detector.
     * @param trailingDetId detectorId of the trailing detector.
     * @param separationMeters separation distance in meters.
     * @param startModeFileOrRealtime true will assume algorithm will be fed post-file with detection times, leave
     * false if using all deployed in realtime.
     * @param listener null to not use a listener otherwise pass the listener interface.
     * @return the new multi-detector algorithm object.
     * @throws Exception if starting fails.
     */
    public static MultiDetectorAlgorithm createAsSingleLane(
            int leadingDetId, int trailingDetId, double separationMeters,
            boolean startModeFileOrRealtime,
            VehicleRecReceiver listener) throws Exception {

        MultiDetectorAlgorithm ret = new MultiDetectorAlgorithm();

        // The single lane is stored under id 1, leaving slot 0 empty.
        ret.addLane(1, leadingDetId, trailingDetId, separationMeters);

        if (startModeFileOrRealtime) {
            ret.setModeToFile();
        } else {
            ret.setModeToRealTime();
        }

        ret.setListener(listener);

        // Mode and listener are set before start() because start() copies the listener into each
        // lane and decides from the mode whether to launch the polling thread.
        ret.start();

        return ret;
    }

    public void addLane(int laneId, int leadingDetId, int trailingDetId, double separationMeters) {
        StationLayout.LaneDetectorLayout laneLayout = layout.addLane(laneId, leadingDetId, trailingDetId, separationMeters);
        // Runs even when the layout already held this lane id, so the lane gets a fresh algorithm
        // bound to the unchanged existing layout.
        laneAlgorithm[laneId] = new TwoDetectorAlgorithm(laneLayout);
    }

    public void reset() {
        layout.clear();
        // A polling thread already running holds its own array of the previous lane algorithms and
        // keeps polling those.
        laneAlgorithm = new TwoDetectorAlgorithm[MAX_LANES];
    }

    private MultiDetectorAlgorithm.OM operatingMode = MultiDetectorAlgorithm.OM.FILE;

    public synchronized void setModeToFile() {
        if (operatingMode == OM.FILE) {
            return;
        }

        operatingMode = OM.FILE;
    }

    public synchronized void setModeToRealTime() {
        if (operatingMode == OM.REALTIME) {
            return;
        }

        operatingMode = OM.REALTIME;
    }

    /**
     * True means FILE, false means REALTIME.
     */
    public boolean modeIsFileOrRealtime() {
        return (operatingMode == OM.FILE);
    }

    @Override
    public AxleDetection pushDetection(long time, int detectorId, int weightReading) {
        StationLayout.LaneDetectorLayout laneLayout = layout.getLayoutFromDetector(detectorId);
        // Leading detector maps to index 0 and trailing to index 1; for lane 1 on detectors 2 and
        // 3, a hit on 3 calls laneAlgorithm[1].pushDetection(time, 1, weight).
        boolean leadingOrTrailing = (laneLayout.leadingDetectorId == detectorId);
        AxleDetection ad = laneAlgorithm[laneLayout.laneId].pushDetection(time, leadingOrTrailing ? 0 : 1, weightReading);

        if (operatingMode == OM.REALTIME) {
            if (leadingOrTrailing) {
                if (ad.axleId == 0) {
                    // A vehicle start - allows real time access to start events
                    if (listener != null) {
                        try {
                            // The lane id is stamped only on detections forwarded here; listener
                            // exceptions are swallowed so the detection is still returned.
                            ad.laneId = laneLayout.laneId;
                            listener.receive(ad);
                        } catch (Exception dummy) {
                        }
                    }
                }
            }
        }

        return ad;
    }

    public TwoDetectorAlgorithm getLaneAlgorithm(int laneId) {
        return laneAlgorithm[laneId];
    }

    private InspectRegistryTrigger inspectRegistryTrigger;

    @Override
    public void start() throws Exception {

        if (layout.getNumberOfLanes() == 0) {
            throw new Exception("No lanes defined");
        }

        for (int laneId = 0; laneId < laneAlgorithm.length; laneId++) {
            if (laneAlgorithm[laneId] != null) {
                // Listener is read at this point, so a later setListener does not reach lanes that
                // are already started.
                laneAlgorithm[laneId].setListener(this.listener);
                laneAlgorithm[laneId].start();
            }
        }

        // do not turn on the inspect trigger if input is pre-recorded
        if (!modeIsFileOrRealtime()) {
            // The trigger copies the lane algorithms at construction, so lanes added after start()
            // are not polled.
            inspectRegistryTrigger = 
                    new InspectRegistryTrigger(this, RT_THREAD_CYCLE_TIME);
            inspectRegistryTrigger.start();
        }

    }
    
    @Override
    public void close() {
        if (inspectRegistryTrigger != null) {
            // Interrupting breaks the trigger's sleep, which ends its loop after the current
            // cycle.
            inspectRegistryTrigger.interrupt();

            // wait until the trigger thread has stopped
            while (inspectRegistryTrigger.isRunning()) {
                try {
                    Thread.sleep(RT_THREAD_CYCLE_TIME);
                } catch (Exception dummy) {
                }
            }

            inspectRegistryTrigger = null;
        }
        for (int laneId = 0; laneId < laneAlgorithm.length; laneId++) {
            if (laneAlgorithm[laneId] != null) {
                laneAlgorithm[laneId].close();
                // The lane's close() has already sent afterStop to this monitor, so it is closed
                // last.
                laneAlgorithm[laneId].registry.monitor.close();
            }
        }
    }

    private class InspectRegistryTrigger extends Thread {
        
        private long CYCLE_TIME;
        /**
         * 1000 ms without a new detection before a lane is asked to analyze a timeout.
         */
        private long VEHICLE_TIMEOUT = 1000; // number of MS before a timeout is announced
        
        private boolean continueRunning = true;
        private boolean isRunning = false;
        
        /**
         * A list of all the laneAlgorithm's in service
         */
        private TwoDetectorAlgorithm algorithms[];

        private InspectRegistryTrigger(MultiDetectorAlgorithm caller, long cycleTime) {
            this.CYCLE_TIME = cycleTime;
            
            // Sized to the lanes added so far and filled in the order they were added, using
            // getLaneIdsInUse.
            this.algorithms = new TwoDetectorAlgorithm[caller.getLayout().getNumberOfLanes()];
            
            for (int i=0; i<caller.getLayout().getNumberOfLanes(); i++) {
                int laneId = caller.getLayout().getLaneIdsInUse()[i];
                this.algorithms[i] = caller.getLaneAlgorithm(laneId);
            }
        }
        
        @Override
        public void run() {
            this.isRunning = true;
            
            while (continueRunning) {
                for (int i=0; i<algorithms.length; i++) {
                    checkAlgorithm(algorithms[i]);
                }
                
                try {
                    sleep(this.CYCLE_TIME);
                } catch (InterruptedException ex) {
                    // Interrupt is the only way out of the loop; isRunning goes false once the
                    // loop exits.
                    this.continueRunning = false;
                }
            }
            
            this.isRunning = false;
        }

        public boolean isRunning() {
            return this.isRunning;
        }
        
        private void checkAlgorithm(TwoDetectorAlgorithm alg) {
            AxleDetection lastDet = alg.registry.getLastDetection();
            if (lastDet == null) return;
            
            // This only triggers analyzeTimeout; that method then pops a vehicle when 4000 ms have
            // passed or the estimated distance exceeds 17 m. Example: last detection received at
            // t, check at t+1200 calls it.
            if (System.currentTimeMillis() > lastDet.receivedTime + VEHICLE_TIMEOUT) {
                alg.analyzeTimeout();
            }
        }

    }


}
