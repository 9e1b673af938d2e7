/*
 * Parses a Z1 message from the start of a byte buffer into a Z1Message. It checks the header CRC
 * before trusting the body size, and checks the body CRC after copying the body.
 */
package com.ellarex.smartsensorhd.z1;

import com.vaultagemedia.io.ByteUtils;

public class Z1Protocol
{
    public static int createMessage(byte[] data, Z1Message result) throws Exception {
        if (data == null || data.length < 11) {
            throw new Exception("Message too short for header");
        }
        result.header.set(data);
        CRC8.validate(true, result.header.data, data[10]);

        int bodySize = result.header.Body_Size();
        // A body needs at least the three id, sub-id and type bytes.
        if (bodySize < 3) {
            throw new Exception("Invalid body size " + bodySize);
        }
        if (data.length < 11 + bodySize + 1) {
            throw new Exception("Message too short for body size " + bodySize);
        }

        result.body.setHeader(ByteUtils.signedToUnsigned(data[11]), ByteUtils.signedToUnsigned(data[12]), data[13], bodySize);
        int k = 14;
        for (int i = 3; i < result.body.data.length; i++) { //copy data from 3 onward; first 3 bytes are set above
            byte temp = data[k];
            result.body.data[i] = temp & 0xff;
            k++;
        }
        byte crcB = data[k++];
        result.setCRC(data[10], crcB);
        //validate crc body
        CRC8.validate(false, result.body.data, crcB);
        // Returns 0 when the buffer held exactly one message, otherwise the offset of the leftover
        // bytes; a body size of 4 in a 20-byte buffer returns 16.
        if (k == data.length) {
            return 0;
        } else {
            return k;
        }

    }

}
