package com.mibevia.tirtl;

public abstract class TirtlAsyncDataHandler {

	/**
	 * The prefix to strip from the response data.
	 * 
	 * Returning T:OK in this method will cause all response lines starting with
	 * T:OK to be passed to the doHandleData method, which will strip off the T:OK for
	 * ease of processing
	 * 
	 * @return the prefix of the lines to handle
	 */
	public abstract String useDataStartingWith();
	
	protected abstract void doHandleData(String s) throws Exception;
	
	/**
	 * Returns whether this handler took the line. A line that is exactly the prefix, with nothing
	 * after it, throws StringIndexOutOfBoundsException.
	 */
	public final boolean handleData(String nextLine) throws Exception { 
		String useDataStartingWith = useDataStartingWith();
		if (nextLine.startsWith(useDataStartingWith)) { 			
			doHandleData(nextLine.substring(useDataStartingWith.length()+1)); // 1 for the space character - e.x. "T:OK N" ... the 1 is skipping the space
			return true;
		} else { 
			return false;
		}
	}
}
