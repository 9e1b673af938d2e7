/*
 * Writes a CanogaBinDataFile out as text in three forms: a decoded comma-separated listing of
 * converted records, a text copy of the raw byte list, and FHWA C4 class-count lines. The decoded
 * and byte-list outputs share one header, a configuration section then a faults section, whose
 * lines all go through the println helper as messageId.variableId.subset=value. All times are
 * formatted in the header's time zone, or the default zone when it is null. printDecodedFile
 * converts the records itself, but printFHWAC4 reads the converted records without converting
 * them.
 */
package com.quamemex.canoga.polling;

import com.deus.wim.fhwa.FHWAC4Formatter;
import com.deus.wim.fhwa.FHWAC4Rec;
import com.vaultagemedia.io.StringTool;

import java.io.File;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CanogaBinDataFileWriter {
	
	/**
	 * Shared by toPairString so every decimal field has exactly three places, e.g. 12.5 is written
	 * as "12.500".
	 */
	private DecimalFormat df3 = new DecimalFormat("0.000");
	
	/**
	 * Builds the timestamp format used throughout, to millisecond precision; a null zone means the
	 * JVM default, and TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
	 */
	public static SimpleDateFormat simpleDateFormat(String timeZone) {
		TimeZone tz = null;
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    	
    	if (timeZone == null)
    		tz = TimeZone.getDefault();
    	else
    		tz = TimeZone.getTimeZone(timeZone);
    	
    	sdf.setTimeZone(tz);
		return sdf;
	}
	
	/**
	 * Owns the writer it opens: the finally block flushes and closes the file even when writing
	 * throws part way.
	 */
	public void printDecodedFile(CanogaBinDataFile fileData, File decodedOutput) throws Exception {
		PrintWriter pw = new PrintWriter(decodedOutput);
		
		try {
			printDecodedFile(fileData, pw);
		} finally {
			pw.flush();
			pw.close();
		}
	}
	private void printDecodedFile(CanogaBinDataFile file, PrintWriter pw) {
		// Must run before the loop below, which only reads records through
		// numberOfConvertedRecords and getConvertedRecord.
		file.convertToCanogaRecords();
		
	    final int DECODED_FILE_VERSION = 4;
    	SimpleDateFormat sdf = simpleDateFormat(file.getHeader().timeZone);

	    pw.println("trafficserver.build=176900");
	    pw.println("tps.build=322");
	    pw.println("decoder.version="+DECODED_FILE_VERSION);
		    
		printFileHeader(file, sdf, pw);
	    printTitle(pw, "data");
	    
	    int recnum=1;
	    for (int i=0; i<file.numberOfConvertedRecords(); i++) {
	    	printDecodedCanogaRecord(file.getConvertedRecord (i), sdf, pw, recnum++);
	    }
	}
	/**
	 * One line per record: number, time, the four bin counts (A length, A speed, B length, B
	 * speed), then pair A and pair B. With 2 length and 3 speed bins per pair the line has
	 * 1+1+4+8+8 = 22 fields, the layout fromPairString reads back.
	 */
	private void printDecodedCanogaRecord(CanogaBinDataFile.CanogaRecord rec, SimpleDateFormat sdf, PrintWriter pw, int recnum) {
    	pw.print(recnum);
    	pw.print(',');
    	
    	pw.print(sdf.format(new Date(rec.getTime())));
    	pw.print(',');
    	
    	pw.print(rec.pair[0].lengthBins.length);
    	pw.print(',');
    	pw.print(rec.pair[0].speedBins.length);
    	pw.print(',');
    	pw.print(rec.pair[1].lengthBins.length);
    	pw.print(',');
    	pw.print(rec.pair[1].speedBins.length);
    	pw.print(',');

    	pw.print(toPairString(rec.pair[0]));
    	pw.print(',');
    	pw.println(toPairString(rec.pair[1]));
    	pw.flush();
	}

    /**
     * Three decimals (vehiclesInNewest, occupancy, meanVehicleSpeed), then all length bins, then
     * all speed bins, with no trailing comma.
     */
    private String toPairString(CanogaBinDataFile.CanogaChannelPairRecord pair) {
    	StringBuffer result = new StringBuffer();
    	result.append(df3.format(pair.vehiclesInNewest));
    	result.append(',');
    	result.append(df3.format(pair.occupancy));
    	result.append(',');
    	result.append(df3.format(pair.meanVehicleSpeed));
    	
    	for (int s : pair.lengthBins) {
    		result.append(',');
    		result.append(s);
    	}
    	for (int s : pair.speedBins) {
    		result.append(',');
    		result.append(s);
    	}
    	return result.toString();
	}
    
	/**
	 * Reads a line in the printDecodedCanogaRecord layout. REF starts at 9 because fields 0-1 are
	 * number and time, 2-5 the counts and 6-8 pair A's decimals; REF += 3 skips pair B's decimals.
	 * With counts 2,3,2,3: A length 9-10, A speed 11-13, B length 17-18, B speed 19-21. The
	 * decimal values are not read into the record.
	 */
	private CanogaBinDataFile.CanogaRecord fromPairString(String line, SimpleDateFormat sdf) throws Exception {
    	String[] fields = StringTool.split(line, ',');
    	
    	// Parses with the same pattern and zone used for writing, so the millisecond value
    	// survives the round trip.
    	Date time = sdf.parse(fields[1]);
    	
    	int numLengthBinsA = Integer.parseInt(fields[2]);
    	int numSpeedBinsA = Integer.parseInt(fields[3]);
    	int numLengthBinsB = Integer.parseInt(fields[4]);
    	int numSpeedBinsB = Integer.parseInt(fields[5]);
    	CanogaBinDataFile.CanogaRecord result = new CanogaBinDataFile.CanogaRecord(time.getTime(), numLengthBinsA, numSpeedBinsA, numLengthBinsB, numSpeedBinsB);
    	
    	int REF=9;
    	for (int i=0; i<numLengthBinsA; i++)
    		result.pair[0].lengthBins[i] = Integer.parseInt( fields[REF+i] );
    	REF += numLengthBinsA;
    	for (int i=0; i<numSpeedBinsA; i++)
    		result.pair[0].speedBins[i] = Integer.parseInt( fields[REF+i] );
    	REF += numSpeedBinsA;

    	REF+=3;
    	
    	for (int i=0; i<numLengthBinsB; i++)
    		result.pair[1].lengthBins[i] = Integer.parseInt( fields[REF+i] );
    	REF += numLengthBinsB;
    	for (int i=0; i<numSpeedBinsB; i++)
    		result.pair[1].speedBins[i] = Integer.parseInt( fields[REF+i] );
    	REF += numSpeedBinsB;
    	
    	return result;
	}	
	
	
	public void printBinaryTrafficFile(CanogaBinDataFile file, File binFile) throws Exception {
		PrintWriter pw = new PrintWriter(binFile);
		
		try {
			printBinaryTrafficFile(file, pw);
		} finally {
			pw.close();
		}
	}
	private void printBinaryTrafficFile(CanogaBinDataFile file, PrintWriter pw) {
    	SimpleDateFormat sdf = simpleDateFormat(file.getHeader().timeZone);
	    printFileHeader(file, sdf, pw);
	    printTitle(pw, "data");
	    	
	    // The record count and byte count lines come before the bytes so a reader knows how many
	    // to expect.
	    ArrayList<Byte> bytes = file.toByteArray();
	    int totalRecords = file.getTotalCanogaRecords();
	    

	    pw.println(totalRecords);
	    pw.println(bytes.size());
	    
	    int bytesInLine = 0;
	    final int BYTES_PER_LINE = 80;
	    
	    // Each byte is written as a character followed by a comma, the last one included; bytes
	    // 0-127 keep their code, while a negative byte widens to a char of 0xFF80 or above. A
	    // newline follows every 80 bytes, so 200 bytes give lines of 80, 80 and 40.
	    for (byte b:bytes) {
	    	pw.print((char)b);
	    	pw.print(',');
	    	
	    	bytesInLine++;
	    	
	    	if (bytesInLine == BYTES_PER_LINE) {
	    		pw.println();
	    		bytesInLine=0;
	    	}
			pw.flush();
	    	
	    }
	    pw.println();
		pw.flush();
	}
	
	
	/**
	 * Order: configuration title, tm lines, r4, r5, speed bounds A/B, length bounds A/B, blank
	 * line, faults title, fault lines, blank line. filewritetime uses the current clock, so two
	 * runs never give identical headers.
	 */
	private void printFileHeader(CanogaBinDataFile file, SimpleDateFormat sdf, PrintWriter pw) {
	    printTitle(pw, "configuration");
	    println(pw, "tm", "unitaddr", null, file.getHeader().unitAddress);
	    println(pw, "tm", "firmware", null, file.getHeader().getFirmwareVersion());
	    println(pw, "tm", "serial", null, file.getHeader().serialNumber);
	    println(pw, "tm", "tz", null, file.getHeader().timeZone);
	    println(pw, "tm", "downloadtime", null, sdf.format(new Date(file.timeOfDownload)));
	    println(pw, "tm", "lastresettime", null, sdf.format(new Date(file.getHeader().getTimeAtLoggerReset())));
	    println(pw, "tm", "filewritetime", null, sdf.format(new Date(System.currentTimeMillis())));
    	println(pw, "tm", "units", null, file.getHeader().engUnits);
		
		printR4(file.getHeader().r4_binConfiguration, pw);
		printR5(file.getHeader().r5_binningStatus, pw);
		printXB(file.getHeader().speedBinBounds[0], "A", pw);
		printXB(file.getHeader().speedBinBounds[1], "B", pw);
		printXC(file.getHeader().lengthBinBounds[0], "A", pw);
		printXC(file.getHeader().lengthBinBounds[1], "B", pw);
		
		pw.println();
		pw.flush();
		
		printTitle(pw, "faults");
		printFaultsRB(file.getFaults(), pw);		
		pw.println();
		pw.flush();
	}
	/**
	 * Channels are written with subsets 1 to 4, and the start-time array is expanded by println
	 * into a comma list.
	 */
	private void printFaultsRB(CanogaFaults faults, PrintWriter pw) {
    	for (int ch=0; ch<4; ch++) {
    		println(pw, "fa", "hfst", Integer.toString(ch+1), faults.channel[ch].HistoryFaultStartTime);
    		println(pw, "fa", "currfault", Integer.toString(ch+1), faults.channel[ch].CurrentFault);
    		println(pw, "fa", "histfault", Integer.toString(ch+1), faults.channel[ch].HistoryFault);
    	}		
	}
	private void printR4(CanogaConfiguration.r4_CanogaBinConfiguration data, PrintWriter pw) {
    	println(pw, "r4", "intmins", null, data.binIntervalMins);
    	println(pw, "r4", "timestart", null, data.binStartTime_Ticks);
    	println(pw, "r4", "timeend", null, data.binEndTime_Ticks);
    	println(pw, "r4", "addrstart", null, data.binStorageStartAddress);
    	println(pw, "r4", "addrend", null, data.binStorageEndAddress);
    	println(pw, "r4", "enabled", null, data.binEnabled);
	}
	private void printR5(BinningStatus data, PrintWriter pw) {
    	println(pw, "r5", "eepromnofault", null, data.binnedDataEEPROMNoFault);
    	println(pw, "r5", "bytesperbin", null, data.bytesPerBin);
    	println(pw, "r5", "maxbin", null, data.maxBins);
    	println(pw, "r5", "occbin", null, data.occupiedBin);
    	println(pw, "r5", "downloadtime", null, data.getTimeReadingWasTaken());
    	println(pw, "r5", "timestart", null, data.ticksToMostRecentlyStoredBin_50MSec);
    	println(pw, "r5", "recentbinocc", null, data.mostRecentBinnedOccupancy);
    	println(pw, "r5", "resettime", null, data.ticksSinceReset_50MSec);
	}
	private void printXC(CanogaConfiguration.xC_CanogaLengthBinBoundaries data, String subset, PrintWriter pw) {
		println(pw, "xC", "chpair", subset, data.channelPairAorB ? "A" : "B");
		println(pw, "xC", "units", subset, data.englishOrMetric);
		println(pw, "xC", "lengthbins", subset, data.lengthBinsStart);
	}
		
	private void printXB (CanogaConfiguration.xB_CanogaSpeedBinBoundaries data, String subset, PrintWriter pw) {
		println(pw, "xB", "chpair", subset, data.channelPairAorB ? "A" : "B");
		println(pw, "xB", "units", subset, data.englishOrMetric);
		println(pw, "xB", "speedbins", subset, data.speedBinStart);
	}

	private void printTitle(PrintWriter pw, String section) {
	    pw.println("--- "+ section.toUpperCase());
		pw.flush();    	
	}
    /**
     * Writes one key line, e.g. "r4.intmins._=15"; a null subset becomes "_". ArrayList, boolean[]
     * and int[] values are expanded one element at a time, each followed by a comma, so int[]{1,2}
     * gives "1,2,"; anything else goes through print(Object), which writes "null" for null.
     */
    private void println(PrintWriter pw, String messageId, String variableId, Object subset, Object value) {
    	pw.print(messageId);
    	pw.print('.');
    	pw.print(variableId);
    	if (subset==null)
    		subset = "_";
    	pw.print('.');
    	pw.print(subset.toString());
    	pw.print('=');
    	if (value instanceof ArrayList) {
    		ArrayList a = (ArrayList)value;
    		for (int i=0; i<a.size(); i++) {
    			pw.print(a.get(i));
    			pw.print(',');
    		}
    	} else if (value instanceof boolean[]) {
    		boolean[] a = (boolean[]) value;
    		for (boolean ab:a) {
    			pw.print(ab);
    			pw.print(',');
    		}
    	} else if (value instanceof int[]) {
    		int[] a = (int[]) value;
    		for (int b:a) {
    			pw.print(b);
    			pw.print(',');
    		}
    	} else {
    		pw.print(value);
    	}
    	pw.println();
    	pw.flush();
    }
    
    
    /**
     * Chooses the zone by the same rule as simpleDateFormat and walks the converted records from
     * last to first. Each record yields two lines, pair 0 as lane 1 and pair 1 as lane 2, with
     * length bins as class counts 1 to n.
     */
    public void printFHWAC4(String stationId, CanogaBinDataFile binFile, File cCard) throws Exception {
	    FHWAC4Formatter w = new FHWAC4Formatter();
	    PrintWriter pw = new PrintWriter(cCard);
	    TimeZone tz = null;
	    
	    if (binFile.getHeader().timeZone == null)
	    	tz = TimeZone.getDefault();
	    else
	    	tz = TimeZone.getTimeZone(binFile.getHeader().timeZone);
	    
	    GregorianCalendar gc = new GregorianCalendar(tz);
	    
	    try {
	    for (int i=binFile.numberOfConvertedRecords()-1; i>=0; i--) {
	    	CanogaBinDataFile.CanogaRecord canRec = binFile.getConvertedRecord (i);
	    	gc.setTimeInMillis(canRec.getTime());
	    	FHWAC4Rec rec = new FHWAC4Rec();
	    	// Only year, month, day and hour are passed, so minutes are dropped; Calendar.MONTH is
	    	// zero-based, January being 0.
	    	rec.setDate(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), gc.get(Calendar.DAY_OF_MONTH), gc.get(Calendar.HOUR_OF_DAY));
	    	rec.setStationId( stationId );
	    	
	    	for (int lane=0; lane<2; lane++) {
	    		rec.setLane(lane+1);
	    		int numberOfBins = canRec.pair[lane].lengthBins.length;
	    		for (int r=0; r<numberOfBins; r++) {
	    			rec.setClassCount(r+1, canRec.pair[lane].lengthBins[r]);
	    		}
	    		// Class 13 is always set to zero after the length bins have filled classes 1 to n.
	    		rec.setClassCount(13, 0);
	    		
	    		pw.println(w.formatC4_New(rec, numberOfBins));
	    		pw.flush();
	    	}
	    	
	    }
	    } finally {
	    	pw.close();
	    }
    }
}
