/*
 * Drives a traffic counter over a COM connection: it logs on, queries general and system status,
 * lists stored files, starts or stops counting, and downloads a file block by block to local
 * storage. Every request passes through the shared CurrentConnectionStateInfo, which holds the
 * open connection, the destination folder and the last general enquiry; doConnect resets and fills
 * it, and disconnect clears it. Responses are ASCII text decoded at fixed offsets with hexToDec
 * and hexToDec2. A download first requests the file by ID to learn its size, then raises the baud
 * rate and pulls packets with acknowledge messages until the local file reaches that size. getGS
 * must run before getRR3DataFiles for the file records to carry a serial number.
 */
package com.oblario.rr3.polling;

import com.wellalin.pollingsystem.LoggerStatus;
import com.wellalin.pollingsystem.TrafficLogger;
import com.wellalin.pollingsystem.TrafficLoggerCOMConnection;
import com.wellalin.pollingsystem.TrafficLoggerConnection;
import com.wellalin.pollingsystem.TrafficLoggerConnectionException;
import com.wellalin.pollingsystem.TrafficLoggerDataFile;
import com.wellalin.pollingsystem.TrafficLoggerInfo;
import com.vaultagemedia.apputils.ProgressMeter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;


/**
 * State lives in connInfo, so one instance serves one device connection at a time.
 */
public class RR3PollingLogger extends TrafficLogger {

    /**
     * Reported as the version string in getInfo.
     */
    public static final int VERSION = 12;
    /**
     * Bytes per device memory page; scales page counts from the system enquiry and is subtracted
     * from the size in the download response.
     */
    public static final int PAGE_SIZE_2K = 2048;

    /**
     * Shared by every request; cleared and refilled on connect, cleared on disconnect.
     */
    private final CurrentConnectionStateInfo connInfo = new CurrentConnectionStateInfo();


    @Override
    public TrafficLoggerInfo getInfo() {
        TrafficLoggerInfo result = new TrafficLoggerInfo("Road Runner III",
                "Diamond Traffic", Integer.toString(VERSION));
        // Logger status support is advertised here and served by getLoggerStatus.
        result.setSupportedOperations(false, true);
        result.supports_getLoggerStatus = true;
        return result;
    }

    /**
     * Null until a connection succeeds, and null again after disconnect.
     */
    public File getDestinationDir() {
        return connInfo.destinationFolder;
    }

    @Override
    protected void doConnect() throws TrafficLoggerConnectionException {
        // Reset before the new connection so no connection, serial or folder from a previous
        // session carries into this one.
        connInfo.clear();
        connInfo.conn = new RR3COMConnection();

        // Failures here propagate unwrapped, since this call sits outside the try block.
        connInfo.conn.connect(details);
        connInfo.destinationFolder = details.getDestinationFolder();

        try {

            // The logon reply is kept in logonStr; its bytes are decoded with the platform default
            // charset.
            RR3Message response = connInfo.sendRR3Message(RR3MessageTypes.logon);
            byte[] data = response.getDataReceived();

            connInfo.logonStr = new String(data);
        } catch (Exception e) {
            // Connection exceptions from sendRR3Message pass through as they are; any other
            // failure is wrapped as HOST_NOT_LISTENING.
            if (e instanceof TrafficLoggerConnectionException) {
                throw (TrafficLoggerConnectionException) e;
            }
            throw new TrafficLoggerConnectionException(
                    TrafficLoggerConnectionException.TrafficLoggerConnectionExceptionErrorID.HOST_NOT_LISTENING,
                    details, e);
        }
    }

    @Override
    public void disconnect() throws Exception {
        try {
            // conn is null when no connection was made or the last one was cleared.
            if (connInfo.conn != null) {
                connInfo.conn.disConnect();
            }
        } finally {
            // Runs even if disConnect throws, so connected() reports false afterwards.
            connInfo.clear();
        }

    }

    @Override
    public boolean connected() {
        return connInfo.connected();
    }

    @Override
    protected void doRetrieveData(TrafficLoggerDataFile dataFile,
            File[] storage, String downloadFormat, boolean deleteAfterDownload, ProgressMeter meter) throws Exception {
        // Only storage[0] is used as the download target; dataFile must be an RR3DateFile or the
        // cast throws ClassCastException.
        RetrieveRR3DataEvent event = new RetrieveRR3DataEvent((RR3DateFile) dataFile, storage[0]);

        doRetrieveRR3Data(event);

    }

    /**
     * Builds the request, reads the file size and streams the data into data.destination,
     * returning that file. Example: file ID 37 gives the payload bytes 0037 then 0001, the decimal
     * ID followed by a hex block size of 1.
     */
    public File doRetrieveRR3Data(RetrieveRR3DataEvent data) throws Exception {

        data.encodedFileID = new byte[8];
        byte[] fileID = intTo4DightArrayDecimal(data.rr3File.getFileID());
        byte[] blockSize = intTo4DightArray(1);

        System.arraycopy(fileID, 0, data.encodedFileID, 0, fileID.length);
        System.arraycopy(blockSize, 0, data.encodedFileID, fileID.length, blockSize.length);

        data.getFileRequest = new RR3Message(RR3MessageTypes.download_file_pro_block_size_speed);

        data.getFileRequest.addPayload(data.encodedFileID);

        data.getFileResponse = connInfo.sendRR3Message(data.getFileRequest);

        data.getFileResponsePayload = data.getFileResponse.getDataReceived();

        // Reads eight hex characters at offset 13 and removes one page. Example: 00005000 is
        // 20480, so 18432 bytes are expected.
        data.expectedSize = hexToDec(data.getFileResponsePayload, 13, 8) - PAGE_SIZE_2K;

        // Throws if the transfer fails, after the partial file has been deleted.
        downloadXModem(data);

        return data.destination;
    }


    @Override
    public TrafficLoggerDataFile[] getDataFilesWaiting(boolean quickPoll) throws Exception {
        // Lists only files whose retrieved flag is not set.
        List<RR3DateFile> files = getRR3DataFiles(false);
        RR3DateFile[] result = new RR3DateFile[files.size()];
        files.toArray(result);
        return result;
    }

    public void deleteFiles() throws Exception {
    }

    /**
     * Sends one file-info request and walks the fixed-width records in its reply. Each record is
     * 169 characters: one skipped character, a 4-digit directory number, an 8-digit page count,
     * four 30-character text fields, two 2-digit flags, then start and stop as month, day, 4-digit
     * year, hour and minute, and an 8-digit minute count. Files flagged as retrieved are kept only
     * when includeOld is true.
     */
    public List<RR3DateFile> getRR3DataFiles(boolean includeOld) throws Exception {

        List<RR3DateFile> files = new ArrayList<>();

        RR3Message getFiles = connInfo.sendRR3Message(RR3MessageTypes.get_file_info);

        byte[] payload = getFiles.getDataReceived();

        // The first four characters of the reply precede the file count and are skipped.
        int idx = 4;

        int numFiles = hexToDec(payload, idx, 4);
        idx = idx + 4;


        int numberUnretrieved = 0;

        for (int fileNum = 0; fileNum < numFiles; fileNum++) {
            // One separator character starts each record.
            idx++;

            int directoryNum = hexToDec(payload, idx, 4);
            idx = idx + 4;

            int num2KPages = hexToDec(payload, idx, 8);
            idx = idx + 8;

            StartFileSimpleRec sfsr = new StartFileSimpleRec();

            // Comes from the last getGS result; null if getGS has not run since connect.
            sfsr.serial = this.connInfo.getSerialNumber();
            sfsr.siteID = new String(payload, idx, 30);
            idx = idx + 30;

            sfsr.info1 = new String(payload, idx, 30);
            idx = idx + 30;

            sfsr.info2 = new String(payload, idx, 30);
            idx = idx + 30;

            sfsr.user = new String(payload, idx, 30);
            idx = idx + 30;

            int retrievedVal = hexToDec(payload, idx, 2);
            // A flag value of 0 marks the file as retrieved.
            boolean retrieved = (retrievedVal == 0);
            idx = idx + 2;

            // locked flag, parsed but not used
            hexToDec(payload, idx, 2);
            idx = idx + 2;

            // Index 0 holds the year, 1 the month and 2 the day, filled in the order the fields
            // arrive below.
            int[] start_yMd = new int[3];

            start_yMd[1] = hexToDec(payload, idx, 2);
            idx = idx + 2;
            start_yMd[2] = hexToDec(payload, idx, 2);
            idx = idx + 2;

            // The year field is swapped by halves before parsing; see hexToDec2.
            start_yMd[0] = hexToDec2(payload, idx, 4);
            idx = idx + 4;

            int[] start_hm = new int[2];
            start_hm[0] = hexToDec(payload, idx, 2);
            idx = idx + 2;
            start_hm[1] = hexToDec(payload, idx, 2);
            idx = idx + 2;

            int[] stop_yMd = new int[3];

            stop_yMd[1] = hexToDec(payload, idx, 2);
            idx = idx + 2;
            stop_yMd[2] = hexToDec(payload, idx, 2);
            idx = idx + 2;

            stop_yMd[0] = hexToDec2(payload, idx, 4);
            idx = idx + 4;

            int[] stop_hm = new int[2];
            stop_hm[0] = hexToDec(payload, idx, 2);
            idx = idx + 2;
            stop_hm[1] = hexToDec(payload, idx, 2);
            idx = idx + 2;


            int numberOfMinutes = hexToDec(payload, idx, 8);
            idx = idx + 8;

            // Parsing above still runs for skipped files so idx stays aligned with the next
            // record.
            if (!retrieved || includeOld) {

                RR3DateFile df = new RR3DateFile(directoryNum,
                        num2KPages, sfsr, retrieved, start_yMd, start_hm,
                        stop_yMd, stop_hm, numberOfMinutes);
                files.add(df);
            }
        }

        return files;
    }

    @Override
    public LoggerStatus getLoggerStatus() throws Exception {
        // Two requests: the general enquiry supplies serial and site, the system enquiry supplies
        // the clock.
        RR3StatusInformation si = getStatusInfo();

        LoggerStatus result = new LoggerStatus();
        result.serialNumber = si.serial();
        result.stationId = si.gs.siteID;
        result.currentTime = si.st.getTime();

        return result;
    }

    /**
     * Decodes the system enquiry reply from offset 4 as fixed-width hex fields. Memory sizes
     * arrive as page counts, so 000100 becomes 256 pages times 2048, that is 524288 bytes. Unlike
     * the file list, the year here is parsed without swapping.
     */
    public Enquire_ST getST() throws Exception {
        RR3Message response_system = connInfo.sendRR3Message(RR3MessageTypes.enquire_system);
        byte[] payload_system = response_system.getDataReceived();
        Enquire_ST result = new Enquire_ST();

        int idx = 4;
        result.hour = hexToDec(payload_system, idx, 2);
        idx = idx + 2;
        result.minute = hexToDec(payload_system, idx, 2);
        idx = idx + 2;
        result.second = hexToDec(payload_system, idx, 2);
        idx = idx + 2;
        result.monthJanEq1 = hexToDec(payload_system, idx, 2);
        idx = idx + 2;
        result.day = hexToDec(payload_system, idx, 2);
        idx = idx + 2;
        result.year = hexToDec(payload_system, idx, 4);
        idx = idx + 4;
        result.dayOfWeek = hexToDec(payload_system, idx, 2);
        idx = idx + 2;

        result.totalMemory = hexToDec(payload_system, idx, 6) * PAGE_SIZE_2K;
        idx = idx + 6;
        result.totalMemoryUsed = hexToDec(payload_system, idx, 6) * PAGE_SIZE_2K;
        idx = idx + 6;

        result.currentOneSixthAmount = hexToDec(payload_system, idx, 2);
        idx = idx + 2;

        // Each flag is a single hex character.
        result.collectingDataFlag = hexToDec(payload_system, idx, 1);
        idx = idx + 1;

        result.presetModeFlag = hexToDec(payload_system, idx, 1);
        idx = idx + 1;

        result.numFilesInFlashMemory = hexToDec(payload_system, idx, 4);
        idx = idx + 4;

        result.numFilesInFlashMemoryUnretrieved = hexToDec(payload_system, idx,
                4);
        idx = idx + 4;

        result.numOfTheFirstUnretrievedFile = hexToDec(payload_system, idx, 4);
        idx = idx + 4;

        result.numOfEnabledInputs = hexToDec(payload_system, idx, 2);
        idx = idx + 2;

        // Four 8-digit lane counts in order; the array in Enquire_ST must hold at least four
        // entries.
        result.totalCountNumberVehicleLane[0] = hexToDec(payload_system, idx, 8);
        idx = idx + 8;
        result.totalCountNumberVehicleLane[1] = hexToDec(payload_system, idx, 8);
        idx = idx + 8;
        result.totalCountNumberVehicleLane[2] = hexToDec(payload_system, idx, 8);
        idx = idx + 8;
        result.totalCountNumberVehicleLane[3] = hexToDec(payload_system, idx, 8);
        idx = idx + 8;

        result.curentBatteryFuelLevelPct = hexToDec(payload_system, idx, 4);
        idx += 4;

        result.currentBatteryVoltageHundredths = hexToDec(payload_system, idx,
                4);
        idx += 4;

        result.batteryInstallationDateMonth = hexToDec(payload_system, idx, 2);
        idx += 2;

        result.batteryInstallationDateYear = hexToDec(payload_system, idx, 4);
        idx += 4;

        result.batteryExpirationDateMonth = hexToDec(payload_system, idx, 2);
        idx += 2;

        result.batteryExpirationDateYear = hexToDec(payload_system, idx, 4);
        idx += 4;

        result.numberOfMinutesRecordedInFiles = hexToDec(payload_system, idx, 8);
        idx += 8;

        result.currentTemperatureReading = hexToDec(payload_system, idx, 4);
        idx += 4;

        return result;
    }

    /**
     * Returns a fixed message when resultOK accepts the reply, otherwise the raw reply text.
     */
    protected String stop() throws Exception {
        RR3Message stop_response = this.connInfo.sendRR3Message(RR3MessageTypes.stop);
        byte[] bytes = stop_response.getDataReceived();
        if (resultOK(bytes)) {
            return "Counter Stopped";
        } else {
            return new String(bytes);
        }
    }

    /**
     * command[0] must name an ExternalCommands constant exactly, or valueOf throws
     * IllegalArgumentException. stop returns the reply text, getinfo returns the status string
     * array, and start returns null.
     */
    @Override
    public Object runExtendedCommand(String[] command, ProgressMeter meter) throws Exception {
        ExternalCommands cmd = ExternalCommands.valueOf(command[0]);
        switch (cmd) {
            case stop:
                return stop();
            case start:

                // A fresh general enquiry supplies the 96 bytes reused in the start payload; it
                // also updates the cached serial.
                Enquire_GS response_general = this.getGS();

                byte[] payload_general = response_general.getDataReceived();

                // 240 bytes: four 30-character text fields (120), 96 bytes copied from the
                // enquiry, ten 2-character fields (20) and one 4-character field (4).
                byte[] startPayload = new byte[240];

                int idx = 0;

                // command[1] to command[4] must be present, or the array access throws.
                encodeString(command[1], startPayload, idx, 30);
                idx = idx + 30;
                encodeString(command[2], startPayload, idx, 30);
                idx = idx + 30;
                encodeString(command[3], startPayload, idx, 30);
                idx = idx + 30;
                encodeString(command[4], startPayload, idx, 30);
                idx = idx + 30;

                // Copies 96 bytes starting at offset 173 of the general enquiry reply into the
                // payload.
                System.arraycopy(payload_general, 104 + 69, startPayload, idx,
                        96);
                idx = idx + 96;

                System.arraycopy(new byte[]{'0', '0'}, 0, startPayload, idx,
                        2);

                idx = idx + 2;

                System.arraycopy(new byte[]{'0', '0'}, 0, startPayload, idx,
                        2);
                idx = idx + 2;

                System.arraycopy(new byte[]{'0', '0'}, 0, startPayload, idx,
                        2);
                idx = idx + 2;

                System.arraycopy(new byte[]{'0', '1'}, 0, startPayload, idx,
                        2);
                idx = idx + 2;

                System.arraycopy(new byte[]{'0', '1'}, 0, startPayload, idx,
                        2);
                idx = idx + 2;

                System.arraycopy(new byte[]{'0', '0'}, 0, startPayload, idx,
                        2);
                idx = idx + 2;

                System.arraycopy(new byte[]{'0', '0'}, 0, startPayload, idx,
                        2);
                idx = idx + 2;

                System.arraycopy(new byte[]{'0', '0'}, 0, startPayload, idx,
                        2);
                idx = idx + 2;

                System.arraycopy(new byte[]{'0', '1'}, 0, startPayload, idx,
                        2);
                idx = idx + 2;

                System.arraycopy(new byte[]{'0', '1'}, 0, startPayload, idx,
                        2);
                idx = idx + 2;

                System.arraycopy(new byte[]{'0', '0', '0', 'F'}, 0, startPayload,
                        idx, 4);
                idx = idx + 4;

                RR3Message start = new RR3Message(RR3MessageTypes.start);
                start.addPayload(startPayload);
                RR3Message start_response = connInfo.sendRR3Message(start);
                // The reply data is read and dropped; only an exception from sendRR3Message
                // signals failure.
                start_response.getDataReceived();
                break;

            case getinfo:
                RR3StatusInformation result = getStatusInfo();
                return result.toInfoStringArray();

            default:
        }

        return null;
    }

    /**
     * Pairs one general and one system enquiry; both must be set before serial, toString or
     * toInfoStringArray is called.
     */
    public static class RR3StatusInformation {

        public Enquire_GS gs;
        public Enquire_ST st;

        public String serial() {
            return gs.serial;
        }

        private String[] toInfoStringArray() {
            // Order: serial, site ID, the two info fields, user, then the collecting flag as true
            // or false.
            return new String[]{serial(), gs.siteID, gs.info1, gs.info2, gs.user, Boolean.toString(st.collectingData())};
        }

        @Override
        public String toString() {
            return serial() + " " + gs.siteID + " " + gs.info1 + " " + gs.info2 + " " + gs.user + " " + st.collectingData();
        }
    }

    /**
     * Runs getGS before getST, so the cached serial in connInfo is refreshed as a side effect.
     */
    public RR3StatusInformation getStatusInfo() throws Exception {
        RR3StatusInformation result = new RR3StatusInformation();
        result.gs = getGS();
        result.st = getST();

        return result;
    }

    public Enquire_GS getGS() throws Exception {
        RR3Message response_general
                = connInfo.sendRR3Message(RR3MessageTypes.enquire_general);

        byte[] payload_general = response_general.getDataReceived();

        Enquire_GS result = new Enquire_GS(payload_general);

        // Cached so file records from getRR3DataFiles can carry the serial number.
        connInfo.currentGS = result;

        return result;
    }

    private static enum ExternalCommands {

        stop,
        start,
        getinfo;

    }

    /**
     * Raises the baud rate for the transfer and restores the previous rate on every exit path. The
     * negative response carries the first packet and each acknowledge returns the next, with data
     * starting after three header bytes. The loop compares the on-disk file length with
     * expectedSize, which is why every write is flushed first. On failure the partial file is
     * deleted and the exception rethrown, so a normal return yields true.
     */
    private boolean downloadXModem(RetrieveRR3DataEvent event) throws Exception {

        final int PREV_BAUDRATE = 9600;
        final int FAST_BAUDRATE = 921600;

        // The cast requires the current connection to be a TrafficLoggerCOMConnection, otherwise
        // ClassCastException is thrown before the rate changes.
        TrafficLoggerCOMConnection c = (TrafficLoggerCOMConnection) connInfo.conn;

        c.updateBaudRate(FAST_BAUDRATE);

        event.xmodem_error = null;

        boolean downloadSuccessful = true;

        DataOutputStream writer;
        try {
            event.xmodem_negativeResponse = connInfo.sendRR3Message(RR3MessageTypes.negativeResponse);

            writer = new DataOutputStream(new FileOutputStream(event.destination));
        } catch (Exception e) {
            // If the first packet or the output file cannot be obtained, the rate is restored
            // before rethrowing; nothing has been written yet.
            c.updateBaudRate(PREV_BAUDRATE);
            throw e;
        }

        try {

            event.xmodem_checksum = new XModemCheckSum(event.xmodem_negativeResponse.getDataReceived());

            if ((event.xmodem_checksum.getAsBoolean())) {

                byte[] data = new byte[1024];
                byte[] dataReceived = event.xmodem_negativeResponse.getDataReceived();

                // The first packet contributes 1024 bytes starting after its three header bytes.
                System.arraycopy(dataReceived, 3, data, 0, data.length);
                writer.write(data);
                writer.flush();


                while (event.destination.length() < event.expectedSize) {
                    event.xmodem_lastAckResponse = connInfo.sendRR3Message(RR3MessageTypes.acknowledge);
                    dataReceived = event.xmodem_lastAckResponse.getDataReceived();

                    // A full 1024-byte block is written while it still leaves the file short of
                    // expectedSize; otherwise only the remaining bytes are taken. Example: with
                    // 18432 expected and 17408 on disk, 17408 + 1024 is not below 18432, so the
                    // last part is 1024 bytes.
                    if (event.destination.length()
                            + data.length < event.expectedSize) {
                        int length = 3 + data.length > dataReceived.length
                                ? dataReceived.length : data.length;
                        try {

                            System.arraycopy(dataReceived, 3, data, 0, length);

                        } catch (ArrayIndexOutOfBoundsException aiobe) {
                            // Copy overflows are rethrown with the array sizes in the message.
                            throw new RuntimeException(
                                    "src.length=" + dataReceived.length + " "
                                    + "dest.length(pre)=" + data.length + " "
                                    + "dest.length(post)=" + length, aiobe);
                        }
                        writer.write(data);
                        writer.flush();

                    } else {

                        int sizeOfLastPart = (int) (event.expectedSize
                                - event.destination.length());
                        event.xmodem_dataLastPart = new byte[sizeOfLastPart];
                        try {

                            System.arraycopy(dataReceived, 3,
                                    event.xmodem_dataLastPart, 0,
                                    event.xmodem_dataLastPart.length);

                        } catch (ArrayIndexOutOfBoundsException aiobe) {
                            throw new RuntimeException(
                                    "DataRec " + dataReceived.length + " "
                                    + "Dest " + event.xmodem_dataLastPart.length, aiobe);
                        }
                        writer.write(event.xmodem_dataLastPart);
                        writer.flush();
                    }
                }

                // A closing acknowledge is sent once the size is reached.
                event.xmodem_finalAckResponse = connInfo.sendRR3Message(RR3MessageTypes.acknowledge);
            }

        } catch (Exception e) {
            // Stored rather than thrown here so the finally block can close the file and restore
            // the rate first.
            event.xmodem_error = e;
            downloadSuccessful = false;
        } finally {

            writer.flush();
            writer.close();

            c.updateBaudRate(PREV_BAUDRATE);

            if (downloadSuccessful == false) {
                // Removes the incomplete download so no partial file is left at the destination.
                event.destination.delete();
            }
        }

        if (event.xmodem_error != null) {
            throw event.xmodem_error;
        }

        return downloadSuccessful;
    }

    /**
     * Writes the decimal digits of i right-aligned in four ASCII bytes with zero fill, so 37
     * becomes 0037; with more than four digits only the first four are kept.
     */
    private byte[] intTo4DightArrayDecimal(int i) {
        String hexString = Integer.toString(i);
        byte[] result = new byte[]{'0', '0', '0', '0'};

        if (hexString.length() > 3) {
            result[0] = (byte) hexString.charAt(0);
            result[1] = (byte) hexString.charAt(1);
            result[2] = (byte) hexString.charAt(2);
            result[3] = (byte) hexString.charAt(3);
        } else if (hexString.length() > 2) {
            result[1] = (byte) hexString.charAt(0);
            result[2] = (byte) hexString.charAt(1);
            result[3] = (byte) hexString.charAt(2);

        } else if (hexString.length() > 1) {
            result[2] = (byte) hexString.charAt(0);
            result[3] = (byte) hexString.charAt(1);
        } else {
            result[3] = (byte) hexString.charAt(0);
        }
        return result;
    }

    /**
     * Same layout as intTo4DightArrayDecimal but with lowercase hex digits, so 255 becomes 00ff.
     */
    private byte[] intTo4DightArray(int i) {
        String hexString = Integer.toHexString(i);
        byte[] result = new byte[]{'0', '0', '0', '0'};

        if (hexString.length() > 3) {
            result[0] = (byte) hexString.charAt(0);
            result[1] = (byte) hexString.charAt(1);
            result[2] = (byte) hexString.charAt(2);
            result[3] = (byte) hexString.charAt(3);
        } else if (hexString.length() > 2) {
            result[1] = (byte) hexString.charAt(0);
            result[2] = (byte) hexString.charAt(1);
            result[3] = (byte) hexString.charAt(2);

        } else if (hexString.length() > 1) {
            result[2] = (byte) hexString.charAt(0);
            result[3] = (byte) hexString.charAt(1);
        } else {
            result[3] = (byte) hexString.charAt(0);
        }
        return result;
    }

    /**
     * Space-fills the field, then copies value's bytes to its start; value.length() must not
     * exceed length or the copy runs into the next field or past the array.
     */
    private void encodeString(String value, byte[] payload, int start,
            int length) {
        for (int idx = 0; idx < length; idx++) {
            payload[start + idx] = ' ';
        }
        System.arraycopy(value.getBytes(), 0, payload, start, value.length());
    }

    /**
     * Accepts OK at positions 2-3 or at 4-5; replies shorter than four bytes are rejected.
     */
    private boolean resultOK(byte[] result) {
        if (result.length >= 4 && result[2] == 'O' && result[3] == 'K') {
            return true;
        }
        if (result.length < 6) {
            return false;
        }
        return result[4] == 'O' && result[5] == 'K';
    }

    /**
     * Parses a fixed-width run of ASCII hex characters; non-hex text throws NumberFormatException.
     */
    private int hexToDec(byte[] bytes, int start, int length) {
        String s = new String(bytes, start, length);

        return Integer.parseInt(s, 16);
    }

    /**
     * For a four-character field the two halves are swapped before parsing: 3412 becomes 1234,
     * read as hex 4660. Other widths parse unchanged.
     */
    private int hexToDec2(byte[] bytes, int start, int length) {
        String s = new String(bytes, start, length);

        if (s.length() == 4) {

            StringBuilder sb = new StringBuilder();
            sb.append(s.charAt(2));
            sb.append(s.charAt(3));
            sb.append(s.charAt(0));
            sb.append(s.charAt(1));

            s = sb.toString();
        }
        return Integer.parseInt(s, 16);
    }

    /**
     * Sums the bytes of the first download reply; getAsBoolean gates the first-packet branch in
     * downloadXModem.
     */
    private static class XModemCheckSum implements BooleanSupplier {

        public int value = 0;

        private XModemCheckSum(byte[] data) {
            for (int idx = 0; idx < data.length; idx++) {
                // Bytes are signed in Java and % keeps the sign, so value can range from -255 to
                // 255.
                value = value + data[idx];
            }
            value = value % 256;
        }

        @Override
        public boolean getAsBoolean() {
            return true;
        }
    }

    /**
     * Holds per-connection state and sends every request through one sendRR3Message with a fixed
     * timeout.
     */
    private static class CurrentConnectionStateInfo {

        /**
         * Passed as the timeout argument of every sendMessage call.
         */
        private final long timeOut = 30000;
        private Enquire_GS currentGS;
        private File destinationFolder;
        private TrafficLoggerConnection conn;
        public String logonStr;

        private String getSerialNumber() {
            return currentGS != null ? currentGS.serial : null;
        }

        private RR3Message sendRR3Message(RR3MessageTypes mT) throws Exception {
            return sendRR3Message(new RR3Message(mT));
        }

        /**
         * Throws when no connection exists; an error carried by the reply is thrown rather than
         * returned.
         */
        private RR3Message sendRR3Message(RR3Message message) throws Exception {
            if (conn == null) {
                throw new Exception("Not connected");
            }
            // The reply must be an RR3Message or the cast throws ClassCastException.
            RR3Message result = (RR3Message) conn.sendMessage(message, timeOut);
            if (result.error != null) {
                throw result.error;
            }
            return result;
        }

        public void clear() {
            destinationFolder = null;
            conn = null;
            logonStr = null;
            currentGS = null;
        }

        public boolean connected() {
            if (this.conn
                    == null ) {
                return false;
            }
            return this.conn.connected();
        }

    }

    /**
     * Carries one download's request, responses and intermediate data; a new instance is built for
     * each retrieval.
     */
    public static class RetrieveRR3DataEvent {


        public final RR3DateFile rr3File;
        public final File destination;


        private byte[] encodedFileID;
        private RR3Message getFileRequest;
        private RR3Message getFileResponse;
        private byte[] getFileResponsePayload;
        /**
         * Bytes the local file must reach before downloadXModem stops acknowledging.
         */
        private int expectedSize;

        private RR3Message xmodem_negativeResponse;
        private byte[] xmodem_dataLastPart;
        private RR3Message xmodem_lastAckResponse;
        private RR3Message xmodem_finalAckResponse;

        private XModemCheckSum xmodem_checksum;
        private Exception xmodem_error;

        public RetrieveRR3DataEvent(RR3DateFile input, File dest) {
            this.rr3File = input;
            this.destination = dest;
        }
    }
}
