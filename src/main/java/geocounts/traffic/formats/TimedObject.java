/*
 * Lets vehicles and events be sorted and compared by time in the same way.
 */
package geocounts.traffic.formats;

/** Something that happened at one instant: getTime() is in ms since the epoch (UTC). */
public interface TimedObject {
	public long getTime();
}
