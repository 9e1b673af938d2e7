/*
 * Wraps a camera that cannot buffer with a background thread that captures frames at a fixed rate
 * into a ring of time-stamped images. doInit initialises the source and starts the thread, and
 * stop ends both. A positive requested time returns the buffered frame closest to it; any other
 * time goes straight to the source.
 */
package com.wellalin.wimshot.video;

import com.wellalin.wimshot.ThrowException;

import java.awt.Image;

/**
 * Wrapper class for any kind of Camera object.
 * Stores any or all images taken by the camera in a FIFOBuffer.
 * May work as a replacement to a LiveVideoCamera 
 */
public class BufferedCamera extends Camera {
  private Camera           source;
  private ImageFIFOBuffer  buffer;
  private long             cycleTime;
  private CameraThread     thread;
  
  public BufferedCamera(Camera _source, long _bufferTime, int _frameRatePerSecond) throws Exception {
    if (_source.canBuffer()) {
      ThrowException.cannotDoubleBufferCamera(_source);
    }
    
    buffer     = new ImageFIFOBuffer();
    // Frame count and cycle both truncate: 2000 ms at 30 fps gives 60 frames and 33 ms between
    // captures. A count above 100 makes init throw, and a zero rate divides by zero.
    int numberOfFrames = (int)(_bufferTime * _frameRatePerSecond / 1000);
    cycleTime = 1000/_frameRatePerSecond; // time between images; milisec.
    
    buffer.init(numberOfFrames);
    
    source     = _source;
  }

  @Override
  public void doInit(String name) throws Exception {
    source.doInit(name);
    thread = new CameraThread(source, buffer, cycleTime);
    thread.start();    
  }

  @Override
  public void stop() {
    thread.requestStop();
    source.stop();
  }

  @Override
  public boolean canBuffer() {
    return true;
  }

  @Override
  public Image takePhoto(long _time) throws Exception {
    if (_time>0) {
      return (Image)buffer.nearest(_time);
    } else {
      return source.takePhoto(0);
    }
  }

  @Override
  public String getInfo() {
    return source.getInfo();
  }
  
  private static class CameraThread extends Thread {
    private Camera           camera;
    private ImageFIFOBuffer  buffer;
    private long             timeBetweenImages;
    private long             lastImageTime;
    private boolean          continueTakingPhotos = true;
    
    public CameraThread(Camera _camera, 
                        ImageFIFOBuffer _buffer, 
                        long _timeBetweenImages) throws Exception {
      
      camera = _camera;
      buffer = _buffer;
      timeBetweenImages = _timeBetweenImages;
    }
    
    public void run() {
      continueTakingPhotos = true;
      while(continueTakingPhotos) {
        try {
          lastImageTime     = System.currentTimeMillis();
          buffer.add(lastImageTime, camera.takePhoto(0));
          
          // Sleeps only for what remains of the cycle: with a 40 ms cycle and a 15 ms capture it
          // waits 25 ms, while a slower capture starts the next one at once. Exceptions are
          // swallowed, so the loop keeps running.
          long waitFor = timeBetweenImages - (System.currentTimeMillis() - lastImageTime);
          if (waitFor>0) sleep(waitFor);
        } catch (Exception ex) {
        }
      }
    }
    
    public void requestStop() {
      continueTakingPhotos = false;
    }
  }
}
