/*
 * Adds capability flags to the camera device manufacturing info: status, real-time and quick
 * polling default to false, and setSupportedOperations sets the time and download flags together.
 */
package com.wellalin.pollingsystem;

import com.wellalin.wimshot.TrafficCameraMonitoringDevice;

public class TrafficLoggerInfo extends TrafficCameraMonitoringDevice.DeviceManufacturingInfo {
    public TrafficLoggerInfo(String desc, String man, String ver) {
        super(desc, man, ver);
    }

    public boolean supports_getLoggerStatus = false;
    public boolean supports_SetTime, supports_DownloadFiles;
    public boolean supports_Realtime = false;
    public boolean supports_QuickPolling = false;

    public void setSupportedOperations(boolean setTime, boolean downloadFile) {
        supports_SetTime = setTime;
        supports_DownloadFiles = downloadFile;
    }
}
