/*
 * Dates each relayed file by the name of its grandparent directory, read as yyyyMMdd. It also
 * takes the year reference from that date rather than from the clock.
 */
package com.wellalin.pollingsystem.posting;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class PostFileRelayiSincImage extends PostFileRelay
{
    private final SimpleDateFormat sdf = RawFmtUtils.simpleDateFormat("yyyyMMdd");

    @Override
    protected LocalDate getDate(File f)
    {
        try
        {
            // Assumes a layout of dateFolder/subfolder/file, where dateFolder is eight digits in
            // yyyyMMdd form.
            String date = f.getParentFile().getParentFile().getName();
            GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(sdf.parse(date).getTime());
            // Calendar months count from zero, hence the +1 that LocalDate needs.
            return LocalDate.of(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH) + 1, gc.get(Calendar.DAY_OF_MONTH));
        }
        catch (ParseException pe)
        {
            // A folder name that does not parse falls back to today, matching the base class.
            return LocalDate.now();
        }
    }

    @Override
    protected int getYear(File f)
    {
        return getDate(f).getYear();
    }
}
