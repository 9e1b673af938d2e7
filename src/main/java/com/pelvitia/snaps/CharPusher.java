package com.pelvitia.snaps;

// Gathers characters across reads; a '\0' ends a record and newlines are dropped.
class CharPusher {
	private StringBuilder current = new StringBuilder();
	/**
	 * Returns the text before the last '\0' in this chunk, or null if there is none. Text after it
	 * carries over to the next call.
	 */
	public String push(String lastLine)
{
		String result = null;
		for (int i = 0; i < lastLine.length(); i++) {
					if (lastLine.charAt(i) == 0) {
						result = current.toString();
						current = new StringBuilder();
					} else
					if (lastLine.charAt(i) != '\n')
						current.append(lastLine.charAt(i));
		}
		return result;
}
}
