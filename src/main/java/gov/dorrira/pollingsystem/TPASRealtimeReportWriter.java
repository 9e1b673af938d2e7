package gov.dorrira.pollingsystem;

import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.StationLabelElementField;

/** Helper for setting the standard header values of RawTrafficData reports.
 */
public class TPASRealtimeReportWriter
{
    /** Populate the report header with the file date, producer version, station location, group name and call ID. */
    protected static void setStandardProps(RawTrafficData result, String groupName, double[] latLng, int callID)
    {
        //Write out any metadata:
        result.header.F.FD = System.currentTimeMillis();
        // This fixed producer version string is written into every report.
        result.header.F.FV.producerVersion = "TPS 322";
        //Add the location of the unit to the station record.
        result.header.S.SG.setLatLng(latLng);
        //Set the group name if one is given.
        if (groupName != null)
        {
            // This is skipped for a null group name; an empty name is still added.
            result.header.S.SL.addStationLabel(StationLabelElementField.groupname, groupName);
        }
        // The call ID is recorded under the key "tpscallid".
        result.header.S.SE.addStationRecXX("tpscallid", callID);
    }

}
