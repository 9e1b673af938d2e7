package com.wellalin.wimshot;

/**
 * Performance monitoring methods used by the WIMShot software.  It provides
 * diagnostic information for end users.
 *
 */
public class PerformanceMonitor {
    // Constants
    // ----------------
    
    /** The maximum # of lanes that can be recorded. */
    private final static int MAX_LANES = 16;

    
    // Instance variables
    // ----------------
    
    private long startTime;
    /**
     * Per-lane arrays of MAX_LANES entries; a lane outside 0 to 15 throws
     * ArrayIndexOutOfBoundsException in every lane method.
     */
    private int[] totalVehicles;
    /**
     * 0 means no vehicle has been seen in that lane since start or reset.
     */
    private long[] timeOfLastVehicle;    
    private int[] numberOfPhotos;
    /**
     * Summed delays, in the unit callers pass; divide by numberOfPhotos for an average, e.g. 3
     * photos of 120, 80 and 100 sum to 300, an average of 100.
     */
    private long[] timeOfPhotos;
    private int numberOfUplinks;
    private long timeOfUplinks;


    // Constructors
    // ----------------
    
    public PerformanceMonitor () {
        this.startTime = System.currentTimeMillis();
        this.totalVehicles = new int[MAX_LANES];
        this.timeOfLastVehicle = new long[MAX_LANES];
        this.numberOfPhotos = new int[MAX_LANES];
        this.timeOfPhotos = new long[MAX_LANES];
        this.numberOfUplinks = 0;
        this.timeOfUplinks = 0;
    }


    // Public methods
    // ----------------

    /**
     * Get number of photos taken since the application started.
     */
    public int getNumberOfPhotos(int lane) {
        return this.numberOfPhotos[lane];
    }

    /**
     * Get the total photo delay for the given lane.
     */
    public long getDelayOfPhotos(int lane) {
        // A lane with no photos returns 0, so callers that average must check the count first.
        return this.timeOfPhotos[lane];
    }

    /**
     * Update the photo statistics.
     */
    public void photoTaken(int lane, long time) {
        this.numberOfPhotos[lane] += 1;
        this.timeOfPhotos[lane] += time;
    }
    
    /**
     * Clear all statistics.
     */
    public void reset() {
        // All four arrays share one length, so the photo array bounds them all.
        for (int idx = 0; idx < this.numberOfPhotos.length; idx++) {
            this.totalVehicles[idx] = 0;
            this.timeOfLastVehicle[idx] = 0;
            this.numberOfPhotos[idx] = 0;
            this.timeOfPhotos[idx] = 0;
        }

        this.startTime = 0;
        this.numberOfUplinks = 0;
        this.timeOfUplinks = 0;
    }

    /**
     * Get the total number of vehicles since the application started up.
     */
    public int getTotalNumberOfVehicles() {
        int result = 0;

        // Sums every lane, including unused ones, which stay 0.
        for (int i = 0; i < this.totalVehicles.length; i++)
            result += this.totalVehicles[i];

        return result;
    }

    /**
     * Get the total number of vehicles since the application started up.
     */
    public int getTotalNumberOfVehicles(int lane) {
        return this.totalVehicles[lane];
    }

    /**
     * Increment the total number of vehicles for the given lane.
     */
    public void incrementTotalVehicles(int lane) {
        this.totalVehicles[lane] += 1;
        // Wall-clock milliseconds, the same clock as startTime.
        this.timeOfLastVehicle[lane] = System.currentTimeMillis();
    }

    /**
     * Get the start time for this application instance.
     */
    public long getStartTime() {
        return this.startTime;
    }

    /**
     * Get the time of the last vehicle for the given lane.
     */
    public long getTimeOfLastVehicle(int lane) {
        return this.timeOfLastVehicle[lane];
    }

    /**
     * Get the total memory usage of this application.
     */
    public long getMemoryUsage() {
        Runtime s_runtime = Runtime.getRuntime();
        // Heap bytes in use: allocated minus free, not the maximum heap.
        return (s_runtime.totalMemory() - s_runtime.freeMemory());
    }

    /**
     * Get the CPU usage.
     */
    public double getCPUUsage() {
        return 0;
    }

    /**
     * Record an uplink and the time it took.
     */
    public void uplinkPerformed(long time) {
        this.numberOfUplinks += 1;
        // Accumulates like timeOfPhotos; callers divide by numberOfUplinks for an average.
        this.timeOfUplinks += time;
    }

    /**
     * Get the number of uplinks performed.
     */
    public int getNumberOfUplinks() {
        return this.numberOfUplinks;
    }

    /**
     * Get the total time spent uplinking.
     */
    public long getTimeOfUplinks() {
        return this.timeOfUplinks;
    }

}
