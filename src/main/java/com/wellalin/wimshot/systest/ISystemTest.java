package com.wellalin.wimshot.systest;

import com.wellalin.wimshot.ApplicationLogger;
import com.wellalin.wimshot.Configuration;
import com.wellalin.wimshot.video.CameraStudio;

/**
 * Interface for system tests.
 * A system test verifies that the physical hardware and other system infrastructure is working 
 * according to the application requirements. I.e. the hardware, drivers and software must be properly
 * interfaced with one another.
 */
public interface ISystemTest {
  /**
   * Times _numberOfPhotographs captures per camera and keeps the photos taken.
   */
  public void fullCameraTest(Configuration _config,
                             CameraStudio _cameras, 
                             int _numberOfPhotographs,
                             ApplicationLogger _logger) throws Exception;
  /**
   * Takes one photo from each active camera and saves it as a quick check.
   */
  public void shortCameraTest(Configuration _config, 
                              CameraStudio _cameras,
                              ApplicationLogger _logger) throws Exception;
}
