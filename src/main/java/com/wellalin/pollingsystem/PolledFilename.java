/*
 * Builds names for downloaded device files and their folders from a compact pattern of
 * one-character field codes. setPattern parses the pattern into parallel arrays of field types and
 * their parameters. format walks those arrays in order and appends the current date, entry
 * identifiers, file details, path separators or literal text. This convention also keeps existing
 * files: moveFileIfExists returns true, and moveFile renames the old file with a numbered suffix.
 */
package com.wellalin.pollingsystem;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Defines a format a name for a file from a device.
 * Specifies characteristics of the filename in a string.
 */
public class PolledFilename extends PollingFilenameConvention
{
	/**
	 * Highest numbered suffix that moveFile tries before giving up.
	 */
	private int MAX_EXISTING_FILES	= 3;
	
	/**
	 * fields[i] and fieldParams[i] always describe the same field; a field without parameters gets
	 * an empty string.
	 */
	private FieldTypes[] fields;
	private String[] fieldParams;

	public PolledFilename(String pattern) throws Exception
	{
		setPattern(pattern);
	}
	
	public void setPattern(String value) throws Exception
	{
		ArrayList<FieldTypes> elements = new ArrayList<FieldTypes>();
		ArrayList<String> params = new ArrayList<String>();
		
		int index = 0;
		do
		{
			// Characters matching no field code are skipped. An empty pattern throws at charAt(0).
			char fieldId = value.charAt(index);
			FieldTypes ft = FieldTypes.fromId(fieldId);
			if (ft != null)
			{
				elements.add(ft);
				if (ft.requiresParams())
				{
					// parse the field type specific parameters
					int endOfField = value.indexOf('>', index+1);
					// The parameter runs from two characters after the code up to the next '>'.
					// For example, "D<yyyyMMdd>/N" gives D with "yyyyMMdd", then '/' and N. With
					// no '>', indexOf returns -1 and substring throws.
					params.add(value.substring(index + 2, endOfField));
					index = endOfField;
				}
				else
				{
					params.add("");
				}
			}
			index++;
		}
		while(index < value.length());
		
		fields = new FieldTypes[elements.size()];
		fieldParams = new String[elements.size()];
		for(int i=0; i<elements.size(); i++)
		{
			fields[i] = elements.get(i);
			fieldParams[i] = params.get(i);
		}
	}

	public String format(TrafficLoggerPollingEntry entry, TrafficLoggerDataFile dataFile, int currentFileOffset)
	{
		StringBuffer result = new StringBuffer();
		
		for(int i=0; i<fields.length; i++)
		{
			switch(fields[i])
			{
			case DATE_LOGGER:
				// Uses the time of formatting, rendered in the entry's time zone with the field's
				// date pattern.
				result.append(formatDate(System.currentTimeMillis(), entry.getConnectionDetails().timeZone, fieldParams[i]));
				break;
			case GROUP_ID:
				result.append(entry.getGroupName());
				break;
			case STATION_ID:
				result.append(entry.getConnectionDetails().clientStationId);
				break;
			case LOGGER_ID:
				result.append(entry.getConnectionDetails().deviceID);
				break;
			case DEVICE_TYPE:
				result.append(entry.deviceFormat);
				break;
			case FILE_NAME:
				if (dataFile != null)
					result.append(dataFile.getName());
				break;
			case FILE_TYPE:
				if (dataFile != null)
					result.append(dataFile.getFileType());
				break;
			case SUB_FOLDER:
				result.append(File.separatorChar);
				break;
			case LITERAL_FIELD:
				result.append(fieldParams[i]);
				break;
			}
		}
		
		// without a file only the directory part is returned
		if (dataFile == null)
		{
			// Cuts the result at the last separator. If the result holds no separator, lastIndexOf
			// gives -1 and substring throws.
			return result.toString().substring(0, result.toString().lastIndexOf(File.separatorChar));
		}
		
		return result.toString();
	}
	
	private String formatDate(long date, String timeZone, String dateFormat)
	{
		TimeZone tz = null;

		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		
		if (timeZone == null)
			tz = TimeZone.getDefault();
		else
			tz = TimeZone.getTimeZone(timeZone);
		
		sdf.setTimeZone(tz);
		
		return sdf.format(new Date(date));
	}

	/**
	 * Returns text representation of the format
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		for(int i=0; i<fields.length; i++)
		{
			// Parameters are left out, so "D<yyyyMMdd>/N" prints as "D/N".
			result.append(fields[i].getFieldId());
		}
		return result.toString();
	}
	
	enum FieldTypes
	{
		DATE_LOGGER	('D', true, 		"Date on the device"), 	
		GROUP_ID	('G', false, 	    "Group Id"),
		STATION_ID	('S', false, 	    "Client station identifier<"),
		LOGGER_ID	('L', false, 	    "Logger's station identifier"),
		DEVICE_TYPE	('T', false, 	    "Device format type"),
		FILE_NAME	('N', false, 	    "File name on device"),
		FILE_TYPE	('F', false, 	    "File format type"),
		SUB_FOLDER	('/', false,		"Sub folder"),
		LITERAL_FIELD('@', true, 		"Literal text");
		
		private char fieldId;
		private boolean requiresParams = false;
		private String desc;
		
		FieldTypes(char fieldId, boolean requiresParams, String desc)
		{
			this.fieldId = fieldId;
			this.requiresParams = requiresParams;
			this.desc = desc;
		}
		
		public char getFieldId()
		{
			return fieldId;
		}
		
		public boolean requiresParams()
		{
			return requiresParams;
		}
		
		public String getDescription()
		{
			return desc;
		}
		
		public static FieldTypes fromId(char value)
		{
			FieldTypes[] list = FieldTypes.values();
			for (FieldTypes f : list)
			{
                if (f.fieldId == value)
                  return f;
			}
			// Unknown characters give null, which setPattern treats as text to skip.
			return null;
		}
	}
	
	
	@Override
	public boolean moveFileIfExists()
	{
		return true;
	}

	@Override
	public void moveFile(File oldFile) throws IOException
	{
		// Tries name.1 to name.3 in turn; for example, with a.dat.1 present, a.dat becomes
		// a.dat.2. A failed rename throws at once instead of trying the next suffix.
		for(int i=1; i<MAX_EXISTING_FILES+1; i++)
		{
			File newFile = new File(oldFile.getParentFile(), oldFile.getName() + "." + i);
			if (!newFile.exists())
			{
				if (oldFile.renameTo(newFile))
					return;
				else
					throw new IOException("Cannot rename file: " + oldFile.getAbsolutePath() + " to " + newFile.getName());
			}
		}
		throw new IOException("Too many files with the name: " + oldFile.getAbsolutePath());
	}

}
