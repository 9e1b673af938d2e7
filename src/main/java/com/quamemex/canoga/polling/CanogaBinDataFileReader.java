/*
 * Turns a text bin data file into a CanogaBinDataFile. readBinaryFile scans for the configuration
 * marker and hands the open reader to readHeader. readHeader fills the header until it meets the
 * data marker and returns that line, so the outer loop sends control straight to
 * readBinTrafficData. That method reads a count line, skips one line, joins every remaining line
 * and decodes the result as comma-separated byte entries. Header lines unknown to the reader are
 * printed and skipped rather than failing the read.
 */
package com.quamemex.canoga.polling;

import com.wellalin.pollingsystem.EnumLoggerUnits;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CanogaBinDataFileReader
{   
    /**
     * line carries a pending line between iterations; an empty value means a new line must be
     * read. Because readHeader returns the DATA marker it stopped on, that marker is not lost.
     */
    public CanogaBinDataFile readBinaryFile(File inputBINFile) throws Exception
    {
        CanogaBinDataFile fileData = new CanogaBinDataFile();
        
        // Closed in the finally block, whether parsing succeeds or throws.
        BufferedReader reader = new BufferedReader(new FileReader(inputBINFile));
        try
        {
            String line = "";
            // For a file, ready() stays true while unread bytes remain, so the loop ends at end of
            // file.
            while (reader.ready())
            {
                if (line.equals(""))
                {
                    line = reader.readLine();
                }
                
                // Lines before the header that are neither marker are dropped by resetting line to
                // empty.
                if (line.equals(CanogaBinDataFileKeys.HEADER))
                {
                    line = readHeader(fileData, reader);
                }
                else if (line.equals(CanogaBinDataFileKeys.DATA))
                {
                    // Consumes the rest of the file, so ready() turns false and the outer loop
                    // ends.
                    readBinTrafficData(fileData, reader);
                }
                else
                {
                    line = "";
                }
            }
        }
        finally
        {
            reader.close();
        }
        
        return fileData;
    }
    
    /**
     * Reads the header. Returns the last line read, which is the DATA marker
     * when the header is followed by data.
     */
    private String readHeader(CanogaBinDataFile result, BufferedReader reader)
            throws Exception
    {
        // Created only by the tz line, so a tm downloadtime line placed before tz calls parse on
        // null and throws NullPointerException.
        SimpleDateFormat sdf = null;
        String line = "";
        
        while (reader.ready())
        {
            line = reader.readLine();
            
            if (line.equals(""))
            {
                // do nothing, empty line
            }
            else if (line.equals(CanogaBinDataFileKeys.FAULTS))
            {
                // faults are skipped
            }
            else if (line.equals(CanogaBinDataFileKeys.DATA))
            {
                break;
            }
            else
            {
                // For example, "xB.speedbins.A=10,20,0" gives ["xB","speedbins","A","10,20,0"].
                // Lines after the FAULTS marker reach here too, but a group such as fa matches no
                // branch and is ignored.
                String[] parts = parseLine(line);
                
                if (parts[0].equals(CanogaBinDataFileKeys.TM))
                {
                    if (parts[1].equals(CanogaBinDataFileKeys.UNITADDR))
                    {
                        result.getHeader().unitAddress = parts[3];
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.FIRMWARE))
                    {
                        result.getHeader().setFirmwareVersion(parts[3]);
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.SERIAL))
                    {
                        result.getHeader().serialNumber = parts[3];
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.TIMEZONE))
                    {
                        result.getHeader().timeZone = parts[3];
                        sdf = CanogaBinDataFileWriter.simpleDateFormat(result.getHeader().timeZone);
                        
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.DOWNLOADTIME))
                    {
                        // Parsed as a formatted date in the file's time zone, unlike the r5
                        // download time, which is raw milliseconds.
                        result.timeOfDownload = sdf.parse(parts[3]).getTime();
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.LASTRESETTIME))
                    {
                        // ignored
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.FILEWRITETIME))
                    {
                        // ignored
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.UNITS))
                    {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // constant of the enum.
                        result.getHeader().engUnits = EnumLoggerUnits.valueOf(parts[3]);
                    }
                    else
                    {
                        throwUnknownIdException(line);
                    }
                }
                else if (parts[0].equals(CanogaBinDataFileKeys.R4))
                {
                    if (parts[1].equals(CanogaBinDataFileKeys.INTMINS))
                    {
                        result.getHeader().r4_binConfiguration.binIntervalMins = Integer.parseInt(parts[3]);
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.TIMESTART_50M))
                    {
                        result.getHeader().r4_binConfiguration.binStartTime_Ticks = Long.parseLong(parts[3]);
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.TIMEEND))
                    {
                        result.getHeader().r4_binConfiguration.binEndTime_Ticks = Long.parseLong(parts[3]);
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.ADDRSTART))
                    {
                        result.getHeader().r4_binConfiguration.binStorageStartAddress = Integer.parseInt(parts[3]);
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.ADDREND))
                    {
                        result.getHeader().r4_binConfiguration.binStorageEndAddress = Integer.parseInt(parts[3]);
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.ENABLED))
                    {
                        result.getHeader().r4_binConfiguration.binEnabled = toBoolArray(parts[3]);
                    }
                    else
                    {
                        throwUnknownIdException(line);
                    }
                }
                else if (parts[0].equals(CanogaBinDataFileKeys.R5))
                {
                    if (parts[1].equals(CanogaBinDataFileKeys.EEPROMNOFAULT))
                    {
                        result.getHeader().r5_binningStatus.binnedDataEEPROMNoFault = Boolean.parseBoolean(parts[3]);
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.BYTESPERBIN))
                    {
                        result.getHeader().r5_binningStatus.bytesPerBin = Integer.parseInt(parts[3]);
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.MAXBIN))
                    {
                        result.getHeader().r5_binningStatus.maxBins = Integer.parseInt(parts[3]);
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.OCCBIN))
                    {
                        result.getHeader().r5_binningStatus.occupiedBin = Integer.parseInt(parts[3]);
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.TIMESTART_50M))
                    {
                        // Parsed as an int although the field is long, so values outside int range
                        // throw NumberFormatException.
                        result.getHeader().r5_binningStatus.ticksToMostRecentlyStoredBin_50MSec = Integer.parseInt(parts[3]);
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.DOWNLOADTIME))
                    {
                        // Taken as plain milliseconds since epoch; BinningStatus uses it with the
                        // reset tick count to work back to the reset time.
                        result.getHeader().r5_binningStatus.setTimeReadingWasTaken(Long.parseLong(parts[3]));
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.RECENTBINOCC))
                    {
                        result.getHeader().r5_binningStatus.mostRecentBinnedOccupancy = toIntArray(parts[3]);
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.RESET_TIME_50MSEC))
                    {
                        result.getHeader().r5_binningStatus.ticksSinceReset_50MSec = Integer.parseInt(parts[3]);
                    }
                    else
                    {
                        throwUnknownIdException(line);
                    }
                }
                else if (parts[0].equals(CanogaBinDataFileKeys.XB))
                {
                    int bin = -1;
                    
                    if (parts[2].equals("A"))
                    {
                        bin = 0;
                    }
                    else if (parts[2].equals("B"))
                    {
                        bin = 1;
                    }
                    else 
                    {
                        throwUnknownIdException(line);
                    }
                    
                    if (parts[1].equals(CanogaBinDataFileKeys.CHPAIR))
                    {
                        // True only when the value is exactly "A"; any other value yields false.
                        result.getHeader().speedBinBounds[bin].channelPairAorB = parts[3].equals("A");
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.UNITS))
                    {
                        result.getHeader().speedBinBounds[bin].englishOrMetric = Boolean.parseBoolean(parts[3]);
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.SPEEDBINS))
                    {
                        result.getHeader().speedBinBounds[bin].speedBinStart = toIntegerListRemoveTailingZeros(parts[3]);
                    }
                    else
                    {
                        throwUnknownIdException(line);
                    }
                }
                else if (parts[0].equals(CanogaBinDataFileKeys.XC))
                {
                    int bin = -1;
                    
                    if (parts[2].equals("A"))
                    {
                        bin = 0;
                    }
                    else if (parts[2].equals("B"))
                    {
                        bin = 1;
                    }
                    else 
                    {
                        throwUnknownIdException(line);
                    }
                    
                    if (parts[1].equals(CanogaBinDataFileKeys.CHPAIR))
                    {
                        result.getHeader().lengthBinBounds[bin].channelPairAorB = parts[3].equals("A");
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.UNITS))
                    {
                        result.getHeader().lengthBinBounds[bin].englishOrMetric = Boolean.parseBoolean(parts[3]);
                    }
                    else if (parts[1].equals(CanogaBinDataFileKeys.LENGTHBINS))
                    {
                        result.getHeader().lengthBinBounds[bin].lengthBinsStart = toIntegerListRemoveTailingZeros(parts[3]);
                    }
                    else
                    {
                        throwUnknownIdException(line);
                    }
                }
            }
        }

        // This is the DATA marker when one was found; otherwise it is the last line read before
        // input ran out.
        return line;
    }
    
    /**
     * Expects a bin count line, one ignored line, and then byte entries that may span several
     * lines.
     */
    private void readBinTrafficData(CanogaBinDataFile file, BufferedReader reader) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        String totalBinnedEntries = reader.readLine();
        // The next line is skipped.
        reader.readLine();
        
        // Throws NumberFormatException if the count line is not a plain integer.
        int totalBinsAvailableToRead = Integer.parseInt(totalBinnedEntries);
        
        while (reader.ready())
        {
            String line = reader.readLine();
            // Lines are joined with no separator, so a line break must fall right after a comma;
            // otherwise the last entry of one line merges with the first of the next.
            sb.append(line);
        }

        file.convertToCanogaRecords(toByteList(sb.toString()), totalBinsAvailableToRead);
    }
    
    /**
     * Parses a line into 4 sections.
     */
    private String[] parseLine(String line)
    {
        // Slots that parsing never reaches stay null.
        String[] result = new String[4];
        
        try
        {
            // With no '=', indexOf gives -1, so result[3] gets the whole line and the substring
            // below throws, leaving parts 0 to 2 null.
            int posValue = line.indexOf('=');
            
            // value may be a list, delimited by commas ','
            result[3] = line.substring(posValue + 1);
            
            line = line.substring(0, posValue);
            
            // Must escape \\. because . is a regex keyword!
            String[] first = line.split("\\.");
            // A key with only two dot parts, such as "r4.intmins=15", fills parts 0 and 1, and the
            // out-of-range read of first[2] is caught, leaving parts[2] null.
            result[0] = first[0];
            result[1] = first[1];
            result[2] = first[2];
        }
        catch (Exception e)
        {
            // The error is printed and the partly filled array is still returned.
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Boolean.parseBoolean is true only for "true" in any letter case, so "true,False,yes" gives
     * [true,false,false].
     */
    private boolean[] toBoolArray(String value)
    {
        String[] tmp = value.split(",");
        boolean[] result = new boolean[tmp.length];
        for (int idx = 0; idx < tmp.length; idx++)
        {
            result[idx] = Boolean.parseBoolean(tmp[idx]);
        }
        return result;
    }
    
    /**
     * Takes the first character of each comma-separated entry as one byte.
     */
    private ArrayList<Byte> toByteList(String value)
    {
        // Only the low 8 bits of the first character are kept, so "A,B" gives [65,66], and an
        // entry "12" yields only the byte for '1'.
        ArrayList<Byte> result = new ArrayList<Byte>();
        // split drops trailing empty strings, so a final comma is harmless, but an empty entry in
        // the middle makes charAt(0) throw StringIndexOutOfBoundsException.
        String[] temp = value.split(",");
        for (String s : temp)
        {
            result.add((byte)s.charAt(0));
        }
        return result;
    }
    
    private int[] toIntArray(String value)
    {
        // parseInt does not trim, so "1, 2" throws NumberFormatException on the " 2" entry.
        String[] tmp = value.split(",");
        int[] result = new int[tmp.length];
        for (int idx = 0; idx < tmp.length; idx++)
        {
            result[idx] = Integer.parseInt(tmp[idx]);
        }
        return result;
    }
    
    /**
     * Drops every zero entry wherever it sits: "15,30,0,0" gives [15,30], and "0,15" gives [15].
     */
    private ArrayList<Integer> toIntegerListRemoveTailingZeros(String value)
    {
        ArrayList<Integer> result = new ArrayList<Integer>();
        int[] tmp = toIntArray(value);
        
        for (int i : tmp)
        {
            if (i != 0)
            {
                result.add(i);
            }
        }

        return result;
    }
    
    /**
     * Only prints the line; callers carry on with the next branch or line.
     */
    private void throwUnknownIdException(String line)
    {
        System.out.println("unknown ID " + line);
    }
}
