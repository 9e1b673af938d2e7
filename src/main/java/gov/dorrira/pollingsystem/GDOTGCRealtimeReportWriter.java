/*
 * Converts a raw PEEK binary file into a geocounts real-time file for one station and writes it
 * under a root folder. Output settings come from init, either directly from the posting class or
 * through doInit. writeGCFile then looks up the station record, reads and converts the file,
 * stamps standard properties and station labels, copies lane and direction details from the
 * station, and writes the result. onRetrievedFile is the observer entry point and reuses
 * writeGCFile.
 */
package gov.dorrira.pollingsystem;

import com.deus.wim.peek.PEEKBinaryReader;
import com.deus.wim.peek.PeekFile;
import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.geocounts.fileconverters.PEEKBINConverter;
import com.wellalin.geocounts.fileconverters.TrafficCountConverterRegistry;
import com.wellalin.geocounts.fileconverters.TrafficServerFileConverterFactory;
import com.wellalin.pollingsystem.PollingLogFileEvent;
import com.wellalin.pollingsystem.rtreports.GetStationsFromTrafficServer;
import com.wellalin.pollingsystem.rtreports.RealtimeReportObserver;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import geocounts.formats.units.EnumSpeedUnit;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelDirEnum;
import geocounts.traffic.formats.ChannelLaneData;
import geocounts.traffic.formats.RawTrafficDataStation;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.WKTimelessFileID;

import java.io.File;

public class GDOTGCRealtimeReportWriter extends RealtimeReportObserver {
	private File dsRoot;
	private String config;
	private boolean convertIntoMetricOrUs;
	private WKTimelessFileID ID;
	private boolean stripLastSubPeriodWithNoData;
	private boolean channelsStartAt_0_OR_1;
	
	public GDOTGCRealtimeReportWriter() {
		super();
	}		
	
	/**
	 * The output root is the init_param's directory (getOutputDir()), and an optional fields[0]
	 * replaces the default config string. toMetricOrUS is true here, unlike the posting class's
	 * default of false.
	 */
	@Override
	public void doInit(String[] fields) throws Exception {	
		String c="Hga Tp";
		if (fields.length>0)
			c=fields[0];
		init(getOutputDir(), c,WKTimelessFileID.recentpacket,true,true,false);
	}

	/**
	 * Must run before writeGCFile, which reads every field set here.
	 */
	public void init(File dsRootDir,	String dsConfig,WKTimelessFileID ID, boolean toMetricOrUS, boolean stripLastSubPeriodWithNoData, boolean channelsStartAt_0_OR_1) {
		this.dsRoot = dsRootDir;
		this.config=dsConfig;
		this.ID=ID;
		this.convertIntoMetricOrUs=toMetricOrUS;
		this.stripLastSubPeriodWithNoData=stripLastSubPeriodWithNoData;
		this.channelsStartAt_0_OR_1=channelsStartAt_0_OR_1;
	}
    
	@Override
	public void onRetrievedFile(PollingLogFileEvent event, File rawPeekFile) throws Exception {
		// Uses the fixed client "gdot"; a connect failure here is thrown, whereas the posting
		// class turns it into an error object.
		writeGCFile(rawPeekFile, event.getDeviceID(), event.getStationID(), null, event.latLng, event.callId,GetStationsFromTrafficServer.connect("gdot"));
	}

	
	public void writeGCFile(File rawPeekFile, String deviceID, String stationID, String pollingGroupName, double[] latLng, int callId,GetStationsFromTrafficServer getStations) throws Exception {
		
		        			String error=null;
		        			TrafficMonitoringStation station=null;
		        			// A lookup failure is kept as text rather than thrown, so the file is
		        			// still produced and the message ends up in the header's FE field.
		        			if (getStations!=null){
		        				try {
		        					station=getStations.getStationRec(stationID);
		        				} catch (Exception ex) {
		        					error="["+ex.getClass().getName()+"] "+ex.getMessage();
		        				}
		        			} else
		        				error="getStations not set";
		        			
		        			TrafficServerFileConverterFactory factory = new TrafficServerFileConverterFactory();
		        			// The cast throws ClassCastException if the factory returns another
		        			// converter type for this registry name.
		        			PEEKBINConverter converter = (PEEKBINConverter) factory.newConverter(TrafficCountConverterRegistry.peek_3000_tally.name());
		        		    

		        		    PEEKBinaryReader reader = new PEEKBinaryReader();
		        		    reader.setConfig(config);
		        		    PeekFile data=null;
		        		    // With a station record, the reader is initialised from it before
		        		    // loading; otherwise the file is loaded with the flag false.
		        		    if (station!=null) {
		        		    	reader.init(station);
			        		    data = reader.loadPeekFile(rawPeekFile,true);
		        		    } else {
		        		    	data = reader.loadPeekFile(rawPeekFile,false);
		        		    }

		        		    
		        		    
		        		    WellalinPRNData gcData=PEEKBINConverter.createGeocountsFile(rawPeekFile.getName(), reader, data, convertIntoMetricOrUs,channelsStartAt_0_OR_1,stripLastSubPeriodWithNoData);
		        		    
		        		    TPASRealtimeReportWriter.setStandardProps(gcData, pollingGroupName, latLng, callId);

		        		    if (error!=null)
		        		    	gcData.header.F.FE=error;
		        			
		        		    
		        		    // These fallbacks only affect the label and the write call; the
		        		    // station lookup above already used stationID as passed.
		        		    if (deviceID==null)
		        		    	deviceID=reader.getStationId(rawPeekFile);
		        		    
		        		    if (stationID==null)
		        		    	stationID=deviceID;
		        		    
		        		    try {
								gcData.header.S.SL.addOtherSystemStationLabel("trafficserver", stationID);
		        			
		        				//apply the station to gcData
		        				if (station!=null) {
				        		    
		        					transferStationDataFromTrafficServer(stationID,station,gcData.header.F.FU.getSpeed(),gcData.header.S);
		        				}
		        		    } catch (Exception ex) {
		        		    	// An exception here replaces any earlier lookup error in FE.
		        		    	gcData.header.F.FE=ex.getMessage();
		        		    }

		        		    converter.writeGCRealTimeData(gcData, deviceID, ID, dsRoot);

		        		
		}


	
	/**
	 * For each logging position on the station, finds the channel with the same number and sets
	 * its direction, its lane and a speed-limit label converted by SpeedUnits.toNative. Positions
	 * with no matching channel are skipped, and a failure on one position does not stop the rest.
	 */
	private void transferStationDataFromTrafficServer(String stationID, TrafficMonitoringStation station,
			EnumSpeedUnit SpeedUnits,
			RawTrafficDataStation result){

        		for(LoggingPosition lp : station.getLoggingPositions()){
        			try{
        				ChannelData cd=result.getChannel(lp.getChannel());
        				if (cd!=null) {
        					cd.to1.setDir(ChannelDirEnum.fromCode(lp.getDirection(true)));
        					cd.to1.lane=ChannelLaneData.fromCode(lp.getLaneAsInt());
        					result.SL.addChannelLabel(cd.getChannelID(), StationLabelElementField.speedlimit, Double.toString(SpeedUnits.toNative(lp.getSpeedAsInt())));
        				}        				
        			} catch (Exception ex){
        				//skip it
        			}
        		}
	}
}
