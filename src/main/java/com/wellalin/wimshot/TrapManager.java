/*
 * Decides which trap, if any, a vehicle falls into. init loads classification rules from an XML
 * file when one is given, and trap then sorts each vehicle by those rules, or without them by axle
 * count. TRAP_NONE marks a vehicle that is not trapped, and the caller queues only trapped
 * vehicles.
 */
package com.wellalin.wimshot;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.udvclass.UDVClassRuleList;
import com.wellalin.traffic.udvclass.UDVClassScheme;
import com.wellalin.traffic.udvclass.UDVClassXMLReader;

import java.io.File;

/**
 * Helper class that manages traps of a station
 */
public class TrapManager
{

   public static final int TRAP_NONE = -99;
   public final int TRAP_ALL = 0;

   private UDVClassScheme scheme = new UDVClassScheme();
   private UDVClassRuleList rules;
   private int defaultTrap = TRAP_NONE;

   public void init(TrafficMonitoringStation spn, File udvcFile) throws Exception
   {
      // A null, missing or empty file leaves rules null, so trap falls back to the axle test.
      if (udvcFile!=null && udvcFile.exists() && udvcFile.length()>0)
      {
         this.rules = new UDVClassRuleList();
         UDVClassXMLReader reader = new UDVClassXMLReader(); 
         reader.read(udvcFile.getAbsolutePath(), this.scheme, this.rules);
      }
   }

   public int trap(Vehicle veh)
   {
      int classId=TRAP_NONE;
      if (this.rules!=null)
      {
         classId = this.rules.classify(veh, TRAP_NONE);
         if (classId!=TRAP_NONE) return classId;
         return TRAP_NONE;
      }
      else
      {
         // Without rules, a 3-axle vehicle returns its own vehicle class, while a 2-axle vehicle
         // gets defaultTrap, which stays TRAP_NONE.
         if (veh.numberOfAxles() > 2)
            return veh.getVehicleClass();
         else
            return this.defaultTrap;
      }
   }
}
