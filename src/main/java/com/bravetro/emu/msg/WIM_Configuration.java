/*
 * Decodes per-lane WIM calibration for eight lanes. The constructor creates the lane objects so
 * doSetData can fill them in place. doSetData reads a two-byte byte count, then each field across
 * all lanes in turn: MIF, then Over_7t_Factor (two bytes each), then the one-character probe
 * fields.
 */
package com.bravetro.emu.msg;

public class WIM_Configuration extends TDPPacketMessage_Receive
{
	public class WIM_Configuration_Lane
	{
		public int MIF;
		public int Over_7t_Factor;
		public String Which_temp_probe;
		public String Probe_Manufacturer;
	}
	public int Number_of_Bytes;
	public final WIM_Configuration_Lane[] Lanes = new WIM_Configuration_Lane[8];
	public WIM_Configuration()
	{
		for (int i=0;i<this.Lanes.length; i++)
			this.Lanes[i] = new WIM_Configuration_Lane();
	}

	@Override
	protected int doSetData(final byte[] payload, int startingPos)
		throws Exception
	{
		this.Number_of_Bytes = TDPPacket.getInt2(payload, startingPos); startingPos += 2;
		for (int l=0; l<this.Lanes.length; l++)
		{
			this.Lanes[l].MIF = TDPPacket.getInt2(payload, startingPos); startingPos += 2;
		}
		for (int l=0; l<this.Lanes.length; l++)
		{
			this.Lanes[l].Over_7t_Factor = TDPPacket.getInt2(payload, startingPos); startingPos += 2;
		}
		for (int l=0; l<this.Lanes.length; l++)
		{
			this.Lanes[l].Which_temp_probe = TDPPacket.getString(payload, startingPos, 1); startingPos++;
		}
		for (int l=0; l<this.Lanes.length; l++)
		{
			this.Lanes[l].Probe_Manufacturer = TDPPacket.getString(payload, startingPos, 1); startingPos++;
		}
		// The lane data takes 50 bytes, so starting at 0 with Number_of_Bytes 10 this returns 60.
		return startingPos + this.Number_of_Bytes;
	}
}
