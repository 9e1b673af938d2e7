package com.dorlevio.culway;

import java.io.PrintStream;
import java.util.ArrayList;

/*
 * assumes an archaic protocol in which the outstation sends back 'bytes'... some of which are chars...
 */
public class CulwayLoggerResponseListener {
	/**
	 * BEL (7) and CR are dropped, LF ends a line, and 17 or 19 ends the response.
	 */
	private char UNKNOWN_CHAR = (char)7;
	private char END_OF_LINE = (char)10;
	private char CR = (char)13;
	private char END_OF_RESPONSE = (char)17;
	private char PROMPT_CHAR = (char)19;
	private StringBuilder currentLine = new StringBuilder();
	private ArrayList<String> response = new ArrayList<String>();
	
	public ArrayList<String> addData(int culwayChar, PrintStream debugger){
		char converted = convertFromInt(culwayChar);
		if (debugger != null) debugger.print(converted);
		if (converted == END_OF_LINE){
			// dump it into the collection
			String line = currentLine.toString();
			// Empty lines are skipped, so every stored line has at least one character.
			if (line.length() > 0) response.add(line);
			// ready for new
			currentLine = new StringBuilder();
		}else{
			if ((converted == END_OF_RESPONSE) || (converted == PROMPT_CHAR)){
				// the message is finished
				if (currentLine.length() > 0) response.add(currentLine.toString());
				currentLine = new StringBuilder();
				return forceClear();
			} else if ((converted != UNKNOWN_CHAR) && (converted != CR)){ 
				currentLine.append(converted);
			}
		}
		return null;
	}

	public ArrayList<String> getResponse(){
		return response;
	}
	
	/**
	 * Returns the live list, not a copy. forceClear swaps in a new list, so lists already handed
	 * out are not emptied.
	 */
	public ArrayList<String> peekResponse(){
		return response;
	}
	
	public ArrayList<String> forceClear(){
		ArrayList<String> result = response;
		response = new ArrayList<String>();
		return result;
	}
	
	// strips the high bit from characters above 128
	private char convertFromInt(int culwayChar){
		if (culwayChar == END_OF_RESPONSE) return END_OF_RESPONSE;
		// Values above 128 lose 128, e.g. 193 becomes 65. 128 itself is returned unchanged, and 17
		// is matched before any stripping.
		if (culwayChar > 128){
			return convertFromInt(culwayChar - 128);
		}
		return (char)culwayChar;
	}
}
