package com.wellalin.downloadts;

import com.wellalin.traffic.connectorapi.client.qry.QueryTemplateResultFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Template result downloader. It reports no waiting files itself.
 */
public class TrafficServerTemplateResults extends TrafficServerDownloader {

	@Override
	protected String getDataDescription() {
		return "Template result data";
	}

	@Override
	protected Collection<DownloadTrafficServerDataFile> getWaitingData( QueryTemplateResultFiles qry, String remoteObjectID, File tempFile) throws Exception{
		
		ArrayList<DownloadTrafficServerDataFile> result = new ArrayList<DownloadTrafficServerDataFile>();
		
			// The remote object id is used as the template id. The query is saved to the scratch
			// file, which is deleted after the poll.
			qry.templateID =remoteObjectID;
			
			qry.save(tempFile);
		
		return result;
		
	}	
	
}
