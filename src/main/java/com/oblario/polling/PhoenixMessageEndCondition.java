/*
 * Decides whether the bytes read so far form a complete reply to the sent command. It skips
 * leading 0x14 bytes, then checks in turn for an ERR reply (recording its code as the error), an
 * end-of-transmission byte 0x04, and finally an exact expected length chosen by the first byte of
 * the sent command. Commands that match no branch, such as logoff, only finish on ERR or 0x04.
 */
package com.oblario.polling;

import com.wellalin.pollingsystem.MessageEndCondition;

public class PhoenixMessageEndCondition
extends MessageEndCondition {

    private final EnumPhoenixFirmwareVersion version;

    public PhoenixMessageEndCondition(EnumPhoenixFirmwareVersion version) {
        this.version = version;
    }

    @Override
    public boolean isDone(byte[] sentMessage, int actualNumberRead) {
        // Skip leading 0x14 bytes
        int echoBegin = 0;
        while (responseData.size() > echoBegin && responseData.get(echoBegin) == (byte) 0x14) {
            echoBegin++;
        }

        // "ERR" reply carrying a two-character error code
        if ((responseData.size() == 13 + echoBegin) &&
            (responseData.get(5+ echoBegin) == (byte) 0x45) &&
            (responseData.get(6+ echoBegin) == (byte) 0x52) &&
            (responseData.get(7+ echoBegin) == (byte) 0x52)) {

            // The code sits two bytes after "ERR" (offsets 9 and 10), for example "0F". It becomes
            // the exception message, decoded with the platform default charset.
            byte[] code = new byte[]{responseData.get(9+ echoBegin), responseData.get(10+ echoBegin)};
            String errorCode = new String(code);
            error = new RuntimeException(errorCode);
            return true;
        }

        //End of Transmission
        if (responseData.size() > echoBegin && responseData.get(echoBegin) == (byte) 0x04) {
            return true;
        }

        // Only the first byte of the sent message is compared, so any command starting with 0x05
        // expects a 20-byte reply.
        if (sentMessage[0] == EnumPhoenixMessageType.logon.getPayload()[0]) {
            return (responseData.size() == 20 + echoBegin);
        }

        if (sentMessage[0] == EnumPhoenixMessageType.getfiledirectorycomplete.getPayload()[0]) {
            //Now get the number of files.
            if (responseData.size() >= 7 + echoBegin) { // Enough to read number of files

                byte[] data = new byte[2];
                data[0] = responseData.get(5+ echoBegin);
                data[1] = responseData.get(6+ echoBegin);
                int numFiles = 0;
                try {
                    // Two ASCII hex digits give the file count, for example "1A" gives 26.
                    // Anything unparsable ends the read with an error.
                    numFiles = Integer.parseInt(new String(data), 16);
                } catch (Exception e) {
                    error = new RuntimeException("Cannot parse " + new String(data));
                    return true;
                }
                //This is the total message length
                int length = sentMessage.length + 2;
                // For example, with v5, no echo bytes and 3 files: 4 sent bytes + 2 + 37 header +
                // 0 + 3 × 47 + 2 = 186. The reply must be exactly that length.
                length += version.getF00ResponseHeaderLen();
                length += echoBegin;
                length += numFiles * version.getF00FileRecLen();
                length += 2;

                return (responseData.size() == length);
            }
            return false;
        }

        // The same 13-byte length as an ERR reply, which is why the ERR check runs first and sets
        // the error.
        if (sentMessage[0] == EnumPhoenixMessageType.retrievedata.getPayload()[0]) {
            return (responseData.size() == 13 + echoBegin);
        }

        if (sentMessage[0] == EnumPhoenixMessageType.retrievedatahighspeed.getPayload()[0]) {
            return (responseData.size() == 13 + echoBegin);
        }

        if (sentMessage[0] == EnumPhoenixMessageType.negativeResponse.getPayload()[0]) {
            return (responseData.size() == 132 + echoBegin);
        }

        if (sentMessage[0] == EnumPhoenixMessageType.acknowledge.getPayload()[0]) {
            return (responseData.size() == 132 + echoBegin);
        }

        if (sentMessage[0] == EnumPhoenixMessageType.get_setup_information_sysconfig.getPayload()[0]) {
            return responseData.size() == 65 + echoBegin;
        }

        return false;
    }
}
