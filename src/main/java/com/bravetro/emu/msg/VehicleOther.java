/*
 * Decodes one variable-length vehicle record from a station payload into public fields, axle
 * arrays and chassis data. doSetData hands off to _doSetData, which moves a cursor through the
 * bytes. It reads the fixed bytes first, then optional fields chosen by the lane's Store_code
 * flags, the class index and the lane number. It returns the number of bytes consumed, so the
 * caller can find the next record. The axle count is fixed before any optional field is read,
 * because it sizes the weight and spacing arrays and the loops that fill them.
 */
package com.bravetro.emu.msg;

import com.deus.wim.hitrac.ConvertDataType;
import com.deus.wim.hitrac.HiTracVehicleChassisData;
import com.deus.wim.hitrac.MAGIC_CLASS;
import com.wellalin.traffic.common.ByteUtils;

import java.util.GregorianCalendar;

public class VehicleOther extends Vehicle.VehPacket
{		
	/**
	 * Offset of this record within its packet; getSerialNumber adds it to the header serial
	 * number.
	 */
	private final int numberInPacket;
	public VehicleOther(final VehicleHeader h, final int numberInPacket, final int vc) {
		super(h, vc);
		this.numberInPacket = numberInPacket;
	}

	static class WindDirection {
	}

	public static class VehicleOtherFlags {
		public boolean Straddle;
		public boolean Direction;
		public boolean Axle_weight;
		public boolean Temperature_change;
		public boolean Overloading;
		public boolean Loop_failure;

		/**
		 * <table>
		 * <tr><th>Bits</th></tr>
		 * <tr><td>0</td><td>Straddle</td></tr>
		 * <tr><td>1</td><td>Direction</td></tr>
		 * <tr><td>6</td><td>Loop_failure</td></tr>
		 * </table>
		 */
		public int toValidityCode() {
			// Packs three flags into bits 0, 1 and 6, so Straddle with Loop_failure gives 1 + 64 =
			// 65; Axle_weight, Overloading and Temperature_change are not encoded.
			int result = 0;
			if (Straddle)
				result += 1;
			if (Direction)
				result += 2;
			if (Loop_failure)
				result += (1 << 6);
			return result;
		}

		@Override
		public String toString() {
			final StringBuilder result = new StringBuilder();
			if (Axle_weight)
				result.append("Axle_weight ");
			if (Straddle)
				result.append("Straddle ");
			if (Direction)
				result.append("Direction ");
			if (Loop_failure)
				result.append("Loop_failure ");
			if (Overloading)
				result.append("Overloading ");
			if (Temperature_change)
				result.append("Temperature_change ");
			return result.toString();
		}
	}
	public final VehicleOtherFlags flags = new VehicleOtherFlags();

	public int Lane_number;
	public int Temperature; 
	public int Minute;
	public int Second;
	public int Time_10th;
	/**
	 * Holds one entry fewer than axle_weight, one per gap between axles; both arrays stay null
	 * until _doSetData sizes them.
	 */
	public int[] axle_space_cm;
	public int[] axle_weight; // array length is the number of axles
	public int Loop_time_mask;
	public int legalStatus;
	public int SpeedKph;
	public int LengthCm;
	public int GapDistanceCm;
	public int getVehClassID(final Configuration config, final int defaultClassID) {
		return config.getClassIDAsInt(this.Class_index, defaultClassID);
	}
	public void toCalendar(final GregorianCalendar result) {
		this.header.Start_time.toCalendar(result);
		result.set(GregorianCalendar.MINUTE, this.Minute);
		result.set(GregorianCalendar.SECOND, this.Second);
		// Time_10th counts tenths of a second, so 7 becomes 700 ms; every field above the minute
		// comes from the header start time.
		result.set(GregorianCalendar.MILLISECOND, this.Time_10th * 100);
	}	
	public int Number_of_axles() {
		// Valid only after parsing has created axle_weight.
		return this.axle_weight.length;
	}
	public int wheelbaseCm() {
		int result = 0;
		for (final int a : axle_space_cm)
			result += a;
		return result;
	}
	public final HiTracVehicleChassisData chassis = new HiTracVehicleChassisData();
	
	/** adds {@link #numberInPacket}
	 */
	public long getSerialNumber() {
		// For example, serial 1000 with numberInPacket 2 gives 1002.
		return this.header.Serial_number + this.numberInPacket;
	}
	protected int getNumberOfAxlesFromClassIndex(final Configuration config, final int newVCByte) {
		// Indexes the configuration table by Class_index, so an index outside the table throws,
		// and doSetData wraps that exception.
		return config.Class_number_of_axles[this.Class_index];
	}
	@Override
	public int doSetData(final Configuration config, final Extra_Configuration extendedConfig, final byte[] payload, final int startingPos) throws VehiclePacketException {
		try {
			// Any exception, including reading past the end of the payload, becomes a
			// VehiclePacketException that carries this partly filled record.
			return _doSetData(config, extendedConfig, payload, startingPos);
		} catch (final Exception ex) {
			throw new VehiclePacketException(this, ex);
		}
	}	
	private int _doSetData(final Configuration config, final Extra_Configuration extendedConfig, final byte[] payload, final int startingPos) throws Exception {
		boolean bikeFlag = false;
		int pos = startingPos;

		// Bit 7 of the first byte later picks the axle weight scale (×100 or ×10).
		this.flags.Axle_weight = getBit(payload[pos], 7);
		pos++;
		// The low three bits give the lane (0..7). The lane selects the Store_code that gates
		// every optional field below; a station without the extended protocol sent no
		// Extra_Configuration, so its Configuration's store code is used.
		this.Lane_number = payload[pos] & 7;
		final ConvertDataType storage = (extendedConfig != null ? extendedConfig.Lane16 : config.Lane8)[this.Lane_number].Store_code;
		this.flags.Temperature_change = getBit(payload[pos], 3);
		// The high nibble of the lane byte holds the tenths of a second.
		this.Time_10th = ByteUtils.getHighHalf(payload[pos]);

		pos++;
		// The temperature byte is present only when the lane stores temperature and bit 3 of the
		// lane byte is set.
		if (storage.temperature && this.flags.Temperature_change) {
			this.Temperature = ByteUtils.signedToUnsigned(payload[pos]);
			pos++;
		}
		// The low six bits give the minute; bits 6 and 7 hold the overload and loop-failure flags.
		this.Minute = payload[pos] & 0x3F;
		this.flags.Overloading = getBit(payload[pos], 6);
		this.flags.Loop_failure = getBit(payload[pos], 7);

		pos++;
		this.Second = payload[pos] & 0x3F;
		this.flags.Direction = getBit(payload[pos], 6);
		this.flags.Straddle = getBit(payload[pos], 7);

		pos++;
		int _Number_of_axles;
		// Abnormal unclassified records carry the axle count in an extra byte. Classes 110 to 118
		// encode it, so 110 gives 2 and 118 gives 10. Loop-only and pedestrian records have none.
		// A bicycle has two axles but sets bikeFlag, so its weights are skipped. Any other class
		// takes the count from the configuration table.
		if (this.Class_index == MAGIC_CLASS.UNCLASSIFIED_ABNORMAL.ID) {
			_Number_of_axles = payload[pos];
			pos++;
		} else if ((this.Class_index > 109) && (this.Class_index < 119)) {
			// derive number of axles from class index
			_Number_of_axles = this.Class_index - 108;
		} else if (this.Class_index == MAGIC_CLASS.UNCLASSIFIED_LOOP.ID) {
			_Number_of_axles = 0;
		} else if (this.Class_index == MAGIC_CLASS.BICYCLE.ID) {
			_Number_of_axles = 2;
			bikeFlag = true;
		} else if (this.Class_index == MAGIC_CLASS.PEDESTRIAN.ID) {
			_Number_of_axles = 0;
		} else {
			_Number_of_axles = getNumberOfAxlesFromClassIndex(config, 0);
		}		
		// Zero axles gives an empty spacing array instead of a negative length.
		this.axle_space_cm = (_Number_of_axles > 0) ? new int[_Number_of_axles - 1] : new int[0];
		this.axle_weight = new int[_Number_of_axles];

		if (storage.loopTime) {
			this.Loop_time_mask = TDPPacket.getInt2(payload, pos);
			pos += 2;
		}
		// Bicycle-loop records carry none of the fields from legal status through gap length.
		if (this.Class_index != MAGIC_CLASS.BICYCLE_LOOP.ID) {
			if (storage.legalStatus) {
				this.legalStatus = TDPPacket.getInt2(payload, pos);
				pos += 2;
			}
			if (storage.chassisCode) {
				// The chassis code byte is consumed even for bicycles but stored only for other
				// classes; 255 is stored as 0.
				final byte nextByte = payload[pos++];
				if (this.Class_index != MAGIC_CLASS.BICYCLE.ID) {
					this.chassis.Code = ByteUtils.signedToUnsigned(nextByte);
					if (this.chassis.Code == 255)
						this.chassis.Code = 0;
				}
			}
			if (storage.chassisProfile) {
				// Six bytes follow, front, middle and rear, each as a true/false pair.
				this.chassis.set(HiTracVehicleChassisData.Position.Front, true, ByteUtils.signedToUnsigned(payload[pos++]));
				this.chassis.set(HiTracVehicleChassisData.Position.Front, false, ByteUtils.signedToUnsigned(payload[pos++]));
				this.chassis.set(HiTracVehicleChassisData.Position.Middle, true, ByteUtils.signedToUnsigned(payload[pos++]));
				this.chassis.set(HiTracVehicleChassisData.Position.Middle, false, ByteUtils.signedToUnsigned(payload[pos++]));
				this.chassis.set(HiTracVehicleChassisData.Position.Rear, true, ByteUtils.signedToUnsigned(payload[pos++]));
				this.chassis.set(HiTracVehicleChassisData.Position.Rear, false, ByteUtils.signedToUnsigned(payload[pos++]));
			}
			if (storage.speed) { 
				// Low resolution gives one unsigned byte. High resolution gives two bytes, low
				// byte first, divided by 10 with integer division, so 1234 gives 123.
				if (!storage.highResolution) {
					this.SpeedKph = ByteUtils.signedToUnsigned(payload[pos++]);
				} else {
					final byte lob = payload[pos++];
					final byte hob = payload[pos++];
					this.SpeedKph = ByteUtils.convertMotorolaToIntel(hob, lob) / 10;
				}
			}			
			if (storage.length) {
				// A low-resolution byte is multiplied by 10, so 200 gives 2000 cm; the two
				// high-resolution bytes are used as centimetres directly.
				if (!storage.highResolution) {
					this.LengthCm = ByteUtils.signedToUnsigned(payload[pos++]) * 10;
				} else {
					final byte lob = payload[pos++];
					final byte hob = payload[pos++];
					this.LengthCm = ByteUtils.convertMotorolaToIntel(hob, lob);
				}
			}
			if (storage.gapLength) {
				// Counts in units of 50 cm, so 4 gives 200.
				this.GapDistanceCm = ByteUtils.signedToUnsigned(payload[pos++]) * 50;
			}
		}

		// High-resolution records carry six timing bytes, which are skipped.
		if (storage.highResolution) {
			pos++; // low byte sub-milliseconds (7)
			pos++;
			pos++; // high byte milliseconds
			pos++;
			pos++; // low byte sub-microseconds (5)
			pos++;
		}

		// Noise (2 bytes) and weather (3 bytes) appear only on lane 0.
		if (this.Lane_number == 0) {
			if (storage.noiseLevel) {
				pos++;
				pos++;
			}
			if (storage.weather) {
				pos++;
				pos++;
				pos++;
			}
		}
		// Weights are read only for records with more than one axle that are not bicycles, and
		// only for a class index above 0, or class 0 when carWeights is set.
		if (Number_of_axles() > 1 && !bikeFlag) {
			if (storage.weights) {
				if (!storage.highResolution) {
					if ((this.Class_index > 0) || (storage.carWeights && this.Class_index == 0)) {
						for (int a = 0; a < Number_of_axles(); a++) {
							// The flag from the first byte picks the scale: byte 50 gives 5000
							// with the flag set and 500 without it.
							this.axle_weight[a] = this.flags.Axle_weight
								? ByteUtils.signedToUnsigned(payload[pos]) * 100
								: ByteUtils.signedToUnsigned(payload[pos]) * 10;
							pos++;
						}
					}
				} else {
					if ((this.Class_index > 0) || (storage.carWeights && this.Class_index == 0)) {
						for (int a = 0; a < Number_of_axles(); a++) {
							this.axle_weight[a] = TDPPacket.getInt2(payload, pos);
							pos += 2;
						}
					}					
				}
			}
		}
		// Spacings use the same class gate with carSpaces. A high-resolution spacing is two raw
		// bytes; a low-resolution one is a single byte times 5, so 60 gives 300 cm.
		if (storage.space) {
			if (storage.spaceResolution) {
				if ((this.Class_index > 0) || (storage.carSpaces && this.Class_index == 0)) {
					for (int a = 0; a < Number_of_axles() - 1; a++) {
						this.axle_space_cm[a] = TDPPacket.getInt2(payload, pos);
						pos += 2;
					}
				}
			} else {
				if ((this.Class_index > 0) || (storage.carSpaces && this.Class_index == 0)) {
					for (int a = 0; a < Number_of_axles() - 1; a++)
						this.axle_space_cm[a] = ByteUtils.signedToUnsigned(payload[pos++]) * 5;
				}
			}
		}
		// The blocks below appear only with more than one axle and are mostly skipped over.
		if (Number_of_axles() > 1) {
			if (storage.sensorWeight) {
				final int numSensors = ByteUtils.signedToUnsigned(payload[pos]);
				pos++;
				// Holds numSensors × min(axles, 6) two-byte values, so 2 sensors on an 8-axle
				// vehicle take 12 values (24 bytes).
				final int[] weightKG = new int[numSensors * (Number_of_axles() <= 6 ? Number_of_axles() : 6)];
				for (int idx = 0; idx < weightKG.length; idx++) {
					weightKG[idx] = TDPPacket.getInt2(payload, pos);
					pos += 2;
				}
			}
			// Skips one byte per axle, or two per axle in high resolution.
			if (storage.wheelWeight) {
				if (!storage.highResolution) {
					for (int idx = 0; idx < Number_of_axles(); idx++)
						pos++;
				} else {
					for (int idx = 0; idx < Number_of_axles(); idx++)
						pos += 2;
				}
			}
			if (storage.lastAxleSpeed) {
				pos += 2;
			}
			if (storage.position) {
				pos++; // position
				pos++;
				pos += 8; // video reference
				pos += 8; // navicam image reference
			}
			if (storage.extendedValidity) {
				pos += 4; // VehicleValidity
			}
			if (storage.airTempMask) {
				pos += 2;
			}
		}
		// Skips one byte. Bit 7 of the next byte tells whether a sample block follows: a two-byte
		// count, then two bytes per sample.
		if (storage.aiMask) {
			pos++;
			final boolean aiFlag = getBit(payload[pos], 7);// air quality mask
			pos++;
			if (aiFlag) {
				final int totalNumberOfSamples = TDPPacket.getInt2(payload, pos);
				pos += 2;
				pos += 2 * totalNumberOfSamples;
			}
		}
		// This count lets the caller step to the next record in the packet.
		return pos - startingPos;
	}
	public int weightKg() {
		// The sum is 0 when the vehicle has no axles.
		int result = 0;
		for (final int aw : this.axle_weight)
			result += aw;
		return result;
	}
	@Override
	public String toString() {
		// VehiclePacketException uses this text as its message.
		final StringBuilder result = new StringBuilder();
		result.append(this.Minute);
		result.append(':');
		result.append(this.Second);
		result.append('.');
		result.append(this.Time_10th);
		result.append(' ');
		result.append("Lane: " + this.Lane_number);
		result.append(' ');
		result.append("Class: " + this.Class_index);
		result.append(' ');
		result.append("Axles: " + this.Number_of_axles());
		result.append(' ');
		result.append("Speed: " + this.SpeedKph);
		result.append(' ');
		result.append("Length: " + this.LengthCm);
		result.append(' ');
		result.append("Flags: " + this.flags);
		return result.toString();
	}
}
