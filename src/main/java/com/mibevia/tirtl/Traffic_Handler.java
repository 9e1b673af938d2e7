/*
 * Turns incoming text lines starting with ">tr" into Vehicle objects and passes each one to the
 * VehicleFilter given at construction. The constructor builds a fixed field schema from a
 * comma-separated header and sets the reader to split vehicle lines on spaces. doHandleData
 * converts each line against that schema, copies the tag, lane and source record onto the vehicle,
 * and hands it on.
 */
package com.mibevia.tirtl;

import com.wellalin.traffic.codecs.tirtl.TirtlFileSchema;
import com.wellalin.traffic.codecs.tirtl.TirtlReader2;
import com.wellalin.traffic.codecs.tirtl.TirtlRecord;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;

public class Traffic_Handler extends TirtlAsyncDataHandler {

    private TirtlReader2 reader;
    private TirtlFileSchema schema;
    private VehicleFilter receiver;

    /**
     * Read only inside the constructor, so changing it afterwards does not affect the schema
     * already built.
     */
    public char HEADER_PROPERTY_DELIMITER = ',';

    public Traffic_Handler(VehicleFilter filter) {
      reader = new TirtlReader2();
      reader.VEHICLE_PROPERTY_DELIMITER = ' ';
      String header = "TAG,TIME,LANE,VEL(kph:2),AXLES,WB(mm),CLASS,NAME,NANO,AVEL(kph:2),ASIZE(mm),AEDGES,ASPACE(mm)";
      schema = TirtlFileSchema.createFromFieldNames(header, HEADER_PROPERTY_DELIMITER);
      receiver = filter;
    }

    @Override
    public String useDataStartingWith() {
      return ">tr";
    }

    @Override
    protected void doHandleData(String line) throws Exception {
      // Any failure from conversion or the consumer is caught and printed here, so a bad line is
      // dropped and later lines are still handled.
      try {
          TirtlRecord pb = reader.convert(line, schema);
          Vehicle veh = pb.toVehicle();
          veh.setId(pb.Tag);
          veh.setLocId(pb.Lane_ShouldBeChannel);
          veh.setSrcRec(pb);
          receiver.consume(veh);
      } catch (Exception ex) {
          handleError(ex);
      }
    }
    
    private void handleError(Exception ex) {
        ex.printStackTrace();
    }
}
