/*
 * Fixed-size ring of time-stamped images: add overwrites the oldest slot in turn, and nearest
 * scans every slot for the timestamp closest to the requested one. init resets the ring and
 * rejects sizes above MAX_SIZE, and the constructor starts with ten slots.
 */
package com.wellalin.wimshot.video;

/**
 * Buffer storage of time + image combinations. 
 * Access is synchronized to give a bit of multithreading safety.
 */
public class ImageFIFOBuffer {
  public int       MAX_SIZE = 100;
  private long[]   timeIndex;
  private Object[] images;
  private int      currentIndex;
  
  public ImageFIFOBuffer() {
    try { 
      init(10);
    } catch (Exception ex) {
      
    }
  }
  
  public void init(int _size) throws Exception {
    if (_size>MAX_SIZE) throw new ArrayIndexOutOfBoundsException(_size);
    timeIndex    = new long[_size];
    images       = new Object[_size];
    currentIndex = 0;
  }
  
  public synchronized void add(long _time, Object _img) {
    timeIndex[currentIndex] = _time;
    images[currentIndex]    = _img;
    
    currentIndex++;
    if (currentIndex>=timeIndex.length) currentIndex = 0;
  }
  
  public synchronized Object nearest(long _time) {
    long best = Long.MAX_VALUE;
    int  bestIndex = 0;
    
    // Unfilled slots carry time 0 and a null image, and on a tie the earliest index wins.
    for (int i=0; i<timeIndex.length; i++) {
      long diff = Math.abs(_time - timeIndex[i]);
      if (diff<best) {
        best = diff;
        bestIndex = i;
      }
    }
    
    return images[bestIndex];
  }
}
