/*
 * An implementation pairs a stable identifier with text meant for people.
 */
package geocounts.traffic.formats;

/** A choice with an identifier and a text for people. */
public interface IdDesc {
	public String getId();

	public String getDescription();
}
