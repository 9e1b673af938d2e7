/*
 * Wraps a lane number without checks: any int, including zero or a negative, is stored and
 * returned.
 */
package geocounts.traffic.formats;

/** The lane a channel watches, by its number. */
public class ChannelLaneData {
	private final int code;

	private ChannelLaneData(int code) {
		this.code = code;
	}

	public static ChannelLaneData fromCode(int laneNumber) {
		return new ChannelLaneData(laneNumber);
	}

	public int getCode() {
		return code;
	}
}
