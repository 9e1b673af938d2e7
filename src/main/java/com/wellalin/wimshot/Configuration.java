package com.wellalin.wimshot;

import com.wellalin.traffic.common.SiteXMLParser;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Represents the runtime configuration details for Image servers
 * </p>
 *
 **/
public class Configuration  {
    private String propertyOffset = "wimshot.";
    private String serviceName;
    private String externalEventHandler;
    private boolean testMode = false;


    public Configuration () {
    }

    /**
     * A null propertyOffset keeps the "wimshot." prefix, so keys read as e.g.
     * "wimshot.numberoflanes". A null homeDir makes the File constructor throw
     * NullPointerException.
     */
    public Configuration (String propertyOffset, String homeDir) throws NullPointerException {
        if (propertyOffset != null)
            this.propertyOffset = propertyOffset;

        setHomeDir (homeDir);
    }

    /** Folder structure relative to home directory. */
    public void setHomeDir (String home) throws NullPointerException {
        // The temp and log folders always sit under home, e.g. "/opt/ws" gives "/opt/ws/temp" and
        // "/opt/ws/logs". Calling this again moves all three.
        homeDir = new File (home);
        tempDir = new File (homeDir, "temp");
        logDir = new File (homeDir, "logs");
    }

    /** Number of lanes of traffic at site being monitored */
    public int getNumberOfLanes() {
        return numberOfLanes;
    }
    public void setNumberOfLanes(int value) {
        this.numberOfLanes = value;
    }

    /** Number of cameras used in the service */
    public int numberOfCameras() {
        // Throws NullPointerException until setNumberOfCameras or load has run.
        return cameras.length;
    }
    /**
     * Replaces every existing camera configuration with fresh defaults. A negative count throws
     * NegativeArraySizeException.
     */
    public void setNumberOfCameras(int value) {
        cameras = new CameraConfiguration[value];

        for(int cameraIndex = 0; cameraIndex < cameras.length; cameraIndex++) {
            cameras[cameraIndex] = new CameraConfiguration();
        }
    }

    /**
     * Fixed at 10. load does not check numberoflanes against it.
     */
    public int maxLanes() {
        return 10;
    }

    public void initLaneCameras(int laneCount, int numCameras) {
        // Discards all earlier lane/camera links and their clip settings.
        laneCameras = new LaneCamera[laneCount][numCameras];
    }

    /**
     * laneNumber counts from 1, cameraId from 0, so lane 1 camera 0 is laneCameras[0][0]. Adding
     * the same pair again replaces the old entry and drops its clips. Indices out of range throw
     * ArrayIndexOutOfBoundsException.
     */
    public LaneCamera addCameraToLane(int laneNumber, int cameraId) {
        LaneCamera result = new LaneCamera();
        laneCameras[laneNumber - 1][cameraId] = result;
        return result;
    }

    /**
     * Answers false instead of throwing for out-of-range indices or before initLaneCameras.
     */
    public boolean hasLaneCamera(int laneNumber, int cameraId) {
        try {
            return getLaneCamera(laneNumber, cameraId) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public LaneCamera getLaneCamera(int laneNumber, int cameraId) {
        return laneCameras[laneNumber - 1][cameraId];
    }

    /**
     * Returns the live row, not a copy. Unlinked cameras are null entries.
     */
    public LaneCamera[] getCamerasForLane(int laneNumber) {
        return laneCameras[laneNumber - 1];
    }

    /**
     * Camera ids come out in ascending order, e.g. a lane linked to cameras 0 and 2 of 3 gives [0,
     * 2]. A lane with no cameras gives an empty array.
     */
    public int[] getCamerasIdsForLane(int laneNumber) {
        ArrayList<Integer> cams = new ArrayList<Integer>();

        for(int cameraId = 0; cameraId < laneCameras[laneNumber - 1].length; cameraId++) {
            if (hasLaneCamera(laneNumber, cameraId))
                cams.add(cameraId);
        }

        int[] result = new int[cams.size()];

        int idx = 0;
        for (Integer i : cams) {
            result[idx ++] = i;
        }

        return result;
    }

    /**
     * Lane numbers come out 1-based and ascending. An unknown cameraId gives an empty array rather
     * than an exception.
     */
    public int[] getLaneIdsForCamera(int cameraId) {
        ArrayList <Integer> lanes = new ArrayList<Integer>();

        for(int laneNumber = 1; laneNumber < laneCameras.length + 1; laneNumber++) {
            if (hasLaneCamera(laneNumber, cameraId))
                lanes.add(laneNumber);
        }

        int[] result = new int[lanes.size()];

        for(int i = 0; i < lanes.size(); i++) {
            Integer lc = lanes.get(i);

            result[i] = lc;
        }

        return result;
    }

    /**
     * Fixed at 3000 ms and not read from the properties.
     */
    public long mainThreadCycleTime() {
        return 3000;
    }

    /** True if wimshot will run in "test mode" */
    public boolean testMode() {
        return testMode;
    }

    /** Fully qualified classname for external event handler */
    public String getExternalEventHandlerClassname() {
        return externalEventHandler;
    }

    /** Outlink details */
    public UploadConfiguration getUplink() {
        return output;
    }

    /** Details of the device used to monitor passing vehicles */
    public MonitoringDeviceConfiguration getMonitoringDevice() {
        return device;
    }

    /** Details of **TRAP** triggers */
    public File getTrapRules () {
        return trapFile;
    }

    /** Get the details for the requested camera
     * @param cameraIdx Index in range 0..cameras-1
     * @return configuration for the camera
     */
    public CameraConfiguration getCamera (int cameraIdx) {
        return cameras[cameraIdx];
    }

    /**
     * Get the abs path to the temp directory
     * */
    public File getTempDirectory () {
        return tempDir;
    }
    
    /**
     * Get the abs path to wimshot base dir
     * */
    public File getHomeDirectory () {
        return homeDir;
    }
    
    /**
     * get the Logging directory
     * */
    public File getLogDirectory (){
        return logDir;
    }
    // <editor-fold defaultstate="collapsed" desc="Filter details">
    public class ImageFilter {
    }
    
    public class LaneCamera {
        // Array of quadrants how the front end of the vehicle is being thumbnailed
        private int[] clip_quadrants = new int[4];

        // How many of the above should be clipped (0=No clipping will be performed)
        private int numberOfQuadrants = 0;

        public boolean usesClips() {
            return numberOfQuadrants > 0;
        }

        /**
         * Holds at most 4 clips; a fifth throws ArrayIndexOutOfBoundsException. Duplicate
         * quadrants are kept.
         */
        public void addClip(int quadrant) {
            clip_quadrants[numberOfQuadrants] = quadrant;
            numberOfQuadrants ++;
        }

        public int getNumberOfClipQuadrants() {
            return numberOfQuadrants;
        }

        public int getClipQuadrant(int idx) {
            return clip_quadrants[idx];
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Monitoring Device Configuration">
    public class MonitoringDeviceConfiguration {
        public String description;
        public String format;
        public String source;
        public String config; // e.g. commport=COM1;baud=9600
        public int samplefreq;
        public long clockoffset;
        public String username;
        public String password;

	// True if the IP address/COM information in this object represents
	// and IP address location
	public boolean isIPAddress() {
	    // If source is null then return false
	    if(source == null)
		return false;
	    
	    // Any config without a "commport" key counts as an IP address, including an empty config.
	    // A null config throws NullPointerException.
	    HashMap <String, String> config = configToMap ();
	    
	    return !config.containsKey("commport");
	}

	// Fetch COM information from this configuration
	// @param defaultBaudRate the "normal" baud rate to
	// use on the device
	// @returns String representation of COM address, and baud rate
	// @throws NullPointerException there was no COM information at all
	public String[] configToStandardCOMAndBaud (int defaultBaudRate) throws NullPointerException {
	    HashMap <String, String> config = configToMap ();

	    // A missing commport makes get return null, so toString raises the declared
	    // NullPointerException.
	    String comm = config.get ("commport").toString ();

	    int baudRate = defaultBaudRate;

	    // Baud rate is not mandatory
	    try {
		// A missing or non-numeric baud keeps defaultBaudRate.
		baudRate = Integer.parseInt (config.get ("baud").toString ());
	    }
	    catch (Exception ignore) {}

	    String[] result = new String[2];
	    result[0] = comm;
	    result[1] = Integer.toString (baudRate);

	    return result;
	}

	/** A config with semicolons, and key value pairs (key=value) into a map. */
	public HashMap <String, String> configToMap () {
	    HashMap <String, String> result = new HashMap <String, String> ();

	    StringTokenizer st = new StringTokenizer (config, ";");
	    while (st.hasMoreTokens ()) {
		String tk = st.nextToken ();
		// Every token must contain '='; without one, pos is -1 and substring throws. Values split
		// at the first '=' only. "commport=COM1;;baud=9600" gives {commport=COM1, baud=9600},
		// since empty segments are skipped. A repeated key keeps the last value.
		int pos = tk.indexOf ('=');
		String name = tk.substring (0, pos);
		String value = tk.substring (pos+1);
		result.put (name, value);
	    }
	    return result;
	}
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Configuration details for uploading vehicle images">
    public class UploadConfiguration {
        public String transferType;
        public String address;
        public String username;
        public String password;
        public String imgdir;
        public String imgformat;
        public String datasourceDir;
        public boolean addbanner = false;
        public String filenamepattern;
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Configuration details for grabbing images from cameras">
    public class CameraConfiguration {
        public String typeId;
        public String description;
        public String source;
        public String config;
        public long initTime = 0;
        public boolean active = true; // set to false if camera is turned off
        public int samplefreq;
        
	// True if the camera is a buffered camera, or on demand camera	
	public boolean isBuffered () {
	    // load defaults samplefreq to -1, which makes a camera on-demand.
	    return samplefreq > 0;
	}
	
	public int logLevel = 0;
    }
    // </editor-fold>
    /** Configuration for uploading data */
    private final UploadConfiguration output = new UploadConfiguration();    
    /** The cameras used to capture vehicle images */
    private CameraConfiguration[] cameras;
    /** Number of lanes being monitored */
    private int numberOfLanes;
    /** Details of the traps/triggers */
    private File trapFile;
    /** Detis of the monitoring device (loop detectors or other) that gives us vehicle detection/readings */
    private MonitoringDeviceConfiguration device= new MonitoringDeviceConfiguration ();
    /** Multi-dimensional array holding camera association with lanes */
    private LaneCamera[][] laneCameras;
    /** The general details of the "site" we're monitoring */
    public TrafficMonitoringStation station;
    /** Filesystem linkages */
    private File homeDir;
    private File tempDir;
    private File logDir;
    /** Info about config file (when it was last modified etc) */
    private long configFileLastModified;
    /** Period for dumping status */
    public long DUMP_STATUS_PERIOD = 60000;
      public String getServiceName () {
        return serviceName;
    }
    public void setServiceName (String s) {
        serviceName = s;
    }

    /**
     * Different or newer?
     */
    public boolean hasChanged (File source) throws Exception {
	// Only a newer timestamp counts. Before any load the stored time is 0, so any existing file
	// reports a change. A missing file has lastModified 0 and never does.
	return source.lastModified() > configFileLastModified;
    }
    public void load(File source) throws Exception {
        load (source, null);
    }
    public void load(File source, ApplicationLogger logger) throws Exception {
	// Taken before reading, so an edit made during or after the read shows up in hasChanged.
	configFileLastModified = source.lastModified ();
        Properties props = new Properties();
        FileInputStream fis = new FileInputStream(source);
        try {
            props.load(fis);
        } finally {
            fis.close();
        }
	
        serviceName = props.getProperty(propertyOffset + "servicename");
        testMode = props.getProperty(propertyOffset + "mode", "live").equalsIgnoreCase("test");
	    externalEventHandler = props.getProperty (propertyOffset + "externaleventhandler");

	// A non-numeric value throws NumberFormatException. Fields assigned above keep their new
	// values, so a failed load leaves the object partly updated.
	numberOfLanes = Integer.parseInt (props.getProperty (propertyOffset + "numberoflanes", "0"));

        setNumberOfCameras(Integer.parseInt (props.getProperty (propertyOffset + "numberofcameras", "0")));

        for(int i = 0; i < cameras.length; i++) {
            cameras[i].typeId = props.getProperty (propertyOffset + "camera." + i + ".typeid", null);
            cameras[i].description = props.getProperty (propertyOffset + "camera." + i + ".description", "None");
            cameras[i].source = props.getProperty (propertyOffset + "camera." + i + ".source", null);
            cameras[i].config = props.getProperty (propertyOffset + "camera." + i + ".config", null);
            cameras[i].initTime = Long.parseLong (props.getProperty (propertyOffset + "camera." + i + ".inittime", "0"));
            // The -1 default marks the camera as on-demand; see isBuffered.
            cameras[i].samplefreq = Integer.parseInt (props.getProperty (propertyOffset + "camera." + i + ".samplefreq", "-1"));   
            cameras[i].active = Boolean.valueOf (props.getProperty (propertyOffset + "camera." + i + ".active", "true"));   
            cameras[i].logLevel = Integer.parseInt (props.getProperty (propertyOffset + "camera." + i + ".loglevel", "0"));
        }

        output.transferType = props.getProperty (propertyOffset + "output.uplinktype", null);
        output.address = props.getProperty (propertyOffset + "output.address", null);
        output.username = props.getProperty (propertyOffset + "output.username", null);
        output.password = props.getProperty (propertyOffset + "output.password", null);
        output.imgdir = props.getProperty (propertyOffset + "output.imgdir", null);
	    output.imgformat = props.getProperty (propertyOffset + "output.imgformat", "jpg");
	    output.datasourceDir = props.getProperty (propertyOffset + "output.datasourcedir", null);
	    output.addbanner = Boolean.valueOf (props.getProperty (propertyOffset + "output.addbanner", "false"));
	    output.filenamepattern = props.getProperty (propertyOffset + "output.filenamepattern", null);

        device.description = props.getProperty (propertyOffset + "monitoringdevice.description", null);
        device.format = props.getProperty (propertyOffset + "monitoringdevice.format", null);
        device.source = props.getProperty (propertyOffset + "monitoringdevice.source", null);
        // Defaults to "" rather than null, so configToMap and isIPAddress work when the key is
        // absent.
        device.config = props.getProperty (propertyOffset + "monitoringdevice.config", "");
        device.samplefreq = Integer.parseInt (props.getProperty (propertyOffset + "monitoringdevice.samplefreq", "2000"));   
        device.clockoffset = Long.parseLong (props.getProperty (propertyOffset + "monitoringdevice.clockoffset", "0"));  
        device.username = props.getProperty (propertyOffset + "monitoringdevice.username", null);
        device.password = props.getProperty (propertyOffset + "monitoringdevice.password", null);

        // Sized only after the camera count is known. Every camera id in a lanecamera value must
        // be below numberofcameras, or the load aborts.
        initLaneCameras(numberOfLanes, cameras.length);
        
        // Lanes are keyed 1..numberoflanes; lanecamera keys beyond that are never read.
        for(int i = 1; i < numberOfLanes + 1; i++) {
            String laneCameraInfo = props.getProperty (propertyOffset + "monitoringdevice.lanecamera." + i, null);

            if (laneCameraInfo != null) {
                StringTokenizer st = new StringTokenizer(laneCameraInfo, ",");

                while (st.hasMoreTokens()) {

                    // A value such as "0,2" links cameras 0 and 2. A token with spaces or letters
                    // throws NumberFormatException.
                    int camId = Integer.parseInt(st.nextToken());

                    LaneCamera lc = addCameraToLane(i, camId);

                    // Fetch any details about image modification.
                    // Anything after the lanecamera location is a list of required filters

                    // init final string e.g. monitoringdevice.lanecamera.2.1.filter.0
                    String fStr = null;

                    // Filters must be numbered from 0 without gaps, and the first missing index
                    // ends the list. Only indices 0..4 are read. A filter naming no quadrant is
                    // skipped. A filter naming several quadrants adds only the lowest one checked.
                    for(int filterId = 0; filterId < 5; filterId++) {
                        fStr = propertyOffset + "monitoringdevice.lanecamera." + i + "." + camId + ".filter." + filterId;

                        String laneCameraFilterInfo = props.getProperty(fStr, null);

                        if (laneCameraFilterInfo == null)
                            break;

                        if (laneCameraFilterInfo.indexOf("quadrant0") >= 0) {
                            lc.addClip (0);
                        }
                        else if (laneCameraFilterInfo.indexOf("quadrant1") >= 0) {
                            lc.addClip (1);
                        }
                        else if (laneCameraFilterInfo.indexOf("quadrant2") >= 0) {
                            lc.addClip (2);
                        }
                        else if (laneCameraFilterInfo.indexOf("quadrant3") >= 0) {
                            lc.addClip (3);
                        }
                    }

                }
            }
        }

        //station file
        SiteXMLParser parser = new SiteXMLParser ();
        try {
            // stations.xml must sit beside the config file; only the first station parsed is used.
            File stationFile = new File (source.getParentFile (), "stations.xml");
            station = parser.read (stationFile, null).get (0); // expect just the one station
        }
        catch (Exception e) {
            // Any failure, such as a missing file or an empty station list, falls back to a
            // station with numberOfLanes lanes and client id "unknown".
            if (logger != null)
                logger.debug (this, e);
            station = new TrafficMonitoringStation (numberOfLanes);
            station.setClientID ("unknown");
        }


        //trap rules file
        trapFile = new File (source.getParentFile (), "traps.xml");
             
     
    }
    
    /**
     * Writes one "prefix+key=value" line, with null keys and values as empty text. Each line is
     * flushed at once.
     */
    private void println (PrintWriter pw, Object key, Object value) {
        pw.print(propertyOffset);
        pw.print(key != null ? key.toString () : "");
        pw.print('=');
        pw.println (value != null ? value.toString () : "");
	pw.flush ();
    }    
    
    public void write (File source) throws Exception {       
        FileWriter fw = new FileWriter (source);
        PrintWriter pw = new PrintWriter (fw);
        
        //local client/site unique properties
        println(pw, "mode", testMode ? "test" : "live");
        println(pw, "numberoflanes", "" + getNumberOfLanes());
        println(pw, "numberofcameras", "" + numberOfCameras());
        println(pw, "externaleventhandler", externalEventHandler != null ? externalEventHandler : "");

        // Throws NullPointerException if the cameras were never set.
        for(int i = 0; i < cameras.length; i++) {
            println(pw, "camera." + i + ".typeid", "" + cameras[i].typeId);
            println(pw, "camera." + i + ".description", "" + cameras[i].description);
            println(pw, "camera." + i + ".source", "" + cameras[i].source);
            println(pw, "camera." + i + ".config", "" + cameras[i].config);
            println(pw, "camera." + i + ".inittime", "" + cameras[i].initTime);
            println(pw, "camera." + i + ".samplefreq", "" + cameras[i].samplefreq);
            println(pw, "camera." + i + ".active", "" + cameras[i].active);
            println(pw, "camera." + i + ".loglevel", "" + cameras[i].logLevel);
        }
        
        println(pw, "output.uplinktype", "" + output.transferType);
        println(pw, "output.address", "" + output.address);
        println(pw, "output.username", "" + output.username);
        println(pw, "output.password", "" + output.password);
        println(pw, "output.imgdir", "" + output.imgdir);
	    println(pw, "output.imgformat", "" + output.imgformat);
	    println(pw, "output.datasourcedir", "" + output.datasourceDir);
	    println(pw, "output.addbanner", "" + output.addbanner);
	    println(pw, "output.filenamepattern", "" + output.filenamepattern); 

        println(pw, "monitoringdevice.description", "" + device.description);
        println(pw, "monitoringdevice.format", "" + device.format);
        println(pw, "monitoringdevice.source", "" + device.source);
        println(pw, "monitoringdevice.config", "" + device.config);
        println(pw, "monitoringdevice.samplefreq", "" + device.samplefreq);
        println(pw, "monitoringdevice.clockoffset", "" + device.clockoffset);        
       

        // A lane linked to cameras 0 and 2 writes "lanecamera.1=0,2" after the prefix. A lane with
        // none writes an empty value, which load reads back as no cameras.
        for(int lane = 1; lane < numberOfLanes + 1; lane++) {        	
        	String laneCameraInfo = "";
        	int []cids = getCamerasIdsForLane(lane);
        	
        	if (cids.length > 0)
        	    laneCameraInfo += cids[0];    
        	        
        	        
        	for (int c = 1; c < cids.length; c++) {
        		laneCameraInfo += "," + cids[c]; 
        	}        	
                	
        	println(pw, "monitoringdevice.lanecamera." + lane, "" + laneCameraInfo);
        }

        // The PrintWriter wraps fw and flushes every line, so closing fw is enough.
        fw.flush ();
        fw.close ();
    }
    
    @Override
    public String toString() {
        return "configuration";
    }
}
