/*
 * Keeps the address in the low 48 bits of a long, parsed from hex and printed as hex.
 */
package geocounts.traffic.formats;

/** A 48-bit MAC address (Bluetooth devices seen by a station). */
public class MACAddress {
	private final long value;

	private MACAddress(long value) {
		this.value = value;
	}

	/** Parses exactly 12 hex digits; anything else throws IllegalArgumentException. */
	public static MACAddress fromHex12(String hex) {
		if (hex.length() != 12) throw new IllegalArgumentException("Not 12 hex digits: " + hex);
		// Radix 16 accepts either case of letters. A non-hex digit throws NumberFormatException,
		// which is an IllegalArgumentException.
		return new MACAddress(Long.parseLong(hex, 16));
	}

	/** The 12 hex digits, upper case. */
	@Override
	public String toString() {
		// %012X pads with zeros, so a value of 0x1A prints as 00000000001A.
		return String.format("%012X", value);
	}
}
