/*
 * Base for camera drivers: the final doInit stores the logger, index and configuration, then hands
 * the configured source to the subclass's own doInit. The description, source and configuration
 * getters read that stored configuration, so they depend on the final doInit having run. Debug
 * output is written only when the camera's log level is at least 3.
 */
package com.wellalin.wimshot.video;

import com.wellalin.wimshot.ApplicationLogger;
import com.wellalin.wimshot.Configuration;

import java.awt.Image;

/**
 * Abstract superclass for programmed camera interface.
 * Each class derived from Camera must have a default constructor.
 */
public abstract class Camera {
  private ApplicationLogger logger; 
  private int cameraid;
  private Configuration.CameraConfiguration config;
  
  public final void doInit(ApplicationLogger _logger, int _cameraId, Configuration.CameraConfiguration _config) throws Exception {
    logger = _logger;
    cameraid = _cameraId;
    config  = _config;
    
    doInit(_config.source);
  }
  
  public abstract void doInit(String _source) throws Exception;
  public abstract void stop();
  public abstract Image takePhoto(long _time) throws Exception;
  public abstract boolean canBuffer();
  public abstract String getInfo();

  public final String getDescription() {
    return config.description;
  }

  public final String getSource() {
    return config.source;
  }
  
  public final String getConfiguration() {
    return config.config;
  }
  
  public final int getIndex() {
    return cameraid;
  }
  
  protected void debug(String _message) {
    if (config.logLevel>=3) logger.debug(this, _message);
  }
  
  @Override
  public final String toString() {
    return "camera_" + cameraid;
  }
}
