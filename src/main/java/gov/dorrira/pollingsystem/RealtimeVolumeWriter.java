package gov.dorrira.pollingsystem;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;
import java.io.PrintWriter;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/** Non-field class to facilate the production of Real Time volume data Tally files.
 *
 */
public class RealtimeVolumeWriter
{
    /** Standard space String constant */
    private static final String SPACE = " ";

    /** Constructor */
    public RealtimeVolumeWriter()
    {
    }

    /** Produces a CLS file. If the file result already exists, it will be overwritten.
     *
     * @param tallies List of tallies to process.
     * @param result File to write to.
     * @param countyTC County and Trafficorder number for the TOD being polled.
     * @param unitNumber Unit number for the TOD being polled.
     * @param year Year the data records correspond to.
     * @param month Month that the data records correspond to.
     * @param day Day that the data records correspond to.
     * @throws Exception */
    public void doProduceCLS( List<HourlyTallyRecord> tallies,
                              File result,
                              String countyTC,
                              int unitNumber,
                              String year,
                              String month,
                              String day)
        throws Exception
    {
        // PrintWriter(File) creates the file or truncates an existing one, so an empty tallies
        // list still leaves an empty file behind.
        PrintWriter pw = new PrintWriter(result);

        // The finally block closes the file even when reading a tally throws part way through a
        // line.
        try
        {
            // One output line is written per sub-period of each hourly record, in list order.
            for (HourlyTallyRecord htr : tallies)
                for(int idx = 0; idx < htr.numberOfSubPeriods(); idx++)
                {
                    //Record Start:
                    //Write FileType
                    pw.print(FileType.CLS.name());
                    //Write County/TC:
                    pw.print(countyTC);
                    // The file type name and the county/TC are written back to back; the first
                    // space comes only here.
                    pw.print(SPACE);
                    //Write Unit Number:
                    pw.print(unitNumber);
                    pw.print(SPACE);
                    //Write start time:
                    GregorianCalendar time = TimeUtils.newCalendar();
                    // Only the hour and minute come from the record time; the date is written from
                    // the year, month and day arguments.
                    time.setTimeInMillis(htr.getTime());
                    pw.print(year);
                    pw.print(month);
                    pw.print(day);
                    // Field 11 is Calendar.HOUR_OF_DAY, giving 0 to 23, zero-padded to two digits.
                    pw.print(pad(time.get(11),2,'0'));
                    // Field 12 is Calendar.MINUTE, offset by the sub-period position. For example,
                    // start minute 0 with 15-minute sub-periods and idx 2 gives "30".
                    pw.print(pad(time.get(12)+htr.getSubPeriodMins() * idx ,2,'0'));
                    pw.print(SPACE);
                    //Write Interval Code
                    pw.print("060");
                    pw.print(SPACE);
                    //Get the sub-period's traffic classes;
                    Iterator<WimnetTally> periodIT = htr.getPeriodTallies(idx);

                    int total = 0;
                    // Fifteen class slots are filled from raw class indexes 1 upward.
                    int[] classTotals = new int[15];

                    while(periodIT.hasNext())
                    {
                        WimnetTally wt = periodIT.next();
                        //Sum the total for the subperiod:
                        for(int vClass = 1; vClass < wt.getRawClassCounts().length; vClass++)
                        {
                            // Raw class index n is added into slot n-1, so raw index 1 lands in
                            // slot 0 and raw index 0 is never summed.
                            classTotals[vClass-1] += wt.getRawClassCounts()[vClass];
                        }//end of loop over classes
                        // The total is taken from each tally's vehicle count, not from the class
                        // sums.
                        total += wt.getVehCount();
                    }
                    //Write the total out to the line:
                    for(int vClass = 0; vClass < classTotals.length; vClass++)
                    {
                        // Each class field is at least four characters wide; larger values widen
                        // the line rather than being cut.
                        pw.print(pad(classTotals[vClass],4,' '));
                    }
                    // The total is right-aligned in five characters, so 123 becomes "  123".
                    pw.print(pad(total,5,' '));
                    pw.println();
                }//end sub period loop
        }
        finally
        {
            pw.flush();
            pw.close();
        }
    }

    /** Produces an SPD file describing speeds across 20 speed bins.
     *
     * @param tallies List of tallies to process.
     * @param result File to write to.
     * @param countyTC County and Trafficorder number for the TOD being polled.
     * @param unitNumber Unit number for the TOD being polled.
     * @param year Year the data records correspond to.
     * @param month Month that the data records correspond to.
     * @param day Day that the data records correspond to.
     * @throws Exception */
    public void doProduceSPD( List<HourlyTallyRecord> tallies,
                              File result,
                              String countyTC,
                              int unitNumber,
                              String year,
                              String month,
                              String day)
        throws Exception
    {
        // An existing file is truncated here, so an empty tallies list leaves an empty file.
        PrintWriter pw = new PrintWriter(result);

        try
        {
            // One line is written per sub-period, with the same header layout as the CLS lines.
            for (HourlyTallyRecord htr : tallies)
                for(int idx = 0; idx < htr.numberOfSubPeriods(); idx++)
                {
                    //Record Start:
                    //Write FileType
                    pw.print(FileType.SPD.name());
                    //Write County/TC:
                    pw.print(countyTC);
                    pw.print(SPACE);
                    //Write Unit Number:
                    pw.print(unitNumber);
                    pw.print(SPACE);
                    //Write start time:
                    GregorianCalendar time = TimeUtils.newCalendar();
                    time.setTimeInMillis(htr.getTime());
                    pw.print(year);
                    pw.print(month);
                    pw.print(day);
                    pw.print(pad(time.get(11),2,'0'));
                    pw.print(pad(time.get(12)+ htr.getSubPeriodMins() * idx ,2,'0'));
                    pw.print(SPACE);
                    //Write Interval Code
                    pw.print("060");
                    pw.print(SPACE);
                    //Get the sub-period's traffic classes;
                    Iterator<WimnetTally> periodIT = htr.getPeriodTallies(idx);

                    int totalVolume = 0;
                    // There are twenty fixed bins, and each tally's bins are added index by index.
                    int[] speedBins = new int[20];

                    while(periodIT.hasNext())
                    {
                        WimnetTally wt = periodIT.next();
                        //Sum the total for the subperiod:
                        for(int vClass = 0; vClass < wt.getSpeeds().numberOfBins(); vClass++)
                        {
                            // Bin n of every tally in the sub-period adds into speedBins[n].
                            speedBins[vClass] += wt.getSpeeds().getCount(vClass);
                        }//end of loop over bins
                        // The volume is the sum of vehicle counts and does not depend on the bin
                        // sums.
                        totalVolume += wt.getVehCount();
                    }
                    //Write the totals out to the line:
                    for(int vClass = 0; vClass < speedBins.length; vClass++)
                    {
                        // Each bin is padded to four characters, so every line carries twenty bin
                        // fields.
                        pw.print(pad(speedBins[vClass],4,' '));
                    }
                    pw.print(pad(totalVolume,5,' '));
                    pw.println();
                }//end sub period loop
        }
        finally
        {
            pw.flush();
            pw.close();
        }
    }

    /** Produce a CNT type volume report, giving the vehicle count per lane.
     *
     * @param tallies List of tallies to process.
     * @param result File to write to.
     * @param countyTC County and Trafficorder number for the TOD being polled.
     * @param year Year the data records correspond to.
     * @param month Month that the data records correspond to.
     * @param day Day that the data records correspond to.
     * @throws Exception */
    public void doProduceCNT( List<HourlyTallyRecord> tallies,
                              File result,
                              String countyTC,
                              String year,
                              String month,
                              String day)
        throws Exception
    {
        // An existing file is truncated here, so an empty tallies list leaves an empty file.
        PrintWriter pw = new PrintWriter(result);

        try
        {
            for (HourlyTallyRecord htr : tallies)
                for(int idx = 0; idx < htr.numberOfSubPeriods(); idx++)
                {
                    //Record Start:
                    //Write FileType
                    pw.print(FileType.CNT.name());
                    //Write County/TC:
                    pw.print(countyTC);
                    pw.print(SPACE);
                    //Write start time:
                    GregorianCalendar time = TimeUtils.newCalendar();
                    time.setTimeInMillis(htr.getTime());
                    pw.print(year);
                    pw.print(month);
                    pw.print(day);
                    pw.print(pad(time.get(11),2,'0'));
                    pw.print(pad(time.get(12)+ htr.getSubPeriodMins() * idx ,2,'0'));
                    pw.print(SPACE);
                    //Write Interval Code
                    pw.print("060");
                    //Get the sub-period's traffic classes;
                    Iterator<WimnetTally> periodIT = htr.getPeriodTallies(idx);

                    // Each tally adds one lane/count pair, so the line length varies. A sub-period
                    // with no tallies ends right after the interval code.
                    while(periodIT.hasNext())
                    {
                        WimnetTally wt = periodIT.next();
                        //Write the lane and its count out to the line:
                        pw.print(pad(wt.getLane(),2,' '));
                        pw.print(pad(wt.getVehCount(),5,' '));
                    }
                    pw.println();
                }//end sub period loop
        }
        finally
        {
            pw.flush();
            pw.close();
        }
    }

    /** Convenience method to pad ints written to PrintWriters.
     *
     * @param value int to write.
     * @param length Min size of String returned.
     * @param padChar char used for any padding.
     * @return toString int padded if required.
     */
    public static String pad(int value, int length, char padChar)
    {
        // Negative values keep their minus sign, and the sign counts toward the length.
        String sValue = Integer.toString(value);
        StringBuilder sb = new StringBuilder();
        // Padding is added only while the digits are shorter than length; longer values are
        // returned whole. For example, pad(5,2,'0') gives "05" and pad(123,2,'0') gives "123".
        for(int idx = sValue.length(); idx < length; idx ++)
        {
            sb.append(padChar);
        }
        sb.append(sValue);
        return sb.toString();
    }

    /** The supported file formats. */
    enum FileType
    {
        /** Tally by lane */
        CNT
        /** Tally by class */
        ,CLS
        /** Tally by speed */
        ,SPD
    }
}
