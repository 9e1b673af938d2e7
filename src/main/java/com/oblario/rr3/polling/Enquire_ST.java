/*
 * Holds the fields of a system-status reply as public ints, plus helpers that derive the
 * temperature, the collecting state and the counter clock as epoch millis.
 */
package com.oblario.rr3.polling;

import geocounts.traffic.formats.RawFmtUtils;

import java.util.GregorianCalendar;

public class Enquire_ST {

    public int numFilesInFlashMemory;
    public int currentOneSixthAmount;
    public final int[] totalCountNumberVehicleLane= new int[4];
    public int numOfEnabledInputs;
    public int currentBatteryVoltageHundredths;
    public int curentBatteryFuelLevelPct;
    public int numOfTheFirstUnretrievedFile;
    public int numFilesInFlashMemoryUnretrieved;
    public int totalMemory;
    public int totalMemoryUsed;
    public int collectingDataFlag;
    public int presetModeFlag;

    public int batteryInstallationDateMonth;
    public int batteryInstallationDateYear;
    public int batteryExpirationDateMonth;
    public int batteryExpirationDateYear;

    public int numberOfMinutesRecordedInFiles;
    public int currentTemperatureReading;
    public int year;
    public int monthJanEq1;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int dayOfWeek;

    /**
     * The reading is divided by 100 and rounded half up: 2349 gives 23.49 and then 23, and -250
     * gives -2.5 and then -2.
     */
    public int getTemperatureDegreesC() { return (int)Math.round(((double)currentTemperatureReading/100.0));  }


    /**
     * Any flag value other than exactly 1, such as 2, counts as not collecting.
     */
    boolean collectingData() { return collectingDataFlag==1; }

    public long getTime() {
        // monthJanEq1 is 1-based while GregorianCalendar months are 0-based, hence the minus one;
        // minute and second are then set on top of the calendar built from date and hour.
        GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(year, monthJanEq1-1, day, hour);
        gc.set(GregorianCalendar.MINUTE, minute);
        gc.set(GregorianCalendar.SECOND, second);
        return gc.getTimeInMillis();
    }
}
