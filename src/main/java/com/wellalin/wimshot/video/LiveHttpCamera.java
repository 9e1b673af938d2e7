/*
 * Camera that fetches a fresh image from its source URL on every request, ignoring the requested
 * time.
 */
package com.wellalin.wimshot.video;

import com.wellalin.pollingsystem.TPSHttpUtils;
import com.vaultagemedia.io.HttpUtils;

import java.awt.Image;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Camera that fetches each image over HTTP from the configured source.
 */
public class LiveHttpCamera extends Camera {

  @Override
  public boolean canBuffer() {
    return false;
  }

  @Override
  public void doInit(String name) throws Exception {
    HttpUtils http = TPSHttpUtils.getHttpUtils();
    // Test request at start-up; the response is discarded, and any exception propagates out of
    // doInit.
    http.get(getSource(), null);
  }

  @Override
  public String getInfo() {
    return "Simple IP camera @ " + super.getSource();
  }

  @Override
  public void stop() {
    
  }

  @Override
  public Image takePhoto(long _time) throws Exception {
    HttpUtils http = TPSHttpUtils.getHttpUtils();
 
    InputStream is = http.get(getSource(), null);
    try {
      // ImageIO.read returns null when no reader fits the data, and the finally closes the stream
      // either way.
      return ImageIO.read(is);
    } finally {
      is.close();
    }
  }

}
