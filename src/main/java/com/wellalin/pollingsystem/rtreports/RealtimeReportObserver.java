package com.wellalin.pollingsystem.rtreports;

import com.wellalin.pollingsystem.PollingLogFileEvent;
import com.wellalin.pollingsystem.TrafficLoggerObserver;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemDownloadFile;
import com.vaultagemedia.io.StringTool;

import java.io.File;

public abstract class RealtimeReportObserver 
	implements TrafficLoggerObserver {

	/**
	 * Report directory where resultant files are written
	 */
	private File _outputDir;
	
	/**
	 * @return  the destination directory where 
	 * resultant files are to be written.
	 * 
	 */
	protected File getOutputDir( ){
		return _outputDir ;
	}
	
	
	
	

	public abstract void doInit( String[] config_data ) throws Exception;
	
	/**
	 * Throw an exception if config_data is invalid for this 
	 * observer
	 * 
	 * format = output_dir located where the results are written or
	 *          dest with extra parameters
	 */	
	@Override
	public final void init( String config_data ) throws Exception {
		
		// Only the first '|' separates the directory: "out|a|b" gives output dir "out" and passes
		// ["a","b"] to doInit, while "out" alone passes an empty array.
		String[] config = null;
		int pos = config_data.indexOf('|');
		if (pos>-1){
			_outputDir = new File( config_data.substring( 0, pos ) );
			config = StringTool.split( config_data.substring( pos+1 ), '|' );
		}
		else{
			_outputDir = new File( config_data);
			config = new String[0];
		}
		
		// Checked before doInit, so subclasses always see an existing output directory.
		if ( !_outputDir.isDirectory()){
			throw new Exception( "Directory does not exist: "+config_data );
		}
		
		doInit( config );
	}

	
	
	
	@Override
	public final void action(String activity, Object data) 
	{
		try 
		{
			// Only "retrieved" is handled, compared case-insensitively; other activities are
			// ignored.
			if (activity.equalsIgnoreCase( "retrieved" )){
				PollingLogFileEvent event = (PollingLogFileEvent) data;
				onRetrievedFiles( event, event.filesReturned );
			}
			else if (activity.equalsIgnoreCase("SOME_OTHER_ACTIVITY" )){
				// etc 
			}
			
		}
		catch( Exception ex ){
			// Handler exceptions go to error() with the suffix "_handler", which does nothing
			// unless overridden.
			error( activity+"_handler", ex );
		}
		
	}

	
	
	
	/**
	 * Override this to handle each file received.
	 * 
	 * @param event
	 * @param actualFile
	 * @throws Exception
	 */
	protected void onRetrievedFile( PollingLogFileEvent event, File actualFile ) throws Exception 
	{
	}
		
	private final void onRetrievedFiles( PollingLogFileEvent event, TrafficLoggerPollingSystemDownloadFile[] actualFiles) throws Exception   
	{
		// Files are handled in array order; an exception from one stops the rest.
		for ( TrafficLoggerPollingSystemDownloadFile f : actualFiles){
			onRetrievedFile( event, f.getDownloadFile() );
		}
	}
	
	
	@Override
	public void error(String activity, Throwable err) {
		
	}

	@Override
	public void other(String msg) {
		
	}
	
	
}
