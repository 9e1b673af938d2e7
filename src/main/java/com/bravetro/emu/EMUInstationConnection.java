package com.bravetro.emu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * One thread per TCP connection to handle in and out of raw data
 *
 */
public class EMUInstationConnection extends Thread {

    /**
     * Gets each complete message from one connection and returns the bytes to send back. An empty
     * reply sends nothing.
     */
    public interface DataHandler {

        public byte[] receive(EMUInstationConnection conn, byte[] binary) throws Exception;

        /**
         * Receives only the last one or two bytes buffered, so a terminator can be at most two
         * bytes long.
         */
        public boolean messageIsComplete(byte[] tail);

        public void handleError(EMUInstationConnection conn, String context, Exception ex);

        public void close(EMUInstationConnection conn, int bytesReceived);

        public String getStationNumber();
    }
    /**
     * How long to keep thread open
     */
    public final long TIMEOUT = 10 * 1000;
    public final long SLEEP_BETWEEN_MESSAGES = 200;
    public final long SLEEP_AFTER_MSG_SENT = 600;
    public final long startTime;
    public int bytesReceived;
    private long lastMessage;
    private final Socket emu;
    private final InputStream in;
    private final OutputStream out;
    private final DataHandler handler;
    private final EMUInstationLogFile logFile;

    /**
     * lastMessage starts at construction time, so the idle timeout counts from the moment the
     * connection opens.
     */
    public EMUInstationConnection(int threadID, Socket socket, DataHandler dataHandler, EMUInstationLogFile logFile) throws IOException {
        super.setName("EMU_" + threadID);
        this.emu = socket;
        this.handler = dataHandler;
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
        this.lastMessage = System.currentTimeMillis();
        this.startTime = this.lastMessage;
        this.logFile = logFile;
    }

    public String getStationNumber() {
        return handler.getStationNumber();
    }

    public long getLastMessageTime() {
        return lastMessage;
    }

    /**
     * Each pass collects one message and writes its reply. The loop ends after TIMEOUT ms with no
     * traffic, on any exception, or when interrupted. The finally block always closes the socket
     * and hands the byte count to handler.close.
     */
    @Override
    public void run() {
        try {
            boolean timeOut = false;
            while (!timeOut) {
                try {
                    byte[] nextMessage = handleResponse();
                    if (nextMessage.length > 0) {
                        out.write(nextMessage);
                        out.flush();
                        // A reply counts as activity and restarts the idle timer.
                        lastMessage = System.currentTimeMillis();
                    }
                    // With TIMEOUT at 10 000 ms and the last activity at t=0, a check at t=10 001
                    // ends the connection.
                    if(System.currentTimeMillis() - lastMessage > TIMEOUT) {
                        timeOut = true;
                    }
                } catch (Exception ex) {
                    timeOut = true;
                    handler.handleError(EMUInstationConnection.this, "run", ex);
                }
                // Break the connection if this thread has been interrupted
                if (this.isInterrupted()) {
                    timeOut = true;
                }
            }
        } finally {
            try {
                emu.close();
            } catch (Exception ignored) {
            }
            logFile.log(getClientIPAddress(), "Writing " + bytesReceived + " bytes to handler", handler);
            handler.close(EMUInstationConnection.this, bytesReceived);
        }
    }

    /**
     * Wait for response to message completion
     */
    private byte[] handleResponse() {
        ArrayList<Byte> chunk = new ArrayList<>();
        byte[] data = new byte[2048];

        try {
            // Fetch the packet from the installed EMU. Wait till message has finished being sent 
            while (System.currentTimeMillis() - lastMessage < TIMEOUT) {
                // available() keeps read from blocking, so the timeout check keeps running while
                // the line is idle.
                while (in.available() > 0) {
                    int numberBytesRead = in.read(data);
                    bytesReceived += numberBytesRead;

                    // ToDo: move all entries to a binary buffer not an array of * chunk
                    for (int i = 0; i < numberBytesRead; i++) {
                        chunk.add(data[i]);
                    }
                    lastMessage = System.currentTimeMillis();
                }

                // Test if last chunk and the previous are a message terminator
                if (!handlerThinksMessageIsComplete(chunk)) {
                    // Polls every 200 ms while the message is incomplete.
                    sleep(SLEEP_BETWEEN_MESSAGES); // Wait a bit for the next message
                } else {
                    break;
                }
            }

            // Message received ok, decode and process
            if (chunk.size() > 0) {
                // A partial message left at timeout is still passed to the handler.
                return handler.receive(this, toBytes(chunk));
            }
        } catch (Exception e) {
            handler.handleError(this, "Handle message", e);
        }

        // No response from EMU, break connection
        return new byte[0];
    }

    /**
     * Does the handler think the message is complete
     */
    private boolean handlerThinksMessageIsComplete(List<Byte> chunk) {
        // Test if previous and past chunk are a message terminator
        if (chunk.size() == 0) {
            // An empty buffer is never complete.
            return false;
        } else if (chunk.size() == 1) {
            return handler.messageIsComplete(new byte[]{chunk.get(0)});
        } else {
            byte[] data = new byte[2];
            data[0] = chunk.get(chunk.size() - 2);
            data[1] = chunk.get(chunk.size() - 1);
            return handler.messageIsComplete(data);
        }
    }

    /**
     * Array of bytes to binary
     */
    private byte[] toBytes(List<Byte> chunk) {
        byte[] result = new byte[chunk.size()];
        for (int i = 0; i < chunk.size(); i++) {
            result[i] = chunk.get(i);
        }
        return result;
    }

    public String getClientIPAddress() {
        return emu.getInetAddress().toString();
    }
}
