package com.wellalin.pollingsystem;

/**
 * Messages to send and recieve from the data logger
 */
public abstract class TrafficLoggerMessage {

    /**
     * Both fields are public, and the shown code does not set them.
     */
    public MessagePerformanceMetrics metrics;	//for logging the timing for reading and writing
    public Exception error;

    /**
     * Create the msg and return a Ascii character string terminated with \0h which can be written to the comm Port
     *
     * @return Ascii character terminated with \0h
     */
    public abstract byte[] toByteArray() throws Exception;

    /**
     * @return number of bytes consumed by this decoding
     */
    public abstract int decodeMessage(byte[] msg) throws Exception;

    public abstract byte[] getDataReceived();

    public static class MessagePerformanceMetrics {
        public String address;
        public int cycles = 0;
        public int actualBytesRead;
        public long sendMessageStartTime = 0, sendMessageEndTime = 0, receiveMessageEndTime = 0;

        /**
         * Both times default to 0, so this gives 0 until both ends are recorded.
         */
        public long getSendMessageTime() {
            return sendMessageEndTime - sendMessageStartTime;
        }

        public long getReceiveMessageTime() {
            // A receiveMessageEndTime of 0 means nothing was received, and this returns -1. For
            // example, a send end of 1000 and a receive end of 1250 gives 250 ms.
            return receiveMessageEndTime == 0 ? -1 : receiveMessageEndTime - sendMessageEndTime;
        }

        @Override
        public String toString() {
            return address + ".  Received " + actualBytesRead + " bytes in " + getReceiveMessageTime() + " ms. Cycles " + cycles;
        }
    }
}
