/*
 * Hardware checks for the configured cameras. The short test lists JMF capture devices and saves
 * one live photo per active camera, while the full test measures capture times and saves one photo
 * per measured repetition. Photos go to the temp directory in the uplink image format, named from
 * a shared timestamp prefix, the camera index and a zero-padded photo number. A separate routine
 * times repeated grabs from a sample grabber and then exits the JVM.
 */
package com.wellalin.wimshot.systest;

import com.wellalin.wimshot.ApplicationLogger;
import com.wellalin.wimshot.Configuration;
import com.wellalin.wimshot.ImageTools;
import com.wellalin.wimshot.video.CameraStudio;

import java.awt.Image;
import java.io.File;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.format.YUVFormat;

public class SystemTest implements ISystemTest {
  private ImageTools       imgTools = new ImageTools();
  
  public void shortCameraTest(Configuration _config, CameraStudio _cameras, ApplicationLogger _logger) throws Exception {
    _logger.debug(this, "Short test of " + _config.numberOfCameras() + " cameras");
    // Only logs the YUV-capable capture devices; the test carries on even when none are found.
    testJMF(_logger);

    // One millisecond timestamp shared by every file of this run, so all its photos group under
    // one prefix.
    String fileNameOffset = "test_" + Long.toString(System.currentTimeMillis());
    
    for (int i=0; i<_config.numberOfCameras(); i++) {
      if (_config.getCamera(i).active) {
        Image img = _cameras.takePhoto(i, 0);
        if (img!=null) {
          _logger.debug(this, "Photo taken: "  +  i);
          String fileName = testFileName(fileNameOffset, i, 0, _config.getUplink().imgformat);
          imgTools.saveImage(img, new File(_config.getTempDirectory(), fileName), _config.getUplink().imgformat, true);
        } else {
          _logger.debug(this, "Photo not taken: "  +  i);
        }
      } else {
        _logger.debug(this, "Camera not active: "  +  i);
      }
    }
  }
  
  /**
   * Logs each device the JMF CaptureDeviceManager reports as supporting the given format.
   */
  private void testDevice(Format _format, ApplicationLogger _logger) throws Exception {
    int found = 0;
    for (Object o : CaptureDeviceManager.getDeviceList(_format)) {
      CaptureDeviceInfo info = (CaptureDeviceInfo)o;
      found++;
      _logger.debug(this, "found camera " + info.getName());
    }
  }
  
  private void testJMF(ApplicationLogger _logger) throws Exception {
    testDevice(new YUVFormat(), _logger);
  }
  
  /**
   * Zero-pads the photo id to three digits: 7 gives 007, 42 gives 042 and 123 stays 123, so camera
   * 2, photo 7 with extension jpg yields prefix_camera_2_007.jpg.
   */
  private String testFileName(String _fileNameOffset, int _camera, int _photoId, String _ext) {
    StringBuffer result = new StringBuffer(_fileNameOffset);
    result.append("_camera_");
    result.append(_camera);
    result.append('_');
    if (_photoId<10) result.append('0');
    if (_photoId<100) result.append('0'); 
    result.append(_photoId);
    result.append('.');
    result.append(_ext);
    
    return result.toString();
  }
  
  public void fullCameraTest(Configuration _config, CameraStudio _cameras, int _numberOfPhotographs, ApplicationLogger _logger) throws Exception {
    _logger.debug(this, "Full test of " + _config.numberOfCameras() + " cameras");

    String fileNameOffset = "test_" + Long.toString(System.currentTimeMillis());    
    CameraPerformanceTester cameraTester = new CameraPerformanceTester();
    
    for (int i=0; i<_config.numberOfCameras(); i++) {
      if (!_config.getCamera(i).active) {
        _logger.debug(this, "Camera not active: "  +  i);
        continue;
      }
      _logger.log(this, "Testing camera " + i +  ": " + _cameras.getCamera(i).getDescription());
      // All timed captures run first; the loop below then logs each time and takes a fresh photo
      // for each repetition, so the saved photos are not the timed frames.
      long times[] = cameraTester.testCaptureSpeed(_cameras.getCamera(i), _numberOfPhotographs);
      for (int r=0; r<_numberOfPhotographs; r++) {
        _logger.log(this, i + " " + r + " " + times[r]);

        Image img = _cameras.takePhoto(i, 0);
        _logger.debug(this, "Photo taken: "  +  i);
        String fileName = testFileName(fileNameOffset, i, r, _config.getUplink().imgformat);
        imgTools.saveImage(img, new File(_config.getTempDirectory(), fileName), _config.getUplink().imgformat, true);
        _logger.log(this, "Photo saved: " + fileName);
      }
    }
  }
  
  @Override
  public String toString() {
    return "systemtest";
  }
  
  public void testWithSampleGrabber() throws Exception {
    // Reads a fixed property file path, times 500 grabs and saves only the last image before the
    // JVM exits.
    SampleGrabber sampleGrabber1 = new SampleGrabber("c:\\transmetric\\wimshot\\config\\wimshot.properties");
    
    Image img         = null;
    long  lastImage   = System.currentTimeMillis();
    for (int i=0; i<500; i++) {
      img           = sampleGrabber1.getImage();      
      long imageTime = System.currentTimeMillis()-lastImage;
      System.out.println(i + " " + imageTime);

      lastImage = System.currentTimeMillis();
    }
    
    ImageTools imgTools = new ImageTools();
    imgTools.saveImage(img, "c:\\transmetric\\temp\\camera", "nothing", "jpg");
    
    
    System.exit(0);
  }
}
