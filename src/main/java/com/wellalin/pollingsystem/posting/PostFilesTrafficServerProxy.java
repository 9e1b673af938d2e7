/*
 * Uploads files to a traffic server service through the config's HTTP helpers. sendFiles logs in
 * once per service with the stored credentials and caches the session cookie under the service
 * name. It then posts each file with form fields naming the data source and, when a root is given,
 * the file's sub directory. A failed upload drops the cached cookie, so the next batch logs in
 * again. init(systemConfig) must run first, because post and login read the config it stores and
 * the login form it fills.
 */
package com.wellalin.pollingsystem.posting;

import com.wellalin.pollingsystem.PollingFilePosting;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfig;
import com.wellalin.traffic.connectorapi.client.actions.PostFileToDatasource;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class PostFilesTrafficServerProxy implements PollingFilePosting
{
    /**
     * Created once and handed to every postFile call.
     */
    private final PostFileToDatasource.TSErrorStackTraceFinder errorStackTraceFinder =
            new PostFileToDatasource.TSErrorStackTraceFinder();
    private TrafficLoggerPollingSystemConfig systemConfig;

    /**
     * Keyed by service name. An entry is added after a successful login and removed after any
     * failed upload to that service.
     */
    private final HashMap<String, HttpCookie> cookieMap = new HashMap<String, HttpCookie>();
	
	/**
	 * Login form fields, filled by init and sent unchanged on every login.
	 */
	private final HashMap<String, String> postMap = new HashMap<String, String>();
	private String trafficServerURL;
	
	public PostFilesTrafficServerProxy()
	{
	}
	
	@Override
	public void init(TrafficLoggerPollingSystemConfig systemConfig) throws Exception
	{
		this.systemConfig = systemConfig;
        init(systemConfig.trafficServer.Server, systemConfig.trafficServer.Username, systemConfig.trafficServer.Password);
	}
	
	/**
	 * Sets only the URL and login form; systemConfig, which post and login need, is set only by
	 * init(systemConfig).
	 */
	public void init(String url, String userName, String password)
	{
	    trafficServerURL=url;
	    postMap.put("actionid", "login");
	    postMap.put("application", "wimnet");
	    postMap.put("_username", userName);
	    postMap.put("_password", password);
	}

    @Override
    public void sendFiles(TrafficLoggerPollingEntry entry, int callID, File dsRoot, File[] filesToSend, PostingActivityCallBack callback)
    {
        sendFiles(entry.service, entry.ds_name, dsRoot, filesToSend, callback);
    }

	
	public void sendFiles(String service, String dsName, File dsRoot, File[] filesToSend, PostingActivityCallBack callback)
	{
        // With server S and service abc, logins go to S/abc/bias_gateway.jsp and uploads to
        // S/abc/operation.jsp.
        String url = trafficServerURL +"/"+ service;
        
        HttpCookie cookie = cookieMap.get(service);
        if (cookie==null)
        {
			// Any login failure is reported, but the batch still runs with a null cookie, so each
			// file is still attempted.
			try
            {
                cookie = login(url + "/bias_gateway.jsp", postMap);
                cookieMap.put(service, cookie);
            }
            catch (Exception ioe)
            {
                if (callback!=null) callback.pollingEvent(PostFileGeocounts.ConsolidatedEventActionID.login_error.name(), ioe);
            }
        }

		for (File rawFile : filesToSend)
		{
			try
			{
                String offset = null;
				if (dsRoot!=null)
				{
					// sub directory of the file relative to the data source root
					int rootLen = dsRoot.getAbsolutePath().length();
					// Assumes rawFile lies under dsRoot. Example: root /data/ds (8 chars) and file
					// /data/ds/a/b/f.txt (18 chars, name 5) give numChar 5 and offset /a/b/. A
					// file directly in the root gives /.
					int numChar = rawFile.getAbsolutePath().length()-rootLen-rawFile.getName().length();
					offset = rawFile.getAbsolutePath().substring(rootLen, rootLen+numChar);
					// Turns Windows separators into the forward slashes sent to the server.
					offset = offset.replace('\\','/');
				}
                
                post(cookie, rawFile, url + "/operation.jsp", dsName, offset);
                if (callback!=null) callback.pollingEvent( PostFileGeocounts.ConsolidatedEventActionID.uploadfile.name(), rawFile.getName());
			}
			catch (Exception ioe)
			{
                // Only the cached entry is dropped; later files in this batch still use the local
                // cookie, and the next sendFiles call logs in again.
                cookieMap.remove(service);
                if (callback!=null) callback.pollingEvent(PostFileGeocounts.ConsolidatedEventActionID.upload_error.name(), ioe);
			}
		}
	
	}

    @Override
    public boolean ready()
    {
        return true;
    }

    @Override
    public void kill() throws InterruptedException
    {

    }

	/**
	 * Sends the file and its form fields as a multi-part POST request.
	 * 
	 * @param cookie session cookie
	 * @param f the file to upload
	 * @throws Exception
	 */
	private void post(HttpCookie cookie, File f, String service, String projectid, String offset) throws Exception
	{
        // The form fields are rebuilt for each file, and datasource_subdir is omitted when there
        // is no root.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("datasource_name", projectid);
        params.put("actionid", "uploadtrafficdata");
        params.put("source", "trafficdata");
        params.put("filename", f.getName());
        if (offset!=null) params.put("datasource_subdir", offset);
        ArrayList<HttpCookie> cookies = new ArrayList<HttpCookie>();
        // Without a session (the login failed) the upload goes without one, for the server to refuse.
        if (cookie != null) cookies.add(cookie);
        // Sends the file under the part name filename together with the form fields.
        systemConfig.httpUtils().postFile(cookies, null, "filename", f, null, service, params, null, null, errorStackTraceFinder);
	}

	private HttpCookie login(String urlAddress, HashMap<String, String> params) throws Exception
	{
		// Copies the login form into Properties for webLoader.postConnection.
		Properties prop = new Properties();
		for (String key : params.keySet())
		{
			prop.put(key, params.get(key));
		}

		HttpURLConnection urlConn = systemConfig.webLoader.postConnection(urlAddress, prop, null, null, 30, 30);
		return getSessionCookie(urlConn);
	}
	
	private HttpCookie getSessionCookie(HttpURLConnection urlConn) throws IOException
	{
		// assume only one cookie returned by request. A response with none is a refused login.
	    List<String> cookies = urlConn.getHeaderFields().get("Set-Cookie");
	    if (cookies == null) throw new IOException("Login refused: HTTP " + urlConn.getResponseCode());
	    // Example: a header value of SID=abc; Path=/x keeps just SID=abc.
	    String keyValue = cookies.get(0).split(";")[0];
	    // Only the name=value before the first ; is kept.
	    return HttpCookie.parse(keyValue).get(0);
	}
}
