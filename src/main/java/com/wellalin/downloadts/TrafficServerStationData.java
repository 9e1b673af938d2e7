/*
 * Traffic server downloader for station data whose listing step returns an empty collection, so
 * each poll reports no waiting files; connection and download handling come from
 * TrafficServerDownloader.
 */
package com.wellalin.downloadts;

import com.wellalin.traffic.connectorapi.client.qry.QueryTemplateResultFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class TrafficServerStationData extends TrafficServerDownloader {

	@Override
	protected String getDataDescription() {
		return "Station data";
	}
	
	@Override
	protected Collection<DownloadTrafficServerDataFile> getWaitingData (QueryTemplateResultFiles qry, String remoteObjectID, File tempFile) throws Exception{
		
		return new ArrayList<DownloadTrafficServerDataFile>();
		
	}
	
}
