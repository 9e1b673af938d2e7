package com.wellalin.pollingsystem.rtreports;

import java.io.File;

/**
 * 
 * Allows Observers to post to instances of a class 
 * implementing the RTFileReceiver interface.
 * 
 *
 * This factory assumes that the classes exist in a package like 
 *  com.wellalin.pollingsystem.rtreports.receivers
 * 
 * 
 */
public class PostToReceiverFactory {
		
	static public interface RTFileReceiver {
		
		/**
		 * Implement should handle any construction required
		 * to post files to the site
		 * @throws Exception
		 */
		
		public void connect( String host, String login, String secret, String[] optArgs ) throws Exception;
		
		/**
		 * posts the file to the receiver
		 */
		public void postFile( File f, boolean alsoStageToDiskFirstThenUploadToServer ) throws Exception ;
		
		
		/**
		 * Close all connections and streams
		 */
		public void close();
	}
	
	
	static public RTFileReceiver connectToTrafficServerDatasource( File dsName ) throws Exception {
		
		// Loaded by name, so the class must be on the classpath, implement RTFileReceiver and have
		// a public no-argument constructor.
		RTFileReceiver receiver = (RTFileReceiver) Class.forName( "com.wellalin.pollingsystem.rtreports.receivers.SaveToTrafficServerDatasource").newInstance();
		String[] params = { dsName.getAbsolutePath() };
		// Host, login and secret are empty; the datasource path is the only optional argument.
		receiver.connect( "", "", "", params );
		return receiver;
	}
	
	
}
