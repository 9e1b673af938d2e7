/*
 * Lists the result files of a traffic server template. The query for the remote template id is
 * saved to the temp file and read back as JSON. Each entry of its "files" array becomes one
 * waiting file with name, size and modification time.
 */
package com.wellalin.downloadts;

import com.wellalin.traffic.connectorapi.client.qry.QueryTemplateResultFiles;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Template result downloader. Each result file of the template is one waiting file.
 */
public class TrafficServerTemplateResults extends TrafficServerDownloader {

	@Override
	protected String getDataDescription() {
		return "Template result data";
	}

	@Override
	protected Collection<DownloadTrafficServerDataFile> getWaitingData( QueryTemplateResultFiles qry, String remoteObjectID, File tempFile) throws Exception{
		
		ArrayList<DownloadTrafficServerDataFile> result = new ArrayList<DownloadTrafficServerDataFile>();
		
			qry.templateID =remoteObjectID;
			
			qry.save(tempFile);
			
			// The whole answer is read as UTF-8 text; it must be a JSON object holding a "files"
			// array of objects.
			JSONObject answer = (JSONObject) new JSONParser().parse(Files.readString(tempFile.toPath(), StandardCharsets.UTF_8));
			for (Object o : (JSONArray) answer.get("files")){
				JSONObject f = (JSONObject) o;
				// The name serves as both id and download key; a name with no dot gives
				// lastIndexOf -1, so the type becomes the whole name, while "counts.csv" gives
				// "csv".
				String name = (String) f.get("name");
				// The file type is the name's extension.
				DownloadTrafficServerDataFile file = new DownloadTrafficServerDataFile(name, name.substring(name.lastIndexOf('.') + 1));
				file.size = ((Number) f.get("size")).longValue();
				// The entry's modification time is stored as the creation time, which getFirstDate
				// reports.
				file.created = ((Number) f.get("modified")).longValue();
				result.add(file);
			}
		
		return result;
		
	}	
	
}
