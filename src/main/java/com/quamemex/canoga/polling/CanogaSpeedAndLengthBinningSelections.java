/*
 * Decodes two 4-bit groups of binning flags, one per channel pair, from a four-character ASCII hex
 * field: characters 0-1 give pair A and characters 2-3 give pair B. Each group is parsed as a hex
 * number by CanogaUtils.intToBits, and its low four bits become the enable, speed, length and
 * separate-or-speed-by-length flags, which the getters return unchanged.
 */
package com.quamemex.canoga.polling;

import java.io.PrintWriter;

public class CanogaSpeedAndLengthBinningSelections {
		private boolean enableChannelPairAForBinning;
		private boolean addSpeedClassificationChannelA;
		private boolean addLengthClassificationChannelA;   
		private boolean separateSpeedAndLengthORSpeedBylengthChannelA;
		
		private boolean enableChannelPairBForBinning;
		private boolean addSpeedClassificationChannelB;
		private boolean addLengthClassificationChannelB; 
		private boolean separateSpeedAndLengthORSpeedBylengthChannelB;
		
		public CanogaSpeedAndLengthBinningSelections(byte[] data)
		{
			// Bit 0 is the least significant: "05" gives 5, binary 101, so enable and length
			// classification are set and the other two are clear; bits 4 to 7 are ignored, and
			// data needs at least four bytes.
			boolean[] bitsA = CanogaUtils.intToBits(data, 0, 2);
			this.enableChannelPairAForBinning = bitsA[0];
			this.addSpeedClassificationChannelA = bitsA[1];
			this.addLengthClassificationChannelA = bitsA[2];
			this.separateSpeedAndLengthORSpeedBylengthChannelA = bitsA[3];
			
			boolean[] bitsB = CanogaUtils.intToBits(data, 2, 2);
			this.enableChannelPairBForBinning = bitsB[0];
			this.addSpeedClassificationChannelB = bitsB[1];
			this.addLengthClassificationChannelB = bitsB[2];
			this.separateSpeedAndLengthORSpeedBylengthChannelB = bitsB[3];
		
		}
		
		/**
		 * Writes only a blank line.
		 */
		public void print(PrintWriter pw)
		{
			pw.println();
		}

		public boolean isEnableChannelPairAForBinning() {
			return enableChannelPairAForBinning;
		}

		public boolean isAddSpeedClassificationChannelA() {
			return addSpeedClassificationChannelA;
		}

		public boolean isAddLengthClassificationChannelA() {
			return addLengthClassificationChannelA;
		}

		public boolean isSeparateSpeedAndLengthORSpeedBylengthChannelA() {
			return separateSpeedAndLengthORSpeedBylengthChannelA;
		}

		public boolean isEnableChannelPairBForBinning() {
			return enableChannelPairBForBinning;
		}

		public boolean isAddSpeedClassificationChannelB() {
			return addSpeedClassificationChannelB;
		}

		public boolean isAddLengthClassificationChannelB() {
			return addLengthClassificationChannelB;
		}

		public boolean isSeparateSpeedAndLengthORSpeedBylengthChannelB() {
			return separateSpeedAndLengthORSpeedBylengthChannelB;
		}

}
