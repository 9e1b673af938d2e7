/*
 * Holds a message body as unsigned byte values whose first three entries are the message id,
 * sub-id and type.
 */
package com.ellarex.smartsensorhd.z1;

public class Z1MessageBody {
    /**
     * Null until setHeader with a size, or Z1Message.setBody_Size, allocates it.
     */
    protected int data[];

    public int Message_ID() {
        return data[0];
    }

    public int Message_Sub_ID() {
        return data[1];
    }

    public void setMessage_Sub_ID(int value) {
        data[1] = value;
    }

    public enum Message_Type_Enum {
        read,
        write,
        result;
    };

    /**
     * Maps data[2] by ordinal, with 0 to read, 1 to write and 2 to result; any other code throws.
     */
    public Message_Type_Enum Message_Type() {
        Message_Type_Enum[] types = Message_Type_Enum.values();
        if (data[2] < 0 || data[2] >= types.length) {
            throw new IllegalArgumentException("Unknown message type " + data[2]);
        }
        return types[data[2]];
    }
    
    public void setHeader(int id,int subID,int mt, int size) {
        data=new int[size];
        setHeader(id, subID, mt);
    }
    
    public void setHeader(int id,int subID,int mt) {
        data[0] = id;
        data[1] = subID;
        data[2] = mt;
    }

    /**
     * Keeps only the low eight bits of each value.
     */
    public byte[] toByteArray() {
        byte[] result = new byte[data.length];
        for(int i = 0; i < data.length; i++)
            result[i] = (byte)data[i];
        return result;
    }
}
