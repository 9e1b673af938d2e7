/*
 * Two fixed IDs, recentpacket and recentday, usable where a file name would hold its start time.
 */
package geocounts.traffic.formats;

/** Well-known file IDs that stand in a file name instead of a start time: the file is overwritten each time. */
public enum WKTimelessFileID {
	recentpacket, recentday
}
