/*
 * A channel pairs its fixed id with a mutable To holding the direction and lane. The encoder
 * writes these as an SC line, using \N for a null direction or lane.
 */
package geocounts.traffic.formats;

/** One detector channel of a station, with the direction and lane of the traffic it sees. */
public class ChannelData {
	private final int channelID;
	/** where the traffic on this channel goes */
	public final To to1 = new To();

	/** Direction and lane of the traffic on a channel. */
	public static class To {
		private ChannelDirEnum dir;
		public ChannelLaneData lane;

		public void setDir(ChannelDirEnum value) {
			this.dir = value;
		}

		/** The direction, or null when not known. */
		public ChannelDirEnum getDir() {
			return dir;
		}
	}

	ChannelData(int channelID) {
		this.channelID = channelID;
	}

	public int getChannelID() {
		return channelID;
	}

	/** Sets the direction from its compass code (see ChannelDirEnum). */
	public void setToDir(int compassCode) {
		// A code outside 0..8 throws, and the direction already set is kept.
		to1.setDir(ChannelDirEnum.fromCode(compassCode));
	}
}
