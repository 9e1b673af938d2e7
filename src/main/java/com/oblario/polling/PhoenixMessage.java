/*
 * Builds outgoing Phoenix frames from a message type's payload, an optional variable part and a
 * closing 0x0d. Received bytes are kept without their leading 0x14 bytes.
 */
package com.oblario.polling;

import com.wellalin.pollingsystem.TrafficLoggerMessage;

import java.util.Arrays;

public class PhoenixMessage
        extends TrafficLoggerMessage {

    private final EnumPhoenixMessageType messageType;

    public PhoenixMessage(EnumPhoenixMessageType messageType) {
        this.messageType = messageType;
        this.variableMessagePart = null;
    }

    public PhoenixMessage(EnumPhoenixMessageType messageType, byte[] variableMessagePart) {
        this.messageType = messageType;
        this.variableMessagePart = variableMessagePart;
    }

    @Override
    public byte[] toByteArray()
            throws Exception {
        if (variableMessagePart != null) {
            // Length is payload + variable part + 1. For example, retrievedata {0x52} with a
            // 4-byte variable part gives 6 bytes: 0x52, the four bytes, then 0x0d.
            byte[] resut = new byte[messageType.getPayload().length + variableMessagePart.length + 1];
            System.arraycopy(messageType.getPayload(), 0, resut, 0, messageType.getPayload().length);
            System.arraycopy(variableMessagePart, 0, resut, messageType.getPayload().length, variableMessagePart.length);
            resut[resut.length - 1] = (byte) 0x0d;
            return resut;
        }
        // With no variable part, the type's payload array is returned as is, with no extra
        // terminator.
        return messageType.getPayload();
    }
    private byte[] result;
    private final byte[] variableMessagePart;

    /**
     * Keeps the bytes after any leading 0x14 bytes (as PhoenixMessageEndCondition allows for them)
     * and reports every byte as consumed.
     */
    @Override
    public int decodeMessage(byte[] message)
            throws Exception {
        int start = 0;
        while (start < message.length && message[start] == (byte) 0x14) {
            start++;
        }
        // If every byte is 0x14, start reaches message.length and result is an empty array.
        result = Arrays.copyOfRange(message, start, message.length);
        return message.length;
    }

    @Override
    public byte[] getDataReceived() {
        // Null until decodeMessage has run.
        return result;
    }
}
