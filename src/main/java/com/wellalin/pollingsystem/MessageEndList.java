/*
 * Keeps end-of-message tests for a device response, in the order they were added. Callers pass the
 * bytes gathered so far to update, which hands them to every condition, and then ask isDone.
 * isDone returns the first condition that reports completion, or null if none does.
 */
package com.wellalin.pollingsystem;

import java.util.ArrayList;
import java.util.List;

public class MessageEndList 
{
	public final ArrayList<MessageEndCondition> endConditions = new ArrayList<MessageEndCondition>();
    
    public void addCondition(MessageEndCondition ec)
    {
        endConditions.add(ec);
    }

    public void addSimpleEOMCondition(byte eom)
    {
    	addCondition(new EOM(eom));
    }
    
    public final void update(List<Byte> responseData)
    {
        for(MessageEndCondition end : this.endConditions)
            end.setResponseData(responseData);
    }

    public MessageEndCondition isDone(byte[] sentMessage, int actualNumberRead)
    {
        for(MessageEndCondition endCondition : this.endConditions)
        {
            if ( endCondition.isDone(sentMessage, actualNumberRead) )
            {
                return endCondition;
            }
        }
        return null;
    }
    
    
    /**
     * Done as soon as the given byte appears anywhere in the response gathered so far.
     */
    static class EOM extends MessageEndCondition
    {
    	private final byte _eom;
    	
    	private EOM(byte b)
    	{
    		_eom = b;
    	}
    	
        /**
         * Scans every response byte held by the base class. The result does not depend on
         * sentMessage or actualNumberRead, so an end byte that arrived in any earlier read still
         * counts.
         */
        public boolean isDone(byte[] sentMessage, int actualNumberRead)
        {
        	for(Byte b : responseData)
        	{
        		if (b == _eom)
        			return true;
        	}
        	return false;
        }
    }
}
