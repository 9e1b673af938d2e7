/*
 * Holds a Z1 message header as ten unsigned byte values and packs and unpacks its fields. Bytes 0
 * and 1 hold the version characters, 2 to 4 the destination, 5 to 7 the source, 8 the sequence
 * number and 9 the body size.
 */
package com.ellarex.smartsensorhd.z1;

import com.wellalin.traffic.common.ByteUtils;

public class Z1Header {
    protected final int data[] = new int[10];

    public Z1Header() {
        data[0] = 'Z' ;
        data[1] = '1';
    }

    public void set(byte[] value) {
        for(int i = 0; i < value.length && i < data.length; i++) {
            data[i] = ByteUtils.signedToUnsigned(value[i]);
        }
    }

    public void setDestination_ALL() {
        data[2] = 0xff;
        data[3] = 0xff;
        data[4] = 0xff;
    }

    public void setDestinationID(int id) {
        data[2] = 0x0;
        // Big-endian split: id 0x1234 gives data[3]=0x12 and data[4]=0x34, which Destination_ID
        // rebuilds as 0x1234; bits above 16 are dropped.
        data[3] = (id & 0xff00) >> 8;
        data[4] = id & 0x00ff;
    }

    public void get(byte[] result) {
        for(int i = 0; i < data.length; i++)
            result[i] = (byte)data[i];
    }

    public String Message_Version() {
        StringBuilder result = new StringBuilder();
        result.append((char)data[0]);
        result.append((char)data[1]);
        return result.toString();
    }

    public int Destination_Sub_ID() {
        return data[2];
    }

    public int Destination_ID() {
        return (data[3] << 8) + data[4];
    }

    public int Source_Sub_ID() {
        return data[5];
    }

    public int Source_ID() {
        return (data[6] << 8) + data[7];
    }

    public int Sequence_Number() {
        return data[8];
    }

    public int Body_Size() {
        return data[9];
    }
}
