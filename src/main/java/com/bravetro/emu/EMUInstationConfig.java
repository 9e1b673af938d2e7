/*
 * Loads a Java properties file into a kill-switch file, an optional station-lookup class name and
 * one listener config per port named in "tdcinstation.port". load reads the file, hands the
 * properties to setAll, then records the file's modification time. setAll reads each listener's
 * settings from keys prefixed "tdcinstation.<port>." and stores the listener in a map keyed by
 * port. The messagesDir object, getListener, getPortConfig and listeners all read that same map.
 */
package com.bravetro.emu;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The configuration properties file
 *
 */
public class EMUInstationConfig {

    /**
     * Set only by load, from the file's time; a config filled by setAll alone keeps 0.
     */
    public long lastModified;
    /**
     * Keyed by port, so a port listed twice keeps only the config added last.
     */
    private Map<Integer, EMUInstationListenerConfig> listeners = new HashMap<>();

    public File killSwitchFile;
    public String stationLookupClassname;

    /**
     * An inner-class instance that reads this config's listener map at call time, so it sees
     * listeners added after it was built.
     */
    public final EMUInstationMessages messagesDir = new EMUInstationMessages();

    /**
     * Name of the lock file that stops a second instance from running
     */
    public static final String lockFilename = "PID";

    /**
     * Internal reference to state
     */
    private Properties props;

    /**
     * The stream is closed in the finally block even when parsing fails; setAll then throws
     * IOException if the master switch key is absent.
     */
    public static EMUInstationConfig load(File file) throws IOException {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(file);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        EMUInstationConfig result = new EMUInstationConfig();
        result.setAll(p);
        result.lastModified = file.lastModified();
        return result;
    }

    /**
     * The properties are kept before validation, so getProperty works afterwards even if this
     * throws.
     */
    public void setAll(Properties p) throws IOException {
        this.props = p;

        String masterswitchfile = p.getProperty("tdcinstation.masterswitchfile");
        if(masterswitchfile == null)  {
            throw new IOException("tdcinstation.masterswitchfile was null");
        }
        this.killSwitchFile = new File(masterswitchfile);
        this.stationLookupClassname = p.getProperty("tdcinstation.stationlookup.classname", null);

        String portsStr = p.getProperty("tdcinstation.port");
        if(portsStr == null) {
            // An absent port list becomes an empty string, so splitInt never gets null.
            portsStr = "";
        }
        int[] ports = RawFmtUtils.splitInt(portsStr, ',');
        for(int port : ports) {
            // For port 5000 the keys read are "tdcinstation.5000.name", "tdcinstation.5000.logdir"
            // and so on.
            String propOffset = "tdcinstation." + port + ".";

            EMUInstationListenerConfig listener = addListener(port, p.getProperty(propOffset + "name"));
            // parseBoolean gives false for a missing value and true only for "true" in any case.
            listener.logToConsole = Boolean.parseBoolean(p.getProperty(propOffset + "logtoconsole"));
            // getFile yields null when the key is absent or the directory's parent does not exist.
            listener.logDir = getFile(p, propOffset + "logdir");
            listener.destinationDir = getFile(p, propOffset + "gcdir");
            listener.messagesDir = getFile(p, propOffset + "messagesdir");
            // Optional settings
            try {
                String b = p.getProperty(propOffset + "createfile.normal");
                // Only a present key overrides the field's default (false here, true for the RT
                // flag); any text other than "true" gives false.
                if(b != null) listener.addFileNormal = Boolean.valueOf(b);
            } catch(Exception ignored) {
            }
            try {
                String b = p.getProperty(propOffset + "createfile.rt");
                if(b != null) listener.addFileRT = Boolean.valueOf(b);
            } catch(Exception ignored) {
            }
            try {
                // A missing or non-numeric value throws inside parseLong and is swallowed, leaving
                // gcProjectID at 0.
                listener.gcProjectID = Long.parseLong(p.getProperty(propOffset + "gc.projectid"));
            } catch(Exception ignored) {

            }
            listener.stationLookupConfig = p.getProperty(propOffset + "stationlookup.config", null);
        }
    }

    /**
     * Returns null when the key is absent or the parent of the absolute path does not exist;
     * otherwise creates the directory itself. For "/data/logs/5000", with /data/logs present, 5000
     * is created.
     */
    private File getFile(Properties p, String name) {
        String gcDir = p.getProperty(name);
        if(gcDir == null) {
            return null;
        }
        File result = new File(gcDir);
        if(result.getAbsoluteFile().getParentFile().exists()) {
            result.mkdirs();
            return result;
        } else {
            return null;
        }
    }

    /**
     * Replaces any config already stored for the same port.
     */
    public EMUInstationListenerConfig addListener(int port, String name) {
        EMUInstationListenerConfig result = new EMUInstationListenerConfig(port, name);
        listeners.put(port, result);
        return result;
    }

    /**
     * Returns null for a port that was never added.
     */
    public EMUInstationListenerConfig getListener(int port) {
        return listeners.get(port);
    }

    public Iterable<EMUInstationListenerConfig> getPortConfig() {
        return listeners.values();
    }

    /**
     * Reads the properties kept by setAll, so setAll must have run first.
     */
    public String getProperty(String key) {
        return props.getProperty(key);
    }

    /**
     * Looks up the messages directory of each listening port
     *
     */
    public class EMUInstationMessages implements EMUInstationMessageFileQueries.MessagesDirInterface {

        private EMUInstationMessages() {
            super();
        }

        @Override
        public File getMessagesDir(int port) {
            // The port must have been added by setAll or addListener, since getListener gives null
            // otherwise.
            return getListener(port).messagesDir;
        }
    }

    /**
     * Configuration for each EMU listener
     *
     */
    public class EMUInstationListenerConfig {

        /**
         * Private, so configs are created only through addListener and always end up in the map.
         */
        private EMUInstationListenerConfig(int portNumber, String name) {
            super();
            this.port = portNumber;
            this.portName = name;
        }

        public long gcProjectID;
        public String stationLookupConfig;
        public final int port;
        public final String portName;
        public File logDir;
        public boolean logToConsole = false;
        public File destinationDir;
        public boolean addFileNormal = false;
        public boolean addFileRT = true;
        public File messagesDir;
    }

    /**
     * Return the EMU configuration for each listening port
     */
    public Iterable<EMUInstationListenerConfig> listeners() {
        // The same live view of the map's values that getPortConfig returns.
        return listeners.values();
    }
}
