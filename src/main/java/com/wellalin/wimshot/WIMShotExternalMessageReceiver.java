/*
 * Contract for passing on a vehicle with its last error, violation count and images, after init
 * supplies upload settings, temp directory and logger.
 */
package com.wellalin.wimshot;

import com.wellalin.traffic.common.Vehicle;

import java.awt.Image;
import java.io.File;

public interface WIMShotExternalMessageReceiver {
   public void init(Configuration.UploadConfiguration _uplink, File _tempDir, ApplicationLogger _logger) throws Exception;
   public void close() throws Exception;
   public void receiveVehicle(String _lastError, Vehicle _veh, int _numViolations, Image img[]) throws Exception;
}
