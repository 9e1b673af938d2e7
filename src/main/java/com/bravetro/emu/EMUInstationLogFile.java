/*
 * Writes timestamped entries for one port to a log file and, if asked, to standard output. The
 * file is opened only when its parent directory exists; otherwise entries go to the console alone,
 * or nowhere. Each file entry holds the time, caller and message, then the context's text plus a
 * stack trace for a Throwable or hex bytes for a byte array, or "null". Each entry is flushed at
 * once, and dumpFile copies the file back out line by line.
 */
package com.bravetro.emu;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

/**
 * One logfile per port for now.
 * ToDo: make this a multilog appender
 * 
 */
public class EMUInstationLogFile implements Closeable {

    private PrintWriter masterLog;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final boolean printToConsole;
    private File lfile;

    public EMUInstationLogFile(File file,boolean printToConsole) throws FileNotFoundException {
        // Create log file if target directory exists
        if(file.getParentFile().exists()) {
            // PrintWriter on a File truncates any existing file, so each run starts a fresh log.
            masterLog = new PrintWriter(file);
        }
        this.lfile = file;
        this.printToConsole = printToConsole;
    }

    /**
     * When the file is open, the caller must not be null because its toString is taken; the
     * console line omits a null context.
     */
    public void log(Object caller,String message,Object context) {
        if(masterLog != null) {
            logToFile(caller.toString(),message,context);          
        }
        if(printToConsole) {
            System.out.println(caller + " " + message + " " + ((context != null)? context : ""));
        }
    }
    
    public long getSize() {
        // Reads the file on disk, which is 0 if it does not exist.
        return lfile.length();
    }

    private void logToFile(String caller,String message,Object context) {
        masterLog.print(sdf.format(System.currentTimeMillis()));
        masterLog.print(' ');
        masterLog.print(caller);
        masterLog.print(' ');
        masterLog.println(message);
        if(context != null) {
            masterLog.println(context);
            if(context instanceof Throwable) {
                ((Throwable) context).printStackTrace(masterLog);
            }
            if(context instanceof byte[]) {
                final byte[] data = (byte[]) context;
                for (int i = 0; i < data.length; i++) {
                    // toHexString sign-extends negative bytes, so 0xFF prints as "ffffffff", and
                    // bytes below 16 print one digit, e.g. 5 as "5".
                    masterLog.print(Integer.toHexString(data[i]));
                    masterLog.print(' ');
                }
                masterLog.println();
            }
        } else {
            masterLog.println("null");
        }
        // A blank line separates entries, and flushing puts each one on disk immediately.
        masterLog.println();
        masterLog.flush();
    }

    @Override
    public void close() throws IOException {
        if(masterLog != null) {
            masterLog.close();
        }
    }

    /**
     * Reads the file by path even if it was never opened here; a missing file throws
     * FileNotFoundException, and the reader is closed in the finally block.
     */
    public void dumpFile(PrintWriter out) throws IOException {
        BufferedReader r = new BufferedReader(new FileReader(lfile));
        try {
            for(String line = r.readLine(); line != null; line = r.readLine()) {
                out.println(line);
            }
        } finally {
            r.close();
        }
    }
}
