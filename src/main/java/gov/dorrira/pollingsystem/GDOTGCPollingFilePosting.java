/*
 * Posts polled PEEK .bin files as geocounts real-time files into per-client project folders. init
 * reads settings and maps each client id to an existing bound folder. sendFiles picks the folder
 * for an entry's client, fetches station records and hands each .bin file to a
 * GDOTGCRealtimeReportWriter. ready reports whether any folder was mapped, and kill stops the file
 * loop.
 */
package gov.dorrira.pollingsystem;

import com.wellalin.pollingsystem.PollingFilePosting;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfig;
import com.wellalin.pollingsystem.rtreports.GetStationsFromTrafficServer;

import geocounts.traffic.formats.WKTimelessFileID;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;

public class GDOTGCPollingFilePosting implements PollingFilePosting {
	
	private final HashMap<String, File> clientProjectDirs = new HashMap<String, File>();
	
	private String dsConfig="Hga Tp +B";
	private WKTimelessFileID what_to_call_rt_file=WKTimelessFileID.recentpacket;
	private boolean toMetricOrUS =false;
	private boolean stripLastSubPeriodWithNoData =true;
	private boolean channelsStartAt_0_OR_1 =false;
	
	@Override
	public void init(TrafficLoggerPollingSystemConfig systemConfig) throws Exception {
		// A missing property or an absent home directory leaves the map empty, so ready returns
		// false.
		String toDirName = systemConfig.rawConfig.getProperty("pollingsystem.gcpollingfileposting.home");
		if(toDirName == null) {
			return;
		}
		File homeDir = new File(toDirName);
		if(homeDir.exists() == false) {
			return;
		}
				
		String fileid=systemConfig.rawConfig.getProperty("pollingsystem.gcpollingfileposting.fileid");
		if (fileid!=null)
			what_to_call_rt_file=WKTimelessFileID.valueOf(fileid);
		
		
		String dsconfig=systemConfig.rawConfig.getProperty("pollingsystem.gcpollingfileposting.dsconfig");
		if (dsconfig!=null)
			dsConfig=dsconfig;
		
		String metric=systemConfig.rawConfig.getProperty("pollingsystem.gcpollingfileposting.metric");
		// Boolean.parseBoolean yields false for anything but a case-insensitive "true".
		if (metric!=null)
			toMetricOrUS =Boolean.parseBoolean(metric);
		
		
		Enumeration<?> names=systemConfig.rawConfig.propertyNames();
		String nameStartsWith="pollingsystem.gcpollingfileposting.client.";
		while (names.hasMoreElements()) {
			Object key=names.nextElement();
			// A property client.abc=P7 maps client abc to home/P7/bound, which is kept only if
			// that folder exists.
			if (key.toString().startsWith(nameStartsWith)){
				String projectID = systemConfig.rawConfig.getProperty(key.toString());
				String clientID=key.toString().substring(nameStartsWith.length());
				File projectDir = new File(new File(homeDir, projectID), "bound");
				if(projectDir.exists() == true) {
					this.clientProjectDirs.put(clientID, projectDir);
				}				
			}
		}

	}
	
	
	
	@Override
	public void sendFiles(TrafficLoggerPollingEntry entry, int callID, File dsRoot, File[] filesToSend, PostingActivityCallBack callback) {
		File toDir = this.clientProjectDirs.get(entry.client_id);
		if(toDir == null) {
			return;
		}
		if(toDir.exists() == false) {
			return;
		}
		GetStationsFromTrafficServer getStations=null;
		try{
			getStations = GetStationsFromTrafficServer.connect(entry.client_id);
		} catch (Exception ex) {
			// A failed connection becomes an error object, so writing still proceeds.
			getStations=GetStationsFromTrafficServer.error(ex);
		}
		
		GDOTGCRealtimeReportWriter writer = new GDOTGCRealtimeReportWriter();
		
		writer.init(toDir, dsConfig, what_to_call_rt_file, toMetricOrUS, stripLastSubPeriodWithNoData, channelsStartAt_0_OR_1);
		for(File rawPeekFile : filesToSend) {
			// Checked before each file. stop is never cleared, so after kill any later call also
			// returns at its first file.
			if(stop==true)
				return;
			try {
				// Only names ending in .bin, in any case, are converted; a failure on one file is
				// ignored so the rest still go.
				if(rawPeekFile.getName().toLowerCase().endsWith(".bin")) {
					writer.writeGCFile(rawPeekFile, entry.getDeviceID(), entry.getClientStationId(), entry.getGroupName(), entry.latLng, callID,getStations);
				}
			} catch(Exception e) {
				
			}
		}
	}

	@Override
	public boolean ready() {
		return this.clientProjectDirs.size()>0;
	}
	private boolean stop=false;
	@Override
	public void kill() throws InterruptedException {
		stop=true;
		
	}	
	
}
