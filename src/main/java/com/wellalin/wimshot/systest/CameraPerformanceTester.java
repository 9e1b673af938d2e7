/*
 * Times repeated captures from one camera and returns one duration in milliseconds per repetition;
 * each capture passes zero as the requested time.
 */
package com.wellalin.wimshot.systest;

import com.wellalin.wimshot.video.Camera;

import java.awt.Image;

/**
 * Performs real time measurement of performance of the specified camera
 */
public class CameraPerformanceTester {
  public long[] testCaptureSpeed(Camera _camera, int _repetitions) throws Exception {
    long result[] = new long[_repetitions];
    Image img     = null;
    
    for (int i=0; i<_repetitions; i++) {
      long lastImage    = System.currentTimeMillis();
      img               = _camera.takePhoto(0);
      // Measured with wall-clock milliseconds, so a very fast capture can read as 0.
      result[i]         = System.currentTimeMillis()-lastImage;
    }
    
    return result;
  }
}
