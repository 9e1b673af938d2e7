/*
 * Looks up one station over the connection, parses the returned JSON text and copies its geometry,
 * location list and properties into a new TrafficMonitoringStation. Numeric fields that are absent
 * cause NullPointerException when unboxed, while absent string fields become null.
 */
package com.wellalin.pollingsystem.rtreports;

import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.connectorapi.client.WellalinConnection;
import com.wellalin.traffic.connectorapi.client.qry.QueryStation;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Retrieves valid stations from traffic server :-)
 */
class GetStationsFromTrafficServerOK
extends GetStationsFromTrafficServer {

	private final WellalinConnection conn;
	
	public GetStationsFromTrafficServerOK( WellalinConnection c ){
		this.conn = c;
	}
	
		
	@Override
	public TrafficMonitoringStation getStationRec( String stationID) throws Exception
	{
		QueryStation qry = new QueryStation(conn);
		// Asks for location entries as well, which the loop below reads from properties.
		qry.addLocations = true;
		qry.stationID = stationID;
		
		String station = qry.get();
		JSONParser parser = new JSONParser();
		JSONObject obj = (JSONObject) parser.parse(station);

		// Built with id 0; the real id is set later from transmetricid.
		TrafficMonitoringStation result = new TrafficMonitoringStation(0);
		
		JSONObject geometry = (JSONObject) obj.get("geometry");
		JSONArray coordinates = (JSONArray) geometry.get("coordinates");
		// coordinates are ordered [lng, lat]
		
		Number lat = (Number) coordinates.get(1);
		// For coordinates [-79.4, 43.7], lat becomes 43.7 and lng becomes -79.4.
		Number lng = (Number) coordinates.get(0);
		
		result.setLatLng( lat.doubleValue(), lng.doubleValue() );
		
		
		JSONObject properties = (JSONObject) obj.get("properties");
		JSONArray 	locations = (JSONArray) properties.get("locations");
		
		// add all of the location instances....
		if (locations != null){
			for(int i=0;i<locations.size();i++){
				JSONObject loc = (JSONObject) locations.get(i);
				
				Number transmetricid = getNumber( loc, "transmetricid" );
				Number channelid 	 = getNumber( loc, "channelid" );
				Number laneId        = getNumber( loc, "lane" );
				Number dirTo         = getNumber( loc, "dirto"  );
				Number dirFrom       = getNumber( loc, "dirfrom" );
				Number speed         = getNumber( loc, "speed" );
				Number purpose       = getNumber( loc, "purpose" );

				// addPosition takes dirFrom before dirTo, the reverse of the order they are read
				// above.
				LoggingPosition lp = result.addPosition( transmetricid.intValue(), channelid.intValue(), laneId.intValue(), dirFrom.intValue(), dirTo.intValue() );
				
				lp.setClientID( (String) loc.get("clientid") );
				
				lp.setSpeed( speed.doubleValue() );
				// The numeric purpose is mapped to a lane purpose through LanePurpose.getFromId.
				lp.setMainFrontRamp( LanePurpose.getFromId( purpose.intValue() ) );

			}
		}
		
			
		result.setClientID( getString( properties, "stationid" ) );
		// Each getNumber call here throws NullPointerException on intValue when its key is absent.
		result.setId( getNumber( properties, "transmetricid" ).intValue() ); 
		result.setCity( getString( properties, "city") );
		result.setDescription( getString( properties, "description" ));
		result.setRoadClass( getNumber( properties, "rfc" ).intValue() );
		result.setMethodOfTrafficVolumeCounting( getNumber( properties, "monitype" ).intValue() );
		result.setRoad( getString( properties, "road" ) );
		result.setPostedRouteNumber( getString(properties, "route"));
		return result;
	}
	
	
	/**
	 * The cast throws ClassCastException when the value is not a JSON number.
	 */
	private Number getNumber( JSONObject obj, String key ){
		return (Number)obj.get(key);
	}
	
	private String getString( JSONObject obj, String key ){
		Object result = obj.get(key);
		// Non-string values are converted with toString, so a numeric route 401 becomes "401".
		return result != null ? result.toString() : null;
	}
	
}
