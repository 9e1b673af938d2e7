package com.oblario.rr3.polling;

import com.wellalin.pollingsystem.MessageEndCondition;

import java.util.List;

//  The response lengths are based on the serial interface documentation of the HB counters.

public class RR3MessageEndCondition extends MessageEndCondition {
    //  Xmodem packet: header, data length, 1024 data bytes, CRC
    private final int XMODEM_CHUNK_LENGTH = 1029;

    /**
     * Called as bytes arrive. Returns true when the reply reaches its expected length for the sent
     * command, or when an ERR reply is found, which is stored in error.
     */
    @Override
    public boolean isDone(byte[] sentMessage, int actualNumberRead) {
        //  The logon response has a fixed length
        if (sentMessage[0] == RR3MessageTypes.logon.getPayload()[0])   {
            if (responseData.size() == 22) {
                return true;
            }
        }
        else {
            RR3MessageTypes sentMessageType = RR3MessageTypes.fromSent(sentMessage);

            //  Expected response length per command
            switch (sentMessageType) {
                case enquire_system:                            //  ST
                    if (responseData.size() == 228) {
                        return true;
                    }
                    break;
                case enquire_general:                           //  GS
                    if (responseData.size() == 355) {
                        return true;
                    }
                    break;
                case stop:                                      //  SO
                    // The SO reply is the 2-byte command plus 2 bytes, 4 in total.
                    if (responseData.size() == sentMessageType.getPayload().length + 2) {
                        return true;
                    }
                    break;
                case start:                                     //  SA
                    if (responseData.size() == 249) {
                        return true;
                    }
                    break;
                case get_file_info_setup:
                    // The expected reply length equals the 11 command bytes sent.
                    if (responseData.size() == RR3MessageTypes.get_file_info_setup.getPayload().length) {
                        return true;
                    }
                    break;
                case get_file_info:                             //  DI
                    // Bytes 4 to 7 hold the file count as four ASCII hex digits. For example,
                    // "0003" expects 8 + 3 * 169 + 2 = 517 bytes.
                    if (responseData.size() >= 8) {
                        byte[] bytes = new byte[] { responseData.get(4), responseData.get(5), responseData.get(6), responseData.get(7), };
                        String s = new String(bytes);
                        int numFiles;
                        try {
                            numFiles = Integer.parseInt(s, 16);
                        } catch (NumberFormatException e) {
                            //  Not a file count, so let the ERR check below handle the reply
                            break;
                        }
                        //  8 byte header, 169 bytes per file entry, then CR/LF
                        int expectedLength = 8 + (numFiles * 169) + 2;
                        if (responseData.size() == expectedLength) {
                            return true;
                        }
                    }
                    break;
                case negativeResponse:
                    // After a NAK, a full 1029-byte XMODEM block is awaited.
                    if (responseData.size() == XMODEM_CHUNK_LENGTH) {
                        return true;
                    }
                    break;
                case acknowledge:
                    // There is no length check in the Xmodem protocol so we
                    // should look for a start of text response packet
                    if (responseData.size() > 4
                            && responseData.get(0) == 4
                            && responseData.get(1) == 4
                            && responseData.get(2) == 4) {
                        return true;
                    }

                    if (responseData.size() == XMODEM_CHUNK_LENGTH) {
                        return true;
                    }
                    break;
                case download_file:                             //  RD
                    // RD expects 27 bytes, and RX and RH expect 31.
                    if (responseData.size() == 27) {
                        return true;
                    }
                    break;
                case download_file_pro_block_size:              //  RX
                    if (responseData.size() == 31) {
                        return true;
                    }
                    break;
                case download_file_pro_block_size_speed:        //  RH
                    if (responseData.size() == 31) {
                        return true;
                    }
                    break;
            }
        }

        // Runs whenever the expected length is not yet reached, so an ERR reply ends the read
        // early.
        Exception err = returnedError(sentMessage, responseData);
        if (err != null) {
            error = err;
            return true;
        }

        return false;
    }

    /**
     * The expected layout is the echoed command, one byte, "ERR", one byte, then two hex digits.
     * For "ST" plus CR (3 bytes), 'E' is at index 4 and the code is at 8 and 9, so more than 9
     * bytes are needed.
     */
    private Exception returnedError(byte[] sentMessage, List<Byte> response) {
        //  After the echoed command the counter may answer with "ERR"
        //  followed by a hex error code
        if (response.size() <= sentMessage.length + 6) {
            return null;
        }

        if ((response.get(sentMessage.length+1)==0x45) &&               //  'E'
                (response.get(sentMessage.length+2)==0x52) &&           //  'R'
                (response.get(sentMessage.length+3)==0x52)) {           //  'R'

            byte[] errorcode = new byte[] { response.get(sentMessage.length + 5), response.get(sentMessage.length + 6), };
            String err = new String(errorcode);

            RR3ErrorCodes ec= RR3ErrorCodes.fromNumber(Integer.parseInt(err,16));
            return new RuntimeException(ec != null ? ec.getError() : "ERR" + err);
        }

        return null;
    }
}
