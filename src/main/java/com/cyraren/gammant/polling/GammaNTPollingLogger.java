/*
 * Drives the logger through a text command protocol over one shared connection. doConnect picks a
 * TCP/IP or serial link from the connection details, so it must run before any query. Each query
 * builds a command with GammaNTPollingLoggerMessage and sends it through sendMessage with a 10
 * second timeout. It then reads fixed character positions from the raw reply bytes and parses them
 * into dates, strings or numbers. getLoggerStatus gathers serial number, firmware, time, memory
 * and battery voltage and keeps going when a single query fails, and runExtendedCommand writes
 * three notes and reads them back.
 */
package com.cyraren.gammant.polling;

import com.wellalin.pollingsystem.EnumLanguage;
import com.wellalin.pollingsystem.EnumLoggerUnits;
import com.wellalin.pollingsystem.LoggerStatus;
import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerConnection;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.wellalin.pollingsystem.TrafficLoggerMessage;
import com.wellalin.traffic.common.TimeUtils;
import com.vaultagemedia.apputils.ProgressMeter;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * Timemark gamma NT commander
 */
public class GammaNTPollingLogger extends TrafficLogger {

    /**
     * Set by doConnect and used by every send and by disconnect; it is null before connecting, so
     * calling either earlier throws a NullPointerException.
     */
    private TrafficLoggerConnection conn;

    @Override
    public TrafficLoggerInfo getInfo() {
        TrafficLoggerInfo result = new TrafficLoggerInfo("Gamma NT", "Timemark Inc", "1");
        result.setSupportedOperations(false, true);
        // Marks the status query as available, which getLoggerStatus below provides.
        result.supports_getLoggerStatus = true;
        return result;
    }

    @Override
    protected void doConnect() throws TrafficLoggerConnectionException {
        // details comes from the base class; an IP address selects the TCP/IP link, and anything
        // else selects the serial port.
        if (details.isIPAddress()) {
            conn = new GammaNTTCPIPConnection();
        } else {
            conn = new GammaNTComConnection();
        }
        conn.connect(details);
    }


    @Override
    protected void doRetrieveData(TrafficLoggerDataFile aDataFile, File[] aStorages, String aAnalyserClass, boolean aDeleteAfterDownload, ProgressMeter aProgressMeter) throws Exception {

    }

    private TrafficLoggerMessage sendMessage(TrafficLoggerMessage aMessageToSend) throws Exception {
        // Every command waits up to 10000 ms for its reply; the TCP/IP connection also uses 10000
        // whatever value is passed.
        return conn.sendMessage(aMessageToSend, 10000);
    }

    /**
     * Is connected.
     */
    @Override
    public boolean connected() {
        // The connection test is a full date/time query, so any failure in sending, indexing or
        // parsing the reply counts as not connected.
        try {
            getDateTime();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void disconnect() throws Exception {
        conn.disConnect();
    }

    @Override
    public void setDateTime(long aDateTime) throws Exception {
        GregorianCalendar gc = TimeUtils.newCalendar(aDateTime);
        String year = "" + gc.get(Calendar.YEAR);

        // Keeps the last two digits of a four-digit year, e.g. 2024 gives '2' and '4'.
        byte y1 = (byte) year.charAt(2);
        byte y2 = (byte) year.charAt(3);
        byte[] y = new byte[]{y1, y2};

        // Calendar.MONTH is zero-based, hence the +1: March is 2 and is sent as "03".
        byte[] month = intToBytes(gc.get(Calendar.MONTH) + 1);
        byte[] day = intToBytes(gc.get(Calendar.DAY_OF_MONTH));
        byte[] hour = intToBytes(gc.get(Calendar.HOUR_OF_DAY));
        byte[] min = intToBytes(gc.get(Calendar.MINUTE));
        byte[] sec = intToBytes(gc.get(Calendar.SECOND));
        TrafficLoggerMessage message = GammaNTPollingLoggerMessage.setDatetime(y, month, day, hour, min, sec);
        TrafficLoggerMessage response = sendMessage(message);

        StringBuilder sb = new StringBuilder();
        // Reads reply characters 4 to 20 (17 chars) as "yy/MM/dd HH:mm:ss", with the year taken as
        // 2000 plus the two digits. For example "24/03/05 14:07:09" parses to 2024-03-05 14:07:09,
        // and a malformed reply throws out of setDateTime.
        for (int q = 4; q < 21; q++) {
            sb.append((char) response.getDataReceived()[q]);
        }
        String values = sb.toString();
        String[] splitValues = values.split(" ");
        String[] date = splitValues[0].split("/");
        String[] time = splitValues[1].split(":");
        int ye = Integer.parseInt(date[0]) + 2000;
        int mo = Integer.parseInt(date[1]);
        int da = Integer.parseInt(date[2]);
        int ho = Integer.parseInt(time[0]);
        int mi = Integer.parseInt(time[1]);
        int se = Integer.parseInt(time[2]);
        Date dt = TimeUtils.newCalendar(ye, mo - 1, da, ho, mi, se, 0).getTime();
    }


    public String getFirmwareVersion() throws Exception {
        TrafficLoggerMessage message = GammaNTPollingLoggerMessage.getFirmware();
        TrafficLoggerMessage response = sendMessage(message);
        StringBuilder sb = new StringBuilder();
        // Takes the text from index 7 and drops the last two bytes, the line end; a reply of 9
        // bytes or fewer gives an empty string.
        for (int q = 7; q < response.getDataReceived().length - 2; q++) {
            sb.append((char) response.getDataReceived()[q]);
        }
        return sb.toString();
    }

    public String getStationId() throws Exception {
        return null;
    }

    @Override
    public TrafficLoggerDataFile[] getDataFilesWaiting(boolean aQuickPoll) throws Exception {
        super.throwMethodNotAvailable("getDataFilesWaiting");
        return null;
    }

    @Override
    public String runExtendedCommand(String[] aArgs, ProgressMeter aProgressMeter) throws Exception {
        // aArgs needs at least three entries or an ArrayIndexOutOfBoundsException occurs before
        // anything is sent. Notes are written in order 1, 2, 3 and then read back in one query, so
        // the result shows what the logger stored.
        setNote1(aArgs[0]);
        setNote2(aArgs[1]);
        setNote3(aArgs[2]);

        String[] notes = getNotes();

        return "1= " + notes[0] + " 2= " + notes[1] + " 3= " + notes[2];
    }

    @Override
    public LoggerStatus getLoggerStatus() throws Exception {
        LoggerStatus result = new LoggerStatus();
        // Each following query is wrapped on its own, so one failure leaves only its field at the
        // default, except memory, which is set to -1.
        result.stationId = getStationId();
        try {
            result.serialNumber = getSerialNumber();
        } catch (Exception e) {
        }
        try {
        result.firmwareVersion = getFirmwareVersion();
        } catch (Exception e) {
        }
        result.engineeringUnits = EnumLoggerUnits.METRIC;
        try {
            result.currentTime = getDateTime();
        } catch (Exception ex) {
        }
        try {
            result.availableMemory = getMemory();
        } catch (Exception ex) {
            result.availableMemory = -1;
        }
        // getOtherSetup catches its own failure and stores the exception message as the battery
        // voltage value.
        getOtherSetup(result.otherSetup);

        return result;
    }

    /**
     * Int to bytes, as two ASCII digits.
     */
    private byte[] intToBytes(int aInt) {
        // Callers pass calendar fields from 0 to 59, so one-digit values are padded with '0' (7
        // gives "07") and two-digit values are used as they are (12 gives "12").
        String s = "" + aInt;
        if (s.length() == 2) {
            return new byte[]{(byte) s.charAt(0), (byte) s.charAt(1)};
        } else {
            return new byte[]{'0', (byte) s.charAt(0)};
        }
    }

    private String getSerialNumber() throws Exception {
        TrafficLoggerMessage message = GammaNTPollingLoggerMessage.getSerial_INCORRECT();
        TrafficLoggerMessage response = sendMessage(message);
        StringBuilder sb = new StringBuilder();
        // The serial number is the 10 characters at reply positions 15 to 24.
        for (int q = 15; q < 25; q++) {
            sb.append((char) response.getDataReceived()[q]);
        }
        return sb.toString();
    }

    public long getDateTime() throws Exception {
        TrafficLoggerMessage message = GammaNTPollingLoggerMessage.getDatetime();

        TrafficLoggerMessage response = sendMessage(message);

        StringBuilder sb = new StringBuilder();
        // Characters 41 to 60 (20 chars) hold "yyyy/MM/dd HH:mm:ss" plus one extra character, so
        // the seconds are trimmed. For example "2024/03/05 14:07:09 " gives 2024, month 3 (passed
        // as 2) and day 5. The year is used as sent here, unlike the 2000 offset in setDateTime.
        for (int q = 41; q < 61; q++) {
            sb.append((char) response.getDataReceived()[q]);
        }
        String values = sb.toString();
        String[] splitValues = values.split(" ");
        String[] date = splitValues[0].split("/");
        String[] time = splitValues[1].split(":");
        int ye = Integer.parseInt(date[0]);
        int mo = Integer.parseInt(date[1]);
        int da = Integer.parseInt(date[2]);
        int ho = Integer.parseInt(time[0]);
        int mi = Integer.parseInt(time[1]);
        int se = Integer.parseInt(time[2].trim());
        return TimeUtils.newCalendar(ye, mo - 1, da, ho, mi, se, 0).getTimeInMillis();
    }

    private String getMemoryText() throws Exception {
        TrafficLoggerMessage message = GammaNTPollingLoggerMessage.getMemory_INCORRECT();
        TrafficLoggerMessage response = sendMessage(message);
        StringBuilder sb = new StringBuilder();
        // Memory is the 9 characters at positions 68 to 76.
        for (int q = 68; q < 77; q++) {
            sb.append((char) response.getDataReceived()[q]);
        }
        return sb.toString();
    }

    public long getMemory() throws Exception {
        // Any non-digit in the text, including a space, makes Long.parseLong throw, and
        // getLoggerStatus then reports -1.
        return Long.parseLong(getMemoryText());
    }

    public void getOtherSetup(Map<EnumLanguage, String> aResult) {
        try {
            String v = getBatteryVoltage();
            aResult.put(EnumLanguage.DEV_BATTERY_VOLTAGE, v);
        } catch (Exception e) {
            aResult.put(EnumLanguage.DEV_BATTERY_VOLTAGE, e.getMessage());
        }
    }

    private String getBatteryVoltage() throws Exception {
        TrafficLoggerMessage message = GammaNTPollingLoggerMessage.getVoltage_INCORRECT();
        TrafficLoggerMessage response = sendMessage(message);
        StringBuilder sb = new StringBuilder();
        // Battery voltage is the 4 characters at positions 62 to 65, returned without parsing.
        for (int q = 62; q < 66; q++) {
            sb.append((char) response.getDataReceived()[q]);
        }
        return sb.toString();
    }

    private void setNote1(String aValue) throws Exception {
        // The note index 0, 1 or 2 becomes the digit '1', '2' or '3' in the command.
        TrafficLoggerMessage message = GammaNTPollingLoggerMessage.setNote(0, aValue);
        sendMessage(message);
    }

    private void setNote2(String aValue) throws Exception {
        TrafficLoggerMessage message = GammaNTPollingLoggerMessage.setNote(1, aValue);
        sendMessage(message);
    }

    private void setNote3(String aValue) throws Exception {
        TrafficLoggerMessage message = GammaNTPollingLoggerMessage.setNote(2, aValue);
        sendMessage(message);
    }

    private String[] getNotes() throws Exception {
        String[] result = new String[3];
        TrafficLoggerMessage message = GammaNTPollingLoggerMessage.getNotes();
        TrafficLoggerMessage response = sendMessage(message);

        StringBuilder sb = null;
        sb = new StringBuilder();
        char s;
        // Each note is sent as hex text, two characters per byte
        byte[] responseData = response.getDataReceived();
        // The notes start at reply index 132 as three blocks of 120 hex characters, 60 characters
        // per note. Each pair is parsed in base 16, e.g. "41" gives 'A', and the text is trimmed.
        // A reply shorter than 492 bytes throws an index exception, and a non-hex pair throws a
        // NumberFormatException.
        for (int idx = 132; idx < 252; idx += 2) {
            s = (char) Integer.parseInt("" + (char) responseData[idx] + (char) (responseData)[idx + 1], 16);
            sb.append(s);
        }
        result[0] = sb.toString().trim();
        sb = new StringBuilder();
        for (int idx = 252; idx < 372; idx += 2) {
            s = (char) Integer.parseInt("" + (char) responseData[idx] + (char) (responseData)[idx + 1], 16);
            sb.append(s);
        }
        result[1] = sb.toString().trim();
        sb = new StringBuilder();
        for (int idx = 372; idx < 492; idx += 2) {
            s = (char) Integer.parseInt("" + (char) responseData[idx] + (char) (responseData)[idx + 1], 16);
            sb.append(s);
        }
        result[2] = sb.toString().trim();
        return result;

    }


}
