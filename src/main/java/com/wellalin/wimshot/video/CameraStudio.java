/*
 * Builds one camera object for each active configured camera and passes photo requests to it by
 * global index. Type ids are looked up in a small alias table or else used as a class name, then
 * instantiated reflectively and initialised. A camera whose initialisation fails is logged and
 * marked inactive in the configuration, which lane photos and stop then respect. Lane photos
 * combine every active camera mapped to the lane, optionally cut into quadrants.
 */
package com.wellalin.wimshot.video;

import com.wellalin.wimshot.ApplicationLogger;
import com.wellalin.wimshot.Configuration;
import com.wellalin.wimshot.ImageTools;
import com.wellalin.wimshot.ThrowException;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Controller for a number of cameras connected to the Wimshot application 
 */
public class CameraStudio {
  private ImageTools imgTools = new ImageTools();
  private Configuration    config;
  private Camera[]         cameras;
  /**
   * Maps short type ids to camera class names; init fills it.
   */
  private Properties       registeredCameras = new Properties();
  
  
  private void registerStandardCameras() {
    registeredCameras.setProperty("vfw", "com.wellalin.wimshot.video.LiveVideoCamera");
    registeredCameras.setProperty("v4l", "com.wellalin.wimshot.video.LiveVideoCamera");
    registeredCameras.setProperty("transmetricxml", "com.wellalin.wimshot.video.DummyCamera");
    registeredCameras.setProperty("http", "com.wellalin.wimshot.video.LiveHttpCamera");
  }
  
  public void init(ApplicationLogger _logger, Configuration _config) throws Exception {
    config = _config;
    registerStandardCameras();
    
    cameras = new Camera[_config.numberOfCameras()];
    for (int i=0; i<_config.numberOfCameras(); i++) {
      Configuration.CameraConfiguration cameraConfig = _config.getCamera(i); 
      if (cameraConfig.active) {
        if (cameraConfig.typeId==null) ThrowException.formatNotRecognized(null);
        String className = registeredCameras.getProperty(cameraConfig.typeId) ;
        // An unregistered id is taken as a fully qualified class name, which needs a public
        // no-argument constructor for newInstance.
        if (className==null) className = cameraConfig.typeId;
        cameras[i] = (Camera)Class.forName(className).newInstance();

        try {
          cameras[i].doInit(_logger, i, cameraConfig);
          // The settling pause follows only a successful initialisation, because a failure jumps
          // to the catch first.
          if (config.getCamera(i).initTime>0) Thread.sleep(config.getCamera(i).initTime);
        } catch (Throwable _ex) {
          _logger.log(this, _ex);
          // Clearing active in the shared configuration makes takePhotosOfLane and stop skip this
          // camera from then on.
          cameraConfig.active = false;
        }
        
      }
    }
  }
  
  /**
   * Takes a photograph using the global camera number.  
   */
  public Image takePhoto(int _cameraId, long _atTime) throws Exception {
    return cameras[_cameraId].takePhoto(_atTime);
  }

  
  /**
   * Returns the camera with the given global camera number.  
   */
  public Camera getCamera(int _cameraId) {
    return cameras[_cameraId];
  }
  
  /**
   * Takes photographs of all cameras in a specific lane. 
   * Cameras configured with clips contribute their clip quadrants instead of the full image. 
   */
  public Image[] takePhotosOfLane(int _lane, long _atTime) throws Exception {
    // Order follows camera index, then clip order: camera 0 taken whole plus camera 2 clipped to
    // quadrants 1 and 3 gives camera 0's photo, then quadrants 1 and 3 of camera 2. No matching
    // camera gives an empty array.
    ArrayList<Image> result = new ArrayList<Image>();
    
    for (int cameraId=0; cameraId<cameras.length; cameraId++) {
      if (config.hasLaneCamera(_lane, cameraId) && config.getCamera(cameraId).active) {
        Image bigPhoto = cameras[cameraId].takePhoto(_atTime);
        
        if (config.getLaneCamera(_lane, cameraId).usesClips()) {
          // create subportions of the photograph taken
          for (int clipId=0; clipId<config.getLaneCamera(_lane, cameraId).getNumberOfClipQuadrants(); clipId++) {
            int clipQuadrant = config.getLaneCamera(_lane, cameraId).getClipQuadrant(clipId);
            Image img = imgTools.getQuadrant(bigPhoto, clipQuadrant);
            result.add(img);
          }
        } else {
          // full photograph to be included
          result.add(bigPhoto);
        }
      }

    }
    
    Image[] img = new Image[result.size()]; 
    for (int i=0; i<result.size(); i++) {
      img[i] = result.get(i);
    }
    
    return img;
  }

  public void stop() {
    for (int cameraId=0; cameraId<config.numberOfCameras(); cameraId++) {
      if (config.getCamera(cameraId).active) {
        cameras[cameraId].stop();
      }
    }
  }
}
