package com.wellalin.pollingsystem;

import java.io.File;
import java.io.IOException;

/**
 * Defines a layout a name for a file from a device which is to be downloaded.
 */
public abstract class PollingFilenameConvention 
{
	/**
	 * @param file is optional, null is acceptable
	 */
	abstract public String format(TrafficLoggerPollingEntry entry, TrafficLoggerDataFile file, int currentFileOffset);

	/**
	 * The base convention returns false, so moveFile is not asked for. PolledFilename overrides
	 * both methods.
	 */
	public boolean moveFileIfExists()
	{
		return false;
	}
	
	/**
	 * Does nothing here. Conventions that return true above supply the rename.
	 */
	public void moveFile(File oldFile) throws IOException
	{

	}
	
	/**
	 * @return whether {@link #format(TrafficLoggerPollingEntry, TrafficLoggerDataFile, int)} supports an index parameter (file offset) 
	 */
	public boolean hasOffset()		{	return false;	}
}
