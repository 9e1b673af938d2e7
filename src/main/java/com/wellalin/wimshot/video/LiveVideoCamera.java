/*
 * Camera over a JMF capture device named by its source. doInit looks the device up, creates and
 * starts a realized player and obtains its frame-grabbing control. takePhoto uses that control to
 * grab the current frame, ignoring the requested time.
 */
package com.wellalin.wimshot.video;

import com.wellalin.wimshot.ThrowException;

import java.awt.Image;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Manager;
import javax.media.Player;
import javax.media.control.FrameGrabbingControl;
import javax.media.format.VideoFormat;
import javax.media.util.BufferToImage;

/**
 * Implementation over the Java Media Framework 
 */
public class LiveVideoCamera extends Camera {
  private CaptureDeviceInfo deviceInfo;
  private Player             player;
  private FrameGrabbingControl frameGrabber;
  
  @Override
  public void doInit(String device) throws Exception {
    deviceInfo  = CaptureDeviceManager.getDevice(device);
    // An unknown device name is reported through ThrowException with this camera's index.
    if (deviceInfo==null) ThrowException.cameraDeviceNotConnected(getIndex(), device);
    
    player      = Manager.createRealizedPlayer(deviceInfo.getLocator());
    player.start();
    frameGrabber = (FrameGrabbingControl)player.getControl("javax.media.control.FrameGrabbingControl");
  }
  
  public void stop() {
    player.close();
    player.deallocate();
  }

  public Image takePhoto(long _atTime) throws Exception {
    Buffer buf = frameGrabber.grabFrame();
    // The converter is built from each frame's own format, so it follows whatever format the
    // grabbed buffer reports.
    BufferToImage bti = new BufferToImage((VideoFormat)buf.getFormat());
    return bti.createImage(buf);
  }

  public boolean canBuffer() {
    return false;
  }

  public String getInfo() {
    return deviceInfo.toString();
  }
}
