/*
 * Constants map to compass codes by their declaration order, so reordering them changes every
 * code.
 */
package geocounts.traffic.formats;

/**
 * Direction of travel on a channel, as an 8-point compass. The codes run anticlockwise from east:
 * 0 unknown, 1 east, 2 northeast, 3 north, 4 northwest, 5 west, 6 southwest, 7 south, 8 southeast.
 */
public enum ChannelDirEnum {
	unknown, e, ne, n, nw, w, sw, s, se;

	/** The direction of a code; a code outside 0..8 throws IllegalArgumentException. */
	public static ChannelDirEnum fromCode(int code) {
		// values().length is 9, so code 9 throws, and code 3 gives n.
		if (code < 0 || code >= values().length) throw new IllegalArgumentException("No direction has code " + code);
		return values()[code];
	}
}
