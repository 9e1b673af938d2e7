/*
 * Console implementation of ExternalEventHandler: init and stop each print one line marking the
 * handler's lifetime, getDescription returns a fixed label, and vehicleEvent prints one line per
 * vehicle it is given.
 */
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.wimshot.api.ExternalEventHandler;

import java.awt.Image;

/**
 * Example external event handler (wimshot.externaleventhandler=LoggingEventHandler): prints each
 * vehicle WIMShot sees, trapped or not, on the console.
 */
public class LoggingEventHandler implements ExternalEventHandler {
   public void init() throws Exception {
      System.out.println("LoggingEventHandler started");
   }

   public void stop() {
      System.out.println("LoggingEventHandler stopped");
   }

   public String getDescription() {
      return "Logs each vehicle on the console";
   }

   public void vehicleEvent(String stationId, Vehicle veh, int trapId, Image[] images) {
      // The line holds station, lane, vehicle id, axle count, speed, gross mass, trap id and image
      // count; a null vehicle or images array throws NullPointerException here.
      System.out.println(stationId + " lane " + veh.getLane() + " vehicle " + veh.getId() + ": " + veh.numberOfAxles()
            + " axles, " + veh.getSpeed() + " km/h, " + veh.grossMass() + " t, trap " + trapId + ", " + images.length + " images");
   }
}
