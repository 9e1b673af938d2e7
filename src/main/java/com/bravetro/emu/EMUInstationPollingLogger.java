package com.bravetro.emu;

import com.wellalin.pollingsystem.PollingFilenameConvention;
import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.wellalin.traffic.common.TimeUtils;
import com.vaultagemedia.apputils.ProgressMeter;
import com.vaultagemedia.apputils.TreeCopy;

import geocounts.traffic.formats.RawTrafficDataFilename;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The concept for this is:
 * 1.  Find downloaded file in Downloaded folder.  
 * 2.  Copy that log file into "waiting for import" folder.  
 */
public class EMUInstationPollingLogger extends TrafficLogger
{

	@Override
	public TrafficLoggerInfo getInfo()
	{
		TrafficLoggerInfo result = new TrafficLoggerInfo( "EMU", "TDC", "1");
		result.setSupportedOperations( false, true);
		return result;
	}
	
        private EMUInstationLocalRegistry registry;
        
	@Override
	protected void doConnect() throws TrafficLoggerConnectionException
	{
		registry = new EMUInstationLocalRegistry( details);
	}
	
	@Override
	public void disconnect() throws Exception
	{
		
	}
	
	@Override
	public boolean connected()
	{
		// Always reports connected, because connecting only builds the local registry and there is
		// no live link.
		return true;
	}

	/**
	 * Upper limit for the same-day suffix; once it is reached the copy goes to the last name tried
	 * even if that file exists.
	 */
	private final int MAX_FILEID = 10;

	@Override
	protected void doRetrieveData( TrafficLoggerDataFile dataFile, File[] storage, 
		String downloadFormat, boolean deleteAfterDownload, ProgressMeter meter) throws Exception
	{

 		// find the files for our station
        File dir = new File( details.remoteFolder);
        StationFileFilter filter = new StationFileFilter( details.deviceID, details.serialNumber);
        File[] emuFiles = dir.listFiles( filter);
        
        for (File f:emuFiles) if (f.exists())
        {
    		RawTrafficDataFilename srcFile = new RawTrafficDataFilename();
    		srcFile.fromString( f.getName());
			
    		RawTrafficDataFilename fileName = new RawTrafficDataFilename();
			// The requested name is parsed again for every candidate, so the suffix search below
			// always starts from its original fileID.
			fileName.fromString( dataFile.getName());

			// Files without a start time are never copied, and neither are files dated today.
			if (!srcFile.isTimeless())
			if (!TimeUtils.areSameDay( TimeUtils.newCalendar().getTimeInMillis(), srcFile.getStartDate().getTimeInMillis()))
			{
				
				// Skip files from today; only copy the file whose start
				// matches the requested data file.
				if (dataFile.getFirstDate() != srcFile.getStartDate().getTimeInMillis())
					continue;
				
				File dest = new File( details.getDestinationFolder(), fileName.toString());
				
				//
				// If there are multiple files on the same day, increment a suffix
				while (dest.exists() && fileName.fileID < MAX_FILEID)
				{
					fileName.fileID++;
					dest = new File( details.getDestinationFolder(), fileName.toString());
				}
	
				TreeCopy.copyFile( f, dest);
		        // Only storage[0] is set, so if several files match, the last one copied is the
		        // one returned.
		        storage[0] = dest;
			}
		}
	}
	
	//Method returns the files in the local Downloaded folder of the application
	@Override
	public TrafficLoggerDataFile[] getDataFilesWaiting( boolean quickPoll) throws Exception
	{
		
            // Looks back one year to midnight; a poll at 14:00 covers from 00:00 on the same
            // calendar date a year earlier.
            GregorianCalendar gc = TimeUtils.newCalendar();
            gc.add( Calendar.YEAR, -1);
            long date = TimeUtils.resetMidnight( gc);

            long[] missingDays = registry.getDaysMissingSince( date);

            ArrayList<EMUInstationDataFile> list = new ArrayList<EMUInstationDataFile>();

            // Check actual existence of files in the downloaded data folder that we might import.

            for (int idx = 0; idx < missingDays.length; idx++)
            {
            	EMUInstationDataFile dataFile = new EMUInstationDataFile( details.clientStationId, details.deviceID, missingDays[ idx]);

                // A missing day is offered only if its device file already exists in the remote
                // folder.
                File f = new File( details.remoteFolder, dataFile.getDeviceName());
            	if (f.exists())
            		list.add( dataFile);
            }
			
            TrafficLoggerDataFile[] result = new EMUInstationDataFile[ list.size()];
            list.toArray( result);
            return result;
	}
        
    @Override
    public PollingFilenameConvention getDefaultNamingConvention()
    {
            return new GEOCOUNTSPollingFilenameConvention();
    }

}
