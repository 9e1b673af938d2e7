/*
 * Downloads files from a Wellalin traffic server through the polling framework's logger interface.
 * doConnect opens either a direct connection to the configured address (port 80 when none is set)
 * or a cloud connection. It then keeps the configured device id as the remote template id and
 * builds the listing query. getDataFilesWaiting asks the subclass's getWaitingData for the file
 * list, passing a temporary file that is deleted afterwards. doRetrieveData fetches one listed
 * file by name into the first storage file, and a non-null connection counts as connected.
 */
package com.wellalin.downloadts;

import com.wellalin.pollingsystem.LoggerStatus;
import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.wellalin.traffic.connectorapi.client.WellalinConnection;
import com.wellalin.traffic.connectorapi.client.qry.QueryTemplateResultFile;
import com.wellalin.traffic.connectorapi.client.qry.QueryTemplateResultFiles;
import com.vaultagemedia.apputils.ProgressMeter;

import java.io.File;
import java.util.Collection;

public abstract class TrafficServerDownloader extends TrafficLogger{

	private WellalinConnection tsconn;
	
	private QueryTemplateResultFiles qry;
	
	private String remoteobjectid = null;
	
	/** identification type for downloader*/
	private static final String userAgentApp = "wimshot";
	
	@Override
	protected void doConnect() throws TrafficLoggerConnectionException {

		try{
			
			// A set IP address selects a direct server connection; otherwise the cloud entry point
			// is used with the same credentials.
			if (this.details.IPAddress != null){
				
				this.tsconn = WellalinConnection.open(null, this.details.IPAddress, this.details.port > 0 ? this.details.port:80, this.details.deviceSpecific, this.details.userName, this.details.password, userAgentApp);
			}else{
				this.tsconn = WellalinConnection.openCloud(this.details.deviceSpecific, this.details.userName, this.details.password, userAgentApp); 
			}
		
		}catch(Exception ex){
			// Any failure while opening is reported as HOST_NOT_ALIVE, with the original exception
			// as cause.
			throw new TrafficLoggerConnectionException(TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.HOST_NOT_ALIVE, this.details, ex);
		}

		// Assigned only after the connection opened; listings and downloads both use it as the
		// template id.
		this.remoteobjectid = details.deviceID;
		
		qry = new QueryTemplateResultFiles(this.tsconn);
	}

	@Override
	public final TrafficLoggerInfo getInfo() {
	
		TrafficLoggerInfo result =new TrafficLoggerInfo("Traffic Server " + this.getDataDescription(), "Wellalin", "1");
		
		result.setSupportedOperations(false, true);
		
		return result;
	}
	
	protected abstract String getDataDescription();

	protected abstract Collection<DownloadTrafficServerDataFile> getWaitingData(QueryTemplateResultFiles qry, String remoteObjectID, File tempFile) throws Exception;
	
	@Override
	public boolean connected() {
		return this.tsconn != null;
	}

	@Override
	public void disconnect() throws Exception {
		
	}

	@Override
	public TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll) throws Exception {

		// A fresh temp file per poll gives the subclass somewhere to save the query answer; the
		// finally deletes it whether listing succeeds or throws.
		File tempFile = File.createTempFile("tsdownload_", ".json");
		
		try{
			
			Collection<DownloadTrafficServerDataFile> files = getWaitingData(qry, this.remoteobjectid, tempFile);
	
			// Filled in the collection's iteration order; an empty collection yields an empty
			// array.
			TrafficLoggerDataFile[] result = new TrafficLoggerDataFile[files.size()];
			
			int i=0;
			
			for (DownloadTrafficServerDataFile tdf: files){
				result[i] = tdf;
				i++;
			}
			
			return result;
			
		}finally{
			tempFile.delete();
		}

	}

	@Override
	protected void doRetrieveData(TrafficLoggerDataFile dataFile, File[] storage, String downloadFormat, boolean deleteAfterDownload, ProgressMeter meter) throws Exception {
		
		// The cast requires the file to come from this class family's getWaitingData; only
		// storage[0] is written.
		DownloadTrafficServerDataFile file =(DownloadTrafficServerDataFile)dataFile;
		
		// The file is fetched by its name from the template that listed it.
		QueryTemplateResultFile get = new QueryTemplateResultFile(this.tsconn);
		get.templateID = this.remoteobjectid;
		get.name = file.id;
		get.save(storage[0]);
	}

	@Override
	public LoggerStatus getLoggerStatus() {
		
		LoggerStatus result = new LoggerStatus();
		
		result.stationId = this.remoteobjectid;
		result.firmwareVersion = "7";
		
		return result;
		
	}

}
