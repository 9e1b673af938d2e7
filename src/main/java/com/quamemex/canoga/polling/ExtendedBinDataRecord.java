/*
 * Splits an extended bin record payload into a header of counts followed by the remaining record
 * bytes.
 */
package com.quamemex.canoga.polling;

public class ExtendedBinDataRecord {
		public int numberOfBinsReturned;
		public int segmentNumber;
		public int totalNumberOfSegments;
		public int totalBinsAvailableToRead;
		
		private byte[] payload;

		public void decodeFromMessageBytes(byte[] data) {
			// Byte 0 is used as its raw value, while the following fields are ASCII hex: bytes 1-2
			// segment, 3-4 segment total, 5-8 bins available. Example:
			// '0','2','0','5','0','0','4','0' give 2, 5 and 64; data needs at least nine bytes.
			numberOfBinsReturned = data[0];
			
			segmentNumber = Integer.parseInt(""+ ((char) data[1]) + ((char) data[2]), 16);
			
			totalNumberOfSegments = Integer.parseInt(""+ ((char) data[3]) + ((char) data[4]), 16);
			
			totalBinsAvailableToRead = Integer.parseInt(""+ ((char) data[5]) + ((char) data[6]) + ((char) data[7]) + ((char) data[8]), 16);
			
			payload = new byte[data.length - 9];
			System.arraycopy(data, 9, this.payload, 0, payload.length);		
		}
		
		public byte[] getPayload()
		{
			return this.payload;
		}
		
		
		
	}
