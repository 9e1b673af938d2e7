/*
 * Parses an MFREE reply into total, free and used byte counts.
 */
package com.dorlevio.culway;

public class MemFree implements SimpleCulwayCommand {

	public long totalB;
	public long freeB;
	/**
	 * Stays -1 until parse succeeds; responseReturned tests for this.
	 */
	public long usedB=-1;
	
	public long getMaxWaitTime() {
		return 4000;
	}
	
	public boolean isValidReponse(String value) {
		return value.startsWith("Total:");
	}

	public double getFractionFilled() {
		if(totalB==0) return 0.0;
		return (double)usedB/totalB;
	}
	@Override
	public String getCommand() {
		return "MFREE";
	}

	@Override
	public void parse(String data) throws Exception
	{
		// Each value runs from the next ':' up to "Fr", "Us" or "(" in turn. A missing label makes
		// indexOf return -1 and substring throw.
		int pos1 = data.indexOf(':',0);
		int pos2 = data.indexOf("Fr", pos1);
		String value = data.substring(pos1+1, pos2).trim();
		// The kilobyte value is cast to long before multiplying, so "512.5kB" gives 512, then
		// 512000.
		totalB = (long)1000 * (long)extractKBytes(value);
		
		//free memory
		pos1 = data.indexOf(':',pos2);
		pos2 = data.indexOf("Us", pos1);
		value = data.substring(pos1+1, pos2).trim();
		freeB = (long)1000 * (long)extractKBytes(value);

		//used memory
		pos1 = data.indexOf(':',pos2);
		pos2 = data.indexOf("(", pos1);
		value = data.substring(pos1+1, pos2).trim();
		usedB = (long)1000 * (long)extractKBytes(value);

	}
	

	
	public boolean responseReturned() {
		return usedB!=-1;
	}
	
	
	/**
	 * Keeps only the leading digits and dots. An empty prefix makes parseDouble throw
	 * NumberFormatException.
	 */
	private double extractKBytes(String value)	{
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isDigit(c) || c=='.') {
				result.append(c);
			} else {
				break;
			}
		}
		return Double.parseDouble(result.toString());
	}

}
