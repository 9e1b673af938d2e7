/*
 * One command and reply exchange: toByteArray builds the outgoing bytes from the message type, an
 * optional payload joined by '=' and a trailing carriage return, and decodeMessage stores the
 * whole reply for getDataReceived.
 */
package com.oblario.rr3.polling;

import com.wellalin.pollingsystem.TrafficLoggerMessage;

public class RR3Message extends TrafficLoggerMessage {
    private final RR3MessageTypes messageType;
    private byte[] result;
    private byte[] payload;

    public RR3Message(RR3MessageTypes messageType) {
        this.messageType = messageType;
    }

    @Override
    public byte[] toByteArray() throws Exception {
        byte[] fullMessage;
        byte[] messageCommand = messageType.getPayload();
        //  Reserve a trailing byte for the carriage return
        //  only when the command sends one
        if (payload == null) {
            fullMessage = new byte[messageCommand.length + (messageType.sendsCarrageReturn()
                ? 1
                : 0)];
            System.arraycopy(messageCommand, 0, fullMessage, 0, messageCommand.length);
        } else {

            // With a payload the layout is command, '=', payload and one final byte; RD with
            // payload 0001 gives RD=0001 followed by CR, 8 bytes.
            fullMessage = new byte[messageCommand.length + 1 + payload.length + 1];
            System.arraycopy(messageCommand, 0, fullMessage, 0, messageCommand.length);
            fullMessage[messageCommand.length] = RR3MessageTypes.EQUALS;
            System.arraycopy(payload, 0, fullMessage, messageCommand.length + 1, payload.length);
        }
        if (messageType.sendsCarrageReturn()) {
            fullMessage[fullMessage.length - 1] = RR3MessageTypes.CARRAGE_RETURN;
        }

        return fullMessage;
    }

    @Override
    public int decodeMessage(byte[] message) throws Exception {
        result = message;
        // The whole buffer is taken as the reply and its full length reported as consumed.
        return message.length;
    }

    @Override
    public byte[] getDataReceived() {
        return result;
    }


    /**
     * Must be called before toByteArray for the payload to be sent; null means no payload.
     */
    public void addPayload(byte[] payload) {
        this.payload = payload;
    }
}
