package com.wellalin.pollingsystem.posting;

import com.wellalin.pollingsystem.PollingFilePosting;
import com.wellalin.pollingsystem.TPSHttpUtils;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfig;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Uploads files to the traffic server as multipart form posts. It logs in once per service and
 * keeps that session cookie for later batches until an upload fails.
 */
public class PostFilesTrafficServer implements PollingFilePosting
{
	private static final String LINE_FEED = "\r\n";
	private final String boundary = "---------------------------" + Long.toHexString(System.currentTimeMillis()); // boundary derived from the current time
	private final String charset = "UTF-8";
	private final HashMap<String, HttpCookie> cookieMap = new HashMap<String, HttpCookie>();
	
	private final HashMap<String, String> postMap = new HashMap<String, String>();
	private String trafficServerURL;
	
	public PostFilesTrafficServer()
	{
	}
	
	@Override
	public void init(TrafficLoggerPollingSystemConfig systemConfig) throws Exception
	{
	    init(systemConfig.trafficServer.Server, systemConfig.trafficServer.Username, systemConfig.trafficServer.Password);
	}
	
	/**
	 * Only stores the login form fields. The login itself happens on the first send to each
	 * service.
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
        String url = trafficServerURL + "/" + service;

        // Cookies are cached per service, so after a successful login a service is logged into
        // again only after an upload to it has failed.
        HttpCookie cookie = cookieMap.get(service);
        if (cookie==null)
        {
            try
            {
                cookie = login(url + "/bias_gateway.jsp", postMap);
                cookieMap.put(service, cookie);
            }
            catch (IOException ioe)
            {
                if (callback!=null) callback.pollingEvent(PostFileGeocounts.ConsolidatedEventActionID.login_error.name(), ioe);
            }
        }

		// Each file is posted on its own. An IO failure is reported and the loop moves on to the
		// next file.
		for (File rawFile : filesToSend)
		{
			try
			{
                String offset = null;
				if (dsRoot!=null)
                {
                    // sub directory of the file relative to the data source root
                    int rootLen = dsRoot.getAbsolutePath().length();
                    // Example: with dsRoot C:\data and file C:\data\a\b\f.txt, rootLen is 7 and
                    // numChar is 17-7-5=5, giving \a\b\ and then /a/b/. A file directly in the
                    // root gives /.
                    int numChar = rawFile.getAbsolutePath().length()-rootLen-rawFile.getName().length();
                    offset = rawFile.getAbsolutePath().substring(rootLen, rootLen+numChar);
                    offset = offset.replace('\\','/');
                }

                post(cookie, rawFile, url + "/operation.jsp", dsName, offset);
                if (callback!=null) callback.pollingEvent( PostFileGeocounts.ConsolidatedEventActionID.uploadfile.name(), rawFile.getName());
			}
			catch (IOException ioe)
			{
                cookieMap.remove(service);
                if (callback!=null) callback.pollingEvent(PostFileGeocounts.ConsolidatedEventActionID.upload_error.name(), ioe.toString());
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
	 * This method uses Java API to send form data as multi-part POST request.
	 *
	 * @param cookie session cookie
	 * @param f the file to upload
	 * @throws IOException
	 */
	private void post(HttpCookie cookie, File f, String service, String projectid, String offset) throws IOException
	{
		// Request headers must be set before getOutputStream, which starts sending the request.
		HttpURLConnection httpConn = TPSHttpUtils.newTPSHttpUtils().openConnection(service);
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		httpConn.setRequestProperty("User-Agent", "CodeJava Agent");
		// Without a session (the login failed) the upload goes without one, for the server to refuse.
		if (cookie != null) httpConn.addRequestProperty("Cookie", cookie.toString());

		OutputStream outputStream = httpConn.getOutputStream();
		// Form fields go through this UTF-8 writer, while the file bytes go straight to
		// outputStream. The two must be flushed in turn so the bytes stay in order.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),	true);


		try
		{
            addFilePart(writer, projectid, outputStream, f, offset);
		}
		finally
		{
			try
			{
				// finish runs even if the file part fails. It closes the multipart body and reads
				// the status, and any status other than 200 becomes an IOException.
				finish(httpConn, writer);
                writer.flush();
			}
			finally
			{
				writer.close();
			}
		}
	}

	/**
	 * Adds the form fields and the file part to the request
	 * @param dsName data source name
	 * @param uploadFile a File to be uploaded
	 * @param offset sub directory of the file, may be null
	 * @throws IOException
	 */
	private void addFilePart(PrintWriter writer, String dsName, OutputStream outputStream, File uploadFile, String offset) throws IOException
	{
		String fileName = uploadFile.getName();
		String fieldName = "datafile";

        // Each part is --boundary, CRLF, its headers, an empty line, then the value and CRLF.
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"actionid\"").append(LINE_FEED);
        // The content type is guessed from the uploaded file's name, so an unknown extension
        // writes the text null.
        writer.append("Content-Type: "
                + URLConnection.guessContentTypeFromName(fileName))
                .append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append("uploadtrafficdata").append(LINE_FEED);

        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"source\"").append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append("trafficdata").append(LINE_FEED);

        // The subdirectory field is sent only when a data source root was given.
        if (offset!=null)
        {
            writer.append("--" + boundary).append(LINE_FEED);
            writer.append("Content-Disposition: form-data; name=\"datasource_subdir\"").append(LINE_FEED);
            writer.append(LINE_FEED);
            writer.append(offset).append(LINE_FEED);
        }

        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"datasource_name\"").append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(dsName).append(LINE_FEED);

        writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
		writer.append(LINE_FEED);
		// The writer must be flushed here so the part headers reach the stream before the raw file
		// bytes.
		writer.flush();

		FileInputStream inputStream = new FileInputStream(uploadFile);
		try
		{
			byte[] buffer = new byte[4096];
			int bytesRead = -1;
			while ((bytesRead = inputStream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, bytesRead);
			}
		}
		finally
		{
			outputStream.flush();
			inputStream.close();
		}

		writer.flush();
	}

	/**
	 * Completes the request and checks the response status of the server.
	 * @throws IOException if the server did not return status OK
	 */
	private void finish(HttpURLConnection httpConn, PrintWriter writer) throws IOException
	{
		// This CRLF ends the file content; the closing delimiter then carries a trailing --.
		writer.append(LINE_FEED).flush();
		writer.append("--" + boundary + "--").append(LINE_FEED);
		writer.flush();

		// getResponseCode completes the request. The connection is disconnected only on 200.
		int status = httpConn.getResponseCode();
		if (status == HttpURLConnection.HTTP_OK)
		{
			httpConn.disconnect();
		}
		else
		{
			throw new IOException("Server returned non-OK status: " + status);
		}
	}

	/**
	 * Posts the credentials URL-encoded without following redirects, so the Set-Cookie header is
	 * read from the login response itself.
	 */
	private HttpCookie login(String urlAddress, HashMap<String, String> params) throws IOException
	{
		HttpURLConnection urlConn = TPSHttpUtils.newTPSHttpUtils().openConnection(urlAddress);
		urlConn.setRequestMethod("POST");
		urlConn.setUseCaches(false);
		urlConn.setDoInput(true);
		// setFollowRedirects changes the default for every HttpURLConnection created afterwards in
		// the JVM, not just this one.
		HttpURLConnection.setFollowRedirects(false);
		urlConn.setInstanceFollowRedirects(false);

		urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		urlConn.setRequestProperty("User-Agent", "MSIE 6.0");
		if (params != null)
		{
			String content = getAddressParams(params);

			// A request body is written only when there is at least one parameter.
			if (content.length() > 0)
			{
				urlConn.setDoOutput(true);
				DataOutputStream printout = new DataOutputStream(urlConn.getOutputStream());
				try
				{
					printout.writeBytes(content);
					printout.flush();
				}
				finally
				{
					printout.close();
				}
			}
		}

		return getSessionCookie(urlConn);
	}

	/**
	 * Joins the entries as key=value pairs with &, in HashMap iteration order. Only values are
	 * URL-encoded, e.g. a=1 and b=x&y give a=1&b=x%26y.
	 */
	private String getAddressParams(Map<String, String> map) throws UnsupportedEncodingException
	{
		StringBuilder result = new StringBuilder();
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();

		int countParams = 0;

		while (it.hasNext())
		{
			Map.Entry<String, String> next = it.next();
			if (countParams > 0) result.append('&');
			result.append(next.getKey());
			result.append('=');
			result.append(URLEncoder.encode(next.getValue()));
			countParams++;
		}

		return result.toString();
	}

	private HttpCookie getSessionCookie(HttpURLConnection urlConn) throws IOException
	{
		// assume only one cookie returned by request. A response with none is a refused login.
		List<String> cookies = urlConn.getHeaderFields().get("Set-Cookie");
		if (cookies == null) throw new IOException("Login refused: HTTP " + urlConn.getResponseCode());
		String keyValue = cookies.get(0).split(";")[0];
		// Only the name=value before the first ; is kept, so cookie attributes are dropped.
		return HttpCookie.parse(keyValue).get(0);
	}
}
