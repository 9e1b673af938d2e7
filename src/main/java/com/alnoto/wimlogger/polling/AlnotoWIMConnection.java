/*
 * Sends day-export requests to the logger's HTTP API and saves the replies to disk. connect must
 * run first: it builds the export URL from the connection details, registers the user name and
 * password for that host and port, and creates the HTTP client and a single POST with a JSON
 * content type. Each sendMessage reuses that POST with a new body, and disConnect closes the
 * client.
 */
package com.alnoto.wimlogger.polling;

import com.wellalin.pollingsystem.TrafficLoggerConnection;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerMessage;
import com.wellalin.wimshot.ConnectionDetails;

import java.io.PrintWriter;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class AlnotoWIMConnection extends TrafficLoggerConnection
{
    private final CredentialsProvider credsProvider = new BasicCredentialsProvider();
    private HttpPost post;
    private HttpClientBuilder builder;
    private CloseableHttpClient client;

    @Override
    public void connect(ConnectionDetails conn) throws TrafficLoggerConnectionException
    {
        // Only host and port come from the details; the vehicle-records export path is fixed.
        String url = "http://" + conn.IPAddress + ":" + conn.port + "/api/$/database/vehicle-records/export";
        // The credentials are scoped to the same host and port as the URL, so the client offers
        // them only to that server.
        credsProvider.setCredentials(new AuthScope(conn.IPAddress, conn.port), new UsernamePasswordCredentials(conn.userName, conn.password));
        builder = HttpClientBuilder.create();
        HttpClientBuilder b = builder.setDefaultCredentialsProvider(credsProvider);
        client = b.build();
        post = new HttpPost(url);
        post.setHeader("Content-Type", "application/json");
    }

    @Override
    public void disConnect() throws Exception
    {
        client.close();
    }

    @Override
    public TrafficLoggerMessage sendMessage(TrafficLoggerMessage message, long timeOut) throws Exception
    {
        // Only AlnotoDownloadMessage is handled; any other message type fails here with a
        // ClassCastException.
        AlnotoDownloadMessage download = (AlnotoDownloadMessage)message;
        post.setEntity(new StringEntity(download.getMessageBody()));

        // A fresh context per request carries a new DigestScheme under the preemptive-auth
        // attribute.
        HttpClientContext context = HttpClientContext.create();
        DigestScheme digestScheme = new DigestScheme();
        context.setAttribute("preemptive-auth", digestScheme);
        HttpResponse response = client.execute(post, context);
        int statusCode = response.getStatusLine().getStatusCode();
        // The whole body is read before the status check, so on any status other than 200 it
        // becomes the exception message.
        String responseBody = EntityUtils.toString(response.getEntity());
        if (statusCode == 200)
        {
            PrintWriter pw = null;
            try
            {
                // PrintWriter creates or truncates the destination file and writes in the platform
                // default charset.
                pw = new PrintWriter(download.getDestFile());
                pw.print(responseBody);
            } finally
            {
                // Flushing and closing in finally releases the file even when printing fails.
                if (pw != null)
                {
                    pw.flush();
                    pw.close();
                }
            }
        } else
        {
            throw new Exception(responseBody);
        }
        // Always returns null; the result of the call is the saved file, not a reply message.
        return null;
    }

    @Override
    public TrafficLoggerMessage createResponse()
    {
        return null;
    }

    @Override
    public boolean connected()
    {
        return true;
    }
}
