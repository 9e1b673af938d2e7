/*
 * Registry of the supported device types: each constant holds a display description, two
 * visibility flags and up to three fully qualified class names (logger, camera, real-time logger),
 * stored only as strings. The static query methods walk every constant in declaration order, since
 * EnumSet iterates by ordinal, filter on those fields, and return constant names as identifiers.
 * Nothing here loads or instantiates the named classes, so a misspelt class name only shows up
 * wherever the string is later used.
 */
package com.wellalin.pollingsystem;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum TrafficLoggerFactoryHelper {
    /**
     * Arguments follow the constructor order (description, logger public, camera public, logger
     * class, camera class, real-time class), not field order; for culway that reads "Culway",
     * logger public, camera public, a logger class, a camera class and no real-time class.
     */
    canoga("Canoga", true, false, "com.quamemex.canoga.polling.CanogaLogger", null, null),
    culway("Culway", true, true, "com.dorlevio.culway.CulwayPollingLogger", "com.wellalin.wimshot.CulwayMonitoringDevice", null),
    wimmspidr(null, true, true, "com.eesy.wimmspidr.WIMMSPIDRLogger", "com.eesy.wimmspidr.WIMMSPIDRMonitoringDevice", null),
    transmetricrandom(null, true, true, "com.wellalin.pollingsystem.SimulatedTrafficLogger", "com.wellalin.wimshot.WellalinRandomVehicleMonitoringDevice", null),
    transmetricxml(null, false, true, null, "com.wellalin.wimshot.WellalinXMLFileMonitoringDevice", null),
    tirtl("Tirtl", true, true, "com.mibevia.tirtl.TirtlLogger", "com.wellalin.wimshot.TirtlMonitoringDevice", null),
    tirtlnet("Tirtlnet", true, false, "com.mibevia.tirtl.TirtlNetPollingLogger", null, null),
    imgurl(null, true, false, "com.wellalin.pollingsystem.TrafficImageUrlLogger", null, null),
    gammant(null, true, true, "com.cyraren.gammant.polling.GammaNTPollingLogger", "com.wellalin.wimshot.TimeMarkGammaNTComMonitoringDevice", null),
    email(null, false, false, "com.wellalin.pollingsystem.email.EmailLogger", null, null),
    irdimgftp(null, true, false, "com.belrivio.polling.VehicleImageFTPLogger", null, null),
    hitrac100("Hitrac 100", false, true, null, "com.wellalin.wimshot.HiTrac100MonitoringDevice", null),
    hestia("ECM Hestia", true, true, "com.welrivex.hestia.polling.HestiaPollingLogger", "com.wellalin.wimshot.HestiaMonitoringDevice", null),
    viper("Viper", true, false, "com.rallavik.viper.ViperLogger", null, null),
    phoenix("Diamond Phoenix", true, false, "com.oblario.polling.PhoenixPollingLogger", null, null),
    rr3("Diamond Road Runner III", true, false, "com.oblario.rr3.polling.RR3PollingLogger", null, null),
    ftp("FTP", true, false, "com.wellalin.ftp.polling.FTPPollingLogger", null, null),
    sftp("sFTP", true, false, "com.wellalin.sftp.polling.SftpPollingLogger", null, null),
    peekadr("Peek ADR", true, false, "com.caldelio.adr.polling.PeekADRPollingLogger", null, null),
    peekwim("Peek WIM", true, false, "com.caldelio.adr.polling.PeekADRPollingLoggerPVR", null, null),
    snaps("Snaps", true, false, null, null, "com.pelvitia.snaps.SnapsLogger"),
    trafficorder(null, true, false, "gov.obdeza.traffic.trafficorder.polling.TrafficorderLogger", null, null),
    tstemplate(null, true, false, "com.wellalin.downloadts.TrafficServerTemplateResults", null, null),
    tsstation(null, true, false, "com.wellalin.downloadts.TrafficServerStationData", null, null),
    smartsensorHD("Ellarex SSHD", true, false, "com.ellarex.smartsensorhd.polling.SmartSensorHDPollingLogger", null, null),
    tdcemu("Q-Free EMU", false, false, "com.bravetro.emu.EMUInstationPollingLogger", null, null),
    speedlane("Houston Radar Speedlane", false, false, null, null, null),
    mc5600("Metrocount 5600", false, false, null, null, null),
    scdottpas(null, false, false, "com.tpas.webservice.RTWebScraperService", null, null),
    isincdataw3("IRD Inc", true, false, "com.belrivio.polling.IRDiSINCW3DataPollingLogger", null, null),
    isincdataw4("IRD Inc", true, false, "com.belrivio.polling.IRDiSINCW4DataPollingLogger", null, null),
    isinciamgew3("IRD Inc", true, false, "com.belrivio.polling.IRDiSINCIW3ImagePollingLogger", null, null),
    isincimagew4("IRD Inc", true, false, "com.belrivio.polling.IRDiSINCIW4ImagePollingLogger", null, null),
    gcrelay("GEOCOUNTS Relay", true, false, "com.wellalin.relay.polling.RelayPollingLogger", null, null),
    alnoto("Alnoto", true, false, "com.alnoto.wimlogger.polling.AlnotoWIMPollingLogger", null, null);

    /**
     * The id is the constant name exactly as declared, case included (e.g. "smartsensorHD"), so
     * renaming a constant changes every id these methods return.
     */
    public final String getId() {
        return name();
    }

    /**
     * Get a list of all the polling device types from the factory
     */
    public static Set<String> getPollingDeviceTypes() {
        // Only a non-null logger class counts, and the visibility flags are ignored: email is
        // included although its logger flag is false, while snaps (real-time class only) and
        // hitrac100 (camera class only) are left out. The HashSet keeps no order.
        HashSet<String> result = new HashSet<>();

        EnumSet<TrafficLoggerFactoryHelper> entries = EnumSet.allOf(TrafficLoggerFactoryHelper.class);
        for (TrafficLoggerFactoryHelper e : entries) {
            if (e.loggerClassName != null) {
                result.add(e.getId());
            }
        }
        return result;
    }

    /**
     * Get a list of all the public entries from the factory
     */
    public static List<String> listEntries(String userName) {
        // An entry qualifies if either flag is true, whether or not it names any class, so
        // transmetricxml (camera flag only) is listed while speedlane and mc5600 (both flags
        // false) are not.
        ArrayList<String> result = new ArrayList<>();

        EnumSet<TrafficLoggerFactoryHelper> entries = EnumSet.allOf(TrafficLoggerFactoryHelper.class);
        for (TrafficLoggerFactoryHelper e : entries) {
            if (e.isLoggerPublic || e.isCameraPublic)
                result.add(e.getId());
        }
        return result;
    }

    public static String[] getAllTrafficMonitoringDeviceIds() {
        ArrayList<String> list = new ArrayList<>();

        EnumSet<TrafficLoggerFactoryHelper> entries = EnumSet.allOf(TrafficLoggerFactoryHelper.class);
        for (TrafficLoggerFactoryHelper e : entries) {
            // Both the camera flag and a camera class name are required; transmetricxml qualifies
            // even though it has no logger class.
            if (e.isCameraPublic && e.cameraClassName != null)
                list.add(e.getId());
        }

        // The array is sized exactly to the list, so toArray fills it in declaration order.
        String[] result = new String[list.size()];
        list.toArray(result);
        return result;
    }

    public static List<String> listTrafficLoggers() {
        List<String> result = new ArrayList<>();

        EnumSet<TrafficLoggerFactoryHelper> entries = EnumSet.allOf(TrafficLoggerFactoryHelper.class);
        for (TrafficLoggerFactoryHelper e : entries) {
            // Both conditions must hold: email is dropped because its flag is false, and snaps
            // because its logger class is null.
            if (e.isLoggerPublic && e.loggerClassName != null)
                result.add(e.getId());
        }
        return result;
    }

    /**
     * Holds the description returned by getDescription; it is not unique, since the four IRD
     * entries all use "IRD Inc".
     */
    public final String onTUPIAddStation;
    public final String loggerClassName;
    public final String rtLoggerClassName;
    public final boolean isLoggerPublic;
    public final String cameraClassName;
    public final boolean isCameraPublic;

    TrafficLoggerFactoryHelper(String onTUPIAddStation, boolean isLoggerPublic, boolean isCameraPublic, String loggerClassName, String cameraClassName, String rtClassName) {
        this.onTUPIAddStation = onTUPIAddStation;
        this.isLoggerPublic = isLoggerPublic;
        this.isCameraPublic = isCameraPublic;
        this.loggerClassName = loggerClassName;
        this.cameraClassName = cameraClassName;
        this.rtLoggerClassName = rtClassName;
    }

    /**
     * True exactly when a description was given, so the constants constructed with null are
     * hidden.
     */
    public boolean showInTUPI() {
        return onTUPIAddStation != null;
    }

    public String getDescription() {
        return this.onTUPIAddStation;
    }
}
