package com.wellalin.wimshot.systest;

import dorrolia.CommPortIdentifierWrapper;
import dorrolia.WrapperFactory;

/**
 * Searches the current system for all available communications (COM) ports and lists them.
 * Use to ensure the dorrolia package works correctly.
 */
public class CommPortTester {
  public CommPortTester() {
  }
  
  /**
   * Lists every port the dorrolia factory reports. Finding none prints setup hints for the
   * javax.comm driver.
   */
  public void testComPorts() throws Exception {
    debug("PORT TEST");
    int found = 0;
    
    Iterable<CommPortIdentifierWrapper> portList = WrapperFactory.getAllPortIdentifiers(); 
    for (CommPortIdentifierWrapper portId : portList) {
      found++;
      debug("Found port: " + portId.getName() + " " + portId.getPortType());
    }
    
    debug(found + " FOUND");

      if (found==0) {
        debug("Make sure that:");
        debug(" - javax.comm.properties file is in the jre/lib directory");
        debug(" - the Driver property is set correctly");
        debug(" - the win32com.dll is in the jre/bin directory");
      }
    
  }
  
  /**
   * Exceptions print their stack trace; anything else prints its string form.
   */
  private void debug(Object _obj) {
    if (_obj instanceof Exception) {
      ((Exception)_obj).printStackTrace();
    } else {
      System.out.println(_obj);
    }
  }
  
  /**
   * Stand-alone entry point; failures are printed rather than rethrown.
   */
  public static void main(String args[]) {
    CommPortTester tester = new CommPortTester();
    
    try {
      tester.testComPorts();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
}
