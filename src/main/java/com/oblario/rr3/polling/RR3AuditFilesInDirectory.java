/*
 * Audits a directory tree of .BIN files into a delimited text report, one row per file. BinLocator
 * first lists every matching file with its size; execute then walks that list, fills each
 * RR3FileAuditRec through loadAuditRec (CRC32 from BinChecksum plus header fields from
 * IRDTCCBinaryReader) and hands it to RR3AuditFileWriter, which flushes each row. Progress is
 * reported as a share of bytes, and a callback may stop the run. RR3AuditFileReader parses a
 * report back into records by the same column order.
 */
package com.oblario.rr3.polling;

import com.deus.wim.ird.IRDTCCBinaryReader;
import com.deus.wim.ird.ubf.UBFFileData;
import com.vaultagemedia.apputils.CopyUtils;

import geocounts.traffic.formats.RawFmtUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.CRC32;

/**
 * Scans, extracts, and creates a list of diamond bin files
 */


public class RR3AuditFilesInDirectory implements Closeable {
    /**
     * A Diamond bin file reference.
     */
    public static class RR3FileAuditRec {
        private final String fileName;
        private final long size;
        /**
         * Null for records rebuilt by RR3AuditFileReader; loadAuditRec reads this file, so it
         * needs records made by the File constructor.
         */
        public final File srcBin; // may be null

        /**
         * Used by RR3AuditFileReader, where name and size come from a report row instead of the
         * disk.
         */
        private RR3FileAuditRec(String fileName, long size) {
            srcBin = null;
            this.fileName = fileName;
            this.size = size;
        }

        public RR3FileAuditRec(File f) {
            srcBin = f;
            fileName = f.getName();
            size = srcBin.length();
        }

        public String getName() { return fileName; }
        public long size() { return size; }
        /**
         * Path from the scan root, starting with the root's own name and joined by '/', for
         * example audit/site1.
         */
        String dirName;
        long checksum;
        public String serial() { return info.serial; }

        public final StartFileSimpleRec info = new StartFileSimpleRec();
        /**
         * Index 0 is the header's from date and index 1 its to date, in millis; both stay 0 if
         * loading fails before them.
         */
        public final long[] dates = new long[2];

        public int sensorActivations;

        /**
         * Null unless loading threw; the writer prints null as an empty column.
         */
        public String exClassname;
        public String exMessage;


        public void setException(Exception e) {
            exClassname = e.getClass().getName();
            exMessage = e.getMessage();
        }

    }

    final RR3AuditFileWriter out;

    /**
     * Opening the writer creates or truncates the report file and writes its header row at once.
     */
    RR3AuditFilesInDirectory(File f) throws FileNotFoundException {
        out = new RR3AuditFileWriter(f);
    }

    @Override
    public void close() throws IOException { out.close(); }

    public int execute(File auditBinDir) { return execute(auditBinDir, null); }

    /**
     * The whole tree is listed before any file is read so the byte total for progress is known up
     * front; a path that is not a directory throws IllegalArgumentException.
     */
    public int execute(File auditBinDir, Predicate<Object> callback) {
        BinLocator locator = new BinLocator();
        locator.searchDir(auditBinDir);
        long totalLength = locator.totalLength();

        return execute(locator, totalLength, callback);
    }

    /**
     * Returns how many records were written, including the record during which the callback asked
     * to stop.
     */
    private int execute(Iterable<RR3FileAuditRec> locator, long totalLength, Predicate<Object> callback) {
        int lastReportedValue = -1;
        int currentCount = 0;
        long currentLength= 0L;

        for (RR3FileAuditRec rec : locator) {
            // Count and length advance before loading, so the progress figure includes the file
            // being processed.
            currentCount++;
            currentLength += rec.size();

            // Any failure is stored on the record instead of thrown, so a bad file still gets a
            // row and the scan goes on.
            try {
                loadAuditRec(rec);
            } catch (Exception e) {
                rec.setException(e);
            }

            // Each row is flushed, so a report cut short still holds every file done so far.
            out.writeRec(rec);

            // Share of bytes, not of files: sizes 100, 200 and 700 give 10, 30 and 100. If every
            // file is empty the division is NaN and the int cast yields 0.
            int pctComplete = (int)Math.rint(100.0 * (double) currentLength / (double) totalLength);
            // The callback is called only when the whole percent changes; returning false ends the
            // run after the current row.
            if (pctComplete != lastReportedValue) {
                if ((callback != null) && !callback.test(pctComplete)) { return currentCount; }
                lastReportedValue = pctComplete;
            }
        }

        return currentCount;
    }

    /**
     * The error the error message will be stored in the result with the calling program needing to write the
     * actual record.  This is for flow control in the calling program.
     *
     */
    protected static void loadAuditRec(RR3FileAuditRec result) throws Exception {
        // The checksum is stored before the header is decoded, so a header failure still leaves
        // the checksum in the row.
        BinChecksum cs = new BinChecksum( result.srcBin);
        result.checksum = cs.getValue();


        IRDTCCBinaryReader decoder = new IRDTCCBinaryReader();

        // An exception from here on leaves the remaining info fields, dates and sensorActivations
        // at their defaults.
        UBFFileData input = decoder.loadHeader(result.srcBin);
        result.info.siteID = input.getStationID();
        result.info.serial = input.ubfSetup.header.expandedSiteInfo.serialNumberOfCounter;
        result.info.user = input.ubfSetup.header.expandedSiteInfo.userId;
        result.info.info1 = input.ubfSetup.header.expandedSiteInfo.infoLine1;
        result.info.info2 = input.ubfSetup.header.expandedSiteInfo.infoLine2;

        result.dates[0] = input.ubfSetup.header.fromDate;
        result.dates[1] = input.ubfSetup.header.toDate;

        result.sensorActivations = input.sensorActivations.size();
    }  //  Exceptions early on should be reported to the caller (client)

    /**
     * Collects .BIN files in listing order; items is never cleared, so a second searchDir call
     * appends to the first list.
     */
    static class BinLocator implements Iterable<RR3FileAuditRec> {
        private final List<RR3FileAuditRec> items = new ArrayList<>();
        protected boolean searchSubDirs = true;

        public List<RR3FileAuditRec> searchDir(File auditBinDir) {
            if (!auditBinDir.isDirectory()) { throw new IllegalArgumentException("Directory does not exist " + auditBinDir.getAbsolutePath()); }
            searchDir(auditBinDir, auditBinDir.getName());
            return items;
        }

        public long totalLength() {
            long result = 0L;
            for (RR3FileAuditRec r : items) { result += r.size(); }
            return result;
        }

        private void searchDir(File auditBinDir, String dirName) {
            File[] files = auditBinDir.listFiles();
            // listFiles returns null on an I/O error, and that folder is then skipped without any
            // report.
            if (files == null) { return; }
            for (File f : files) {
                if (f.isDirectory() && searchSubDirs) {
                    searchDir(f, dirName +  "/" + f.getName());
                } else if (f.getName().toUpperCase().contains(".BIN")) {
                    RR3FileAuditRec rec = new RR3FileAuditRec(f);
                    rec.dirName = dirName;
                    items.add(rec);
                }
            }
        }

        public int size() { return items.size(); }

        @Override
        public Iterator<RR3FileAuditRec> iterator() { return items.iterator(); }
    }

    /**
     * CRC32 checksum of a whole file.
     */
    static class BinChecksum {
        private final long value;

        BinChecksum(File f) throws IOException {
            CRC32 crc32 = new CRC32();
            byte[] data = Files.readAllBytes(f.toPath());
            crc32.update(data);
            value = crc32.getValue();
        }

        public long getValue() { return value; }
    }

    static class RR3AuditFileWriter implements Closeable         {
        private final char DELIM;

        final PrintWriter out;

        public RR3AuditFileWriter(File f) throws FileNotFoundException { this(f, '\t'); }

        public RR3AuditFileWriter(File f, char delim) throws FileNotFoundException {
            DELIM = delim;
            out = new PrintWriter(f);

            // This column order must match writeRec and the indexes read in
            // RR3AuditFileReader.parse.
            String[] fields = {
                    "Dir","Name","Size", "Checksum", "Serial", "Records",
                    "StartDate", "StartTime", "EndDate", "EndTime",
                    "Site", "User", "Info1", "Info2",
                    "ErrorType", "ErrorMessage"
            };

            // Every header name is followed by the delimiter, the last one too, so the header row
            // ends with a delimiter while data rows do not.
            for (String field : fields) { out.print(field); out.print(DELIM); }
            out.println();
            out.flush();
        }

        public void writeRec(RR3FileAuditRec rec) {
            out.print(notNull(rec.dirName)); out.print(DELIM);
            out.print(rec.getName()); out.print(DELIM);
            out.print(rec.size()); out.print(DELIM);
            out.print(rec.checksum); out.print(DELIM);
            out.print(notNull(rec.serial())); out.print(DELIM);
            out.print(rec.sensorActivations); out.print(DELIM);

            // Each date is split into a date column and a time column, which the reader joins
            // again.
            out.print(RawFmtUtils.ISO8601_DATEONLY_format(rec.dates[0])); out.print(DELIM);
            out.print(RawFmtUtils.ISO8601_TIMEONLY_format(rec.dates[0])); out.print(DELIM);
            out.print(RawFmtUtils.ISO8601_DATEONLY_format(rec.dates[1])); out.print(DELIM);
            out.print(RawFmtUtils.ISO8601_TIMEONLY_format(rec.dates[1])); out.print(DELIM);

            out.print(notNull(rec.info.siteID));out.print(DELIM);
            out.print(notNull(rec.info.user));out.print(DELIM);
            out.print(notNull(rec.info.info1));out.print(DELIM);
            out.print(notNull(rec.info.info2));out.print(DELIM);

            out.print(notNull(rec.exClassname));out.print(DELIM);
            out.print(notNull(rec.exMessage));out.println();
            out.flush();
        }

        /**
         * Replaces the delimiter inside a value with a space so it cannot shift columns, then
         * trims; null becomes an empty string.
         */
        private String notNull(String value) {return (value != null) ? value.replace(DELIM, ' ').trim() : "" ; }

        @Override
        public void close() throws IOException { out.close(); }
    }

    /**
     * Parses a report written with the tab delimiter back into records that have no srcBin.
     */
    static class RR3AuditFileReader {
        public List<RR3FileAuditRec> load(File f) throws Exception {
            List<String> lines = CopyUtils.loadStrings(f);
            List<RR3FileAuditRec> result = new ArrayList<>();

            //  skip headerline
            for (int i = 1; i < lines.size(); i++) {
                // A malformed row throws and aborts the whole load; no row is skipped.
                RR3FileAuditRec rec = parse(RawFmtUtils.split(lines.get(i), '\t'));

                result.add(rec);
            }

            return result;
        }

        private RR3FileAuditRec parse(String[] fields) throws Exception {
            RR3FileAuditRec result = new RR3FileAuditRec(fields[1], Long.parseLong(fields[2]));
            result.dirName = fields[0];
            result.checksum = Long.parseLong(fields[3]);
            result.info.serial = nullify(fields[4]);
            result.sensorActivations = Integer.parseInt(fields[5]);
            result.dates[0] = parseDateTime(fields[6], fields[7]);
            result.dates[1] = parseDateTime(fields[8], fields[9]);

            result.info.siteID = nullify(fields[10]);
            result.info.user = nullify(fields[11]);
            result.info.info1 = nullify(fields[12]);
            result.info.info2 = nullify(fields[13]);

            result.exClassname = nullify(fields[14]);
            result.exMessage = nullify(fields[15]);

            return result;
        }

        private long parseDateTime(String date, String time) throws ParseException {
            long d = RawFmtUtils.ISO8601_DATEONLY().parse(date).getTime();
            long t = RawFmtUtils.ISO8601_TIMEONLY().parse(time).getTime();
            return d + t;
        }

        /**
         * Turns the empty columns written for nulls back into null, so nullable fields survive a
         * write and read.
         */
        private String nullify(String value) {
            if (value == null) return null;
            return (value.length() == 0) ? null : value;
        }
    }

}
