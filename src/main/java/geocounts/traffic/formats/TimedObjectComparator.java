/*
 * Compares only getTime, so objects with the same time compare as equal and a stable sort keeps
 * their order.
 */
package geocounts.traffic.formats;

import java.util.Comparator;

/** Orders timed objects by time, earliest first. */
public class TimedObjectComparator implements Comparator<TimedObject> {
	@Override
	public int compare(TimedObject a, TimedObject b) {
		// Long.compare avoids the overflow that subtracting two times could cause.
		return Long.compare(a.getTime(), b.getTime());
	}
}
