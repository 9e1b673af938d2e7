/*
 * Fault state for four channels. setFromData reads 10 bytes per channel, eight history start-time
 * bytes each turned into an int, then the current fault byte and the history fault byte, 40 bytes
 * in all. The constructor fills channel, whose initializer has already run.
 */
package com.quamemex.canoga.polling;

public class CanogaFaults {
	public byte[] currentRelativeTime = new byte[8];

	public CanogaFaults() {
		for (int i=0; i<channel.length; i++)
			channel[i] = new FaultsOnChannel();
	}
	
	class FaultsOnChannel {
		public int[] HistoryFaultStartTime = new int[8];
		public byte CurrentFault;
		public byte HistoryFault;
	}

	public FaultsOnChannel[] channel = new FaultsOnChannel[4];


	public void setFromData(byte[] data) {
		int current = 0;
		for (int ch=0; ch<4; ch++) {
			byte[] startTime = new byte[8];
			
			System.arraycopy(data, current, startTime, 0, channel[ch].HistoryFaultStartTime.length);
			for (int i=0; i<8; i++) {
				channel[ch].HistoryFaultStartTime[i] = CanogaUtils.byteToInt(startTime[i]);
			}
			
			current += channel[0].HistoryFaultStartTime.length;
			channel[ch].CurrentFault = data[current];
			current += 1;
			
			channel[ch].HistoryFault = data[current];
			current += 1;
		}
		
	}
}
