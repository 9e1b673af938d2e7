/*
 * Builds and reads one framed Z1 message: ten header bytes, a header CRC byte, the body bytes,
 * then a body CRC byte. Setters fill the header and body, recomputeCRC stores both checksums, and
 * toByteArray lays them out. The body accessors index past the body's three leading id, sub-id and
 * type values.
 */
package com.ellarex.smartsensorhd.z1;

public class Z1Message {
    public Z1Message nextMessage=null;
    public final Z1Header header = new Z1Header();
    private int Header_CRC;
    public Z1MessageBody body = new Z1MessageBody();
    private int Body_CRC;
    
    /**
     * Keeps the header's size byte and the body array in step; it replaces the body array, so any
     * earlier body values are lost.
     */
    public void setBody_Size(int value) {
        header.data[9] = value;
        body.data = new int[value];
    }

    public void setCRC(int h,int b) {
        Header_CRC=h;
        Body_CRC=b;
    }

    /**
     * toByteArray writes the stored CRCs, so call this after the last change to the header or
     * body.
     */
    public void recomputeCRC() {
        Header_CRC = CRC8.SmCommsComputeCrc8(header.data);
        Body_CRC = CRC8.SmCommsComputeCrc8(body.data);        
    }

    /**
     * A body size of 5 gives 11 + 5 + 1 = 17 bytes.
     */
    public int size() {
        return 11 /* 10 + 1 (CRC byte)*/
                + header.Body_Size() + 1;
    }

    public byte[] toByteArray() {
        byte[] result = new byte[size()];

        header.get(result);
        result[10] = (byte)Header_CRC;
        byte[] bodyBytes = body.toByteArray();
        for(int i = 0; i < bodyBytes.length; i++)
            result[11 + i] = bodyBytes[i];
        result[result.length - 1] = (byte)Body_CRC;

        return result;
    }

    /**
     * This goes after the 3 header body elements
     */
    public void setBodyValue(int at, int value) {
        body.data[at + 3] = value;
    }

    /**
     * 0x123456 -> 0x12, 0x34, 0x56
     */
    public void setBodyValue3Bytes(int start, int value) {
        body.data[3 + start + 0] = (value & 0xFF0000) >> 16;
        body.data[3 + start + 1] = (value & 0x00FF00) >> 8;
        body.data[3 + start + 2] = (value & 0x0000FF);
    }

    /**
     * 0x1234 -> 0x12, 0x34
     */
    public void setBodyValue2Bytes(int start, int value) {
        body.data[3 + start + 0] = (value & 0xFF00) >> 8;
        body.data[3 + start + 1] = (value & 0x00FF);
    }

    public int getBodyLengh() {
        return body.data.length - 3;
    }

    /**
     * 0-indexed, after the 3 header bytes.
     * Returns as a char
     */
    public char getBodyChar(int at) {
        return (char)body.data[at + 3];
    }

    public String getBodyString(int from, int maxlength) {
        StringBuilder result = new StringBuilder();
        for(int i = from; i < from + maxlength; i++) {
            if(body.data[i + 3] == 0)
                break;
            result.append((char)body.data[i + 3]);
        }
        return result.toString();
    }
    
    public int getBodyInt(int at) {

        return  body.data[at + 3];
    }

    /**
     * Big-endian: body bytes 0x01 and 0x02 with size 2 give (0x01 << 8) + 0x02 = 258.
     */
    public int getBodyInt(int from, int size) {
        int result = 0;

        for(int i = from; i < from + size; i++) {
            result <<= 8;
            result += getBodyInt(i);
        }

        return result;
    }

    /**
     * The whole part is in one byte and a 1/256 fraction is in the next, so bytes 5 and 128 give
     * 5.5.
     */
    public double getOccupancy(int from) {
        int intPart = getBodyInt(from);
        double decimalPart = getBodyInt(from + 1) / 256.0;

        return intPart + decimalPart;
    }

    public double getBodyDouble(int from) {

        int intPart = getBodyInt(from);

        return intPart + (getBodyInt(from + 1) / 256.0);
    }

    /**
     * Two bytes masked to 15 bits form the whole part, and the third byte over 256 forms the
     * fraction. The fraction is added when the whole part is positive and subtracted otherwise, so
     * 0x00, 0x0A, 0x80 gives 10.5.
     */
    public double get24BitFixedPointSpeed(int from) {
        int intPart = getBodyInt(from, 2) & 0x7FFF;

        boolean validSpeed = (getBodyInt(from) & 0x80) == 0x80;

        double result = intPart + (intPart > 0 ? 1 : -1) * (((double)getBodyChar(from + 2)) / 256.0);
        //TODO: finish this. will need to check ranges.
        return result;
    }

    @Override
    public String toString() {
        return "MsgID: " + body.Message_ID() + " Type: " + body.Message_Type() + " CRC_H: " + Header_CRC + " CRC_B: " + Body_CRC;
    }  
}
