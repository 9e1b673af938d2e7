/*
 * Subclasses implement isDone over a byte array and count; setResponseData stores the list that
 * responseData refers to.
 */
package com.wellalin.pollingsystem;

import java.util.List;

public abstract class MessageEndCondition {
    protected List<Byte> responseData;
    protected  Exception error;

    public abstract boolean isDone(byte[] data, int bytes);
    public final void setResponseData(List<Byte> resData) {
            this.responseData = resData;
    }
}
