/*
 * Loads a configuration file, initialises a camera object for the first active camera whose type
 * id is vfw or v4l, and then hands out single images from it.
 */
package com.wellalin.wimshot.systest;

import com.wellalin.wimshot.ApplicationLogger;
import com.wellalin.wimshot.Configuration;
import com.wellalin.wimshot.video.LiveVideoCamera;

import java.awt.Image;
import java.io.File;

/**
 * Grabs frames from the first active JMF camera (typeid vfw or v4l) of a WIMShot configuration,
 * through the same JMF path as {@link LiveVideoCamera}.
 */
public class SampleGrabber {
  private LiveVideoCamera camera = new LiveVideoCamera();

  public SampleGrabber(String configPath) throws Exception {
    // Made absolute so getParentFile works for a bare relative name; Configuration receives the
    // folder two levels up.
    File configFile = new File(configPath).getAbsoluteFile();
    Configuration config = new Configuration(null, configFile.getParentFile().getParentFile().getPath());
    config.load(configFile);
    for (int i=0; i<config.numberOfCameras(); i++) {
      Configuration.CameraConfiguration cameraConfig = config.getCamera(i);
      // Only the first match is used, initialised with its index in the configuration.
      if (cameraConfig.active && ("vfw".equals(cameraConfig.typeId) || "v4l".equals(cameraConfig.typeId))) {
        camera.doInit(new ApplicationLogger(), i, cameraConfig);
        return;
      }
    }
    throw new Exception("No active vfw/v4l camera in " + configPath);
  }

  public Image getImage() throws Exception {
    return camera.takePhoto(0);
  }
}
