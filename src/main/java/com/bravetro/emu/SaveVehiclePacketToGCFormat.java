package com.bravetro.emu;

import com.bravetro.emu.msg.Bluetooth;
import com.bravetro.emu.msg.Configuration;
import com.bravetro.emu.msg.VehicleOther;

import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.AxleRec;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.ChannelLaneData;
import geocounts.traffic.formats.EquipmentChannelElementField;
import geocounts.traffic.formats.EquipmentStationElementField;
import geocounts.traffic.formats.MACAddress;
import geocounts.traffic.formats.MonitoringEventRec;
import geocounts.traffic.formats.MonitoringEventType;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.RawTrafficDataStation;
import geocounts.traffic.formats.StationLabelElementField;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;
import geocounts.traffic.formats.VehicleRecordDef;
import geocounts.traffic.formats.WKTimelessFileID;
import geocounts.traffic.formats.operators.Rebuild15mTalliesFromVehicles;
import geocounts.traffic.formats.operators.SetVehicleFieldsForTwoDetectors;

import java.io.File;
import java.util.GregorianCalendar;

/** converts received data to the Geocounts text format
 * 
 * Steps:
 * - convert data to Raw format
 * - write RT file if turned on
 * - write Daily file if turned on
 */
public class SaveVehiclePacketToGCFormat implements DownloadDataConversation.SaveVehicles {
	/**
	 * Used both to look up external data through the helper and as the recorded source filename.
	 */
	private final String ipAddress;
	/**
	 * Folder that gets the recent-packet file and that is passed to the daily aggregator.
	 */
	private final File gcBoundDir;
	
	/** if true then will write the recent-packet file, including the 15-min tallies */
	private final boolean addFileRTTraffic;
	/** if true then will load the daily file for the same day and will merge the data with the new data (re-computing the 15-min totals) */
	private final boolean addFileDailyTraffic;
	/** same as addFileRTTraffic but for bluetooth */
	private final boolean addFileRTBT;
	/** same as addFileDailyTraffic but for bluetooth */
	private final boolean addFileDailyBT;
	
	/** first channel number used for lanes */
	private final int START_CHANNEL_AT_1 = 1;
	/**
	 * May be null, in which case an empty EMUInstationExternalData is used.
	 */
	private final EMUInstationPortListenerHelper helper;

	/** converts received data to the Geocounts text format
	 * 
	 * @param ipAddress
	 * @param gcBoundDir
	 * @param addDailyTraffic if true then will load the daily file for the same day and will merge the data with the new data (re-computing the 15-min totals)
	 * @param addRTTraffic if true then will write the recent-packet file, including the 15-min tallies
	 * @param addDailyBT
	 * @param addRTBT
	 * @param helper
	 */
	public SaveVehiclePacketToGCFormat(final String ipAddress, final File gcBoundDir,  boolean addDailyTraffic, boolean addRTTraffic, boolean addDailyBT, boolean addRTBT, final EMUInstationPortListenerHelper helper) {
		this.ipAddress = ipAddress;
		
		this.gcBoundDir = gcBoundDir;
		
		this.addFileDailyTraffic = addDailyTraffic;
		this.addFileRTTraffic = addRTTraffic;
		this.addFileDailyBT = addDailyBT;
		this.addFileRTBT = addRTBT;
		this.helper = helper;
		
	}

	/** setup filename and header
	 * 
	 * @param result
	 * @param vehiclesOrBluetooth
	 * @param session
	 * @param externalData
	 * @throws Exception 
	 */
	private void setupDataHeader(RawTrafficData result, boolean vehiclesOrBluetooth, EMUSessionData session, EMUInstationExternalData externalData) throws Exception {
		result.header.F.FV.producerVersion = "Real Time Relay (EMU) 42";
		if (this.ipAddress != null) result.header.F.FV.sourceFilenames.add(this.ipAddress);
		// Tally duration is off at this stage; tallies are only built later for the recent-packet
		// file and the daily files.
		result.header.T.TD = TallyDurationEnum.off;
		
		// An error reported with the external data is carried into the file header.
		if (externalData.errorMessage != null) {
			result.header.F.FE = externalData.errorMessage;
		}
		
		setStationHeader(session, vehiclesOrBluetooth, externalData, result.header.S);

		// true builds the header for vehicle records; false builds it for Bluetooth records, which
		// only carry MAC and RSSI.
		if (vehiclesOrBluetooth) {
			SetVehicleFieldsForTwoDetectors setVehicleFieldsFor2Detectors = new SetVehicleFieldsForTwoDetectors();
			// The class scheme's maximum class comes from the session configuration, so a
			// configuration packet is required here.
			setVehicleFieldsFor2Detectors.setTypeClassInfo("TDC_System", session.configuration.getMaxClassID(), 0);
			setVehicleFieldsFor2Detectors.hasAxleSpacings = session.configuration.hasAxleSpacings();
			setVehicleFieldsFor2Detectors.hasWeight = session.configuration.hasWeight();
			setVehicleFieldsFor2Detectors.hasLength = true;

			setVehicleFieldsFor2Detectors.operate(result);
			
			// Tally fields set by the two-detector operator are removed; the recent-packet branch
			// adds its own fields only for the length of its write.
			result.header.T.TF.clear();
			
			if (session.configuration.hasChassisCode()) {
				result.header.VV.addField(VehicleFieldsEnum.chassiscode);
			}
			// Added after the operator so each vehicle also carries quality code, first
			// classification and vehicle ID.
			result.header.VV.addField(VehicleFieldsEnum.qc);
			result.header.VV.addField(VehicleFieldsEnum.vclass1);
			result.header.VV.addField(VehicleFieldsEnum.vehicleid);

		} else {
			result.header.VV.addField(VehicleFieldsEnum.mac);
			result.header.VV.addField(VehicleFieldsEnum.rssi);
		}
		
	}
	
	private void setStationHeader(EMUSessionData session, boolean vehiclesOrBluetooth, EMUInstationExternalData externalData, RawTrafficDataStation result) throws Exception {
		// Equipment number, firmware, device type and battery all come from the connect packet, so
		// a session without one aborts the save.
		if (session.connect == null) throw new Exception("No connect packet found in session " + session.sessionID);
		
		result.SN.add(Long.toString(session.connect.Equipment_number));
		
		result.SG.setLatLng(externalData.toLatLngHeight());
		
		if (externalData.groupName != null) result.SL.addStationLabel(StationLabelElementField.groupname, externalData.groupName);
		// The external station ID is stored as a "trafficserver" label alongside the EMU equipment
		// number.
		if (externalData.stationID != null) result.SL.addOtherSystemStationLabel("trafficserver", externalData.stationID);
		
		// Description, map reference and class-configuration date are only written when an
		// extra-configuration packet was received.
		if (session.extra_configuration != null) {
			result.SL.addStationLabel(StationLabelElementField.description, session.extra_configuration.Description);
			result.SL.addStationLabel(StationLabelElementField.mapref, session.extra_configuration.Latitude + " " + session.extra_configuration.Longitude);
			result.SE.addStationRecXX("classconfig_date", RawFmtUtils.ISO8601_format(session.extra_configuration.Class_Configuration_date_time.getTime()));
		}

		result.SE.addStationRec(EquipmentStationElementField.counterversion, session.connect.Firmware_version.toString());
		result.SE.addStationRec(EquipmentStationElementField.countertype, session.connect.getDeviceType());
		result.SE.addStationRec(EquipmentStationElementField.configdate, RawFmtUtils.ISO8601_format(session.connect.Configuration_date.getTime()));

		result.SE.addStationRecXX("battery", session.connect.getVolts());
		result.SE.addStationRecXX("diagnostic_code", session.connect.Diagnostic_code.toString());
		result.SE.addStationRecXX("sessionid", session.sessionID);
		result.SE.addStationRecXX("errors", session.errors);
		
		
		if (vehiclesOrBluetooth) {
			// Only vehicle data needs lane configuration; Bluetooth data takes the else branch and
			// never reads it.
			if (session.configuration == null) throw new Exception("No configuration packet found in session " + session.sessionID);
			int idx=0;
			for (Configuration.ByLane lane : session.configuration.Lane8) {
				// idx advances only for configured lanes, so channels are compact: if only lanes 0
				// and 2 of Lane8 are configured, they become channels 1 and 2.
				if (lane.isConfigured()) {
					ChannelData ch = result.addChannel(START_CHANNEL_AT_1+idx);
					// When the compass direction or lane code cannot be derived, the channel is
					// still kept, just without those values.
					try {
						ch.setToDir(lane.to8PointCompass());
						ch.to1.lane = ChannelLaneData.fromCode(idx+START_CHANNEL_AT_1);
					} catch (Exception e) {
					}
					
					// Channel equipment records are keyed by the 0-based idx, while the channel
					// itself is numbered from START_CHANNEL_AT_1.
					result.SE.addChannelRec(EquipmentChannelElementField.looplength, idx, lane.Loop_length);
					result.SE.addChannelRec(EquipmentChannelElementField.sensorspacing, idx, lane.Sensor_spacing);
					result.SE.addChannelRec(EquipmentChannelElementField.sensortype, idx, lane.getRoadConfigurationType().name());

					result.SE.addChannelRecXX("loop_correction_factor", idx, lane.Loop_correction_factor);
					result.SE.addChannelRecXX("loop_sensitivity", idx, lane.Loop_sensitivity);
					result.SE.addChannelRecXX("presence_time", idx, lane.Presence_time);
					result.SE.addChannelRecXX("store_code", idx, lane.Store_code);

					idx++;
				}
			}
		} else {
			// Bluetooth records are all created on channel 0, so only that channel is declared.
			result.addChannel(0); // add default channel
		}
	}

	
	
	private VehicleRec toBluetoothRec(VehicleRecordDef VV, Bluetooth.MAC_address tdc, long time) {
		VehicleRec rec = VV.create(0,time);
		// The MAC is read from a 12-hex-digit value; signal strength becomes the RSSI field.
		rec.mac = MACAddress.fromHex12(tdc.Encrypted_MAC_address);
		rec.rssi = tdc.Signal_Strength;

		return rec;
	}

	int numVehicles=0;
	
	/** maps a Lane8 index to the compact channel number used by setStationHeader */
	private int laneToChannel(Configuration configuration, int laneNumber) {
		// lane is the Lane8 index being visited and idx counts configured lanes below laneNumber.
		// For configured flags [yes, no, yes] and laneNumber 2: index 0 counts (idx 1), index 1 is
		// skipped, index 2 stops the loop, giving channel 2, the same number setStationHeader gave
		// that lane.
		int lane = 0, idx = 0;
		for (Configuration.ByLane l : configuration.Lane8) {
			if (lane++ >= laneNumber) break;
			if (l.isConfigured()) idx++;
		}
		return START_CHANNEL_AT_1 + idx;
	}

	/** converts EMU data into a geocounts record
	 * 
	 * @param VV
	 * @param tdc
	 * @param time
	 * @param vclassType classification type stored as the first classification
	 * @param channel the channel of the vehicle's lane
	 * @return
	 */
	private VehicleRec toVehicleRec(VehicleRecordDef VV, VehicleOther tdc, long time, int vclassType, int channel) {
		numVehicles++;
		// The channel is the compact number that setStationHeader gives the vehicle's lane.
		VehicleRec rec = VV.create(channel,time);
		rec.id = tdc.getSerialNumber();
		// Slot 0 holds the class from the configured scheme; slot 1 keeps the raw class index sent
		// by the counter.
		rec.otherClassifications.vclassType[0] = vclassType;
		rec.otherClassifications.vclassType[1] = tdc.Class_index;
		rec.otherClassifications.qc = tdc.flags.toValidityCode();
		// Centimetres become metres, for example 450 cm gives 4.5 m.
		rec.wheelbaseMeters = tdc.wheelbaseCm()/100.0;
		rec.lengthMeters = tdc.LengthCm/100.0;
		rec.speedKph = tdc.SpeedKph;
		rec.massKg = tdc.weightKg();
		rec.naxles = tdc.Number_of_axles();
		rec.chassisCode = tdc.chassis.Code;
		
		// One AxleRec per axle. The spacing on axle i is the gap from axle i-1, so the first axle
		// has none; the arrays must hold at least naxles weights and naxles-1 spacings.
		for (int axleIndex=0; axleIndex<rec.naxles; axleIndex++) {
			AxleRec axle = rec.addAxle();
			axle.amassKg = tdc.axle_weight[axleIndex];
			if (axleIndex>0) {
				axle.aspaceMeters = tdc.axle_space_cm[axleIndex-1]/100.0;
			}
		}

		return rec;
	}
	
	@Override
	public void save(DownloadDataConversation conversation) throws Exception {
		// A conversation with no vehicles writes nothing at all, not even Bluetooth data or
		// battery events.
		if (conversation.getVehicles().size() == 0)	return;
		
		save(conversation.data);
	}
	
	public RawTrafficData save(EMUSessionData session) throws Exception {
		// Used as the recent-packet station ID; it is also the daily station ID when no external
		// station ID exists.
		String conversation_stationNumber = session.getStationNumber();

		// convert the session data into strings
		RawTrafficData trafficdata = new RawTrafficData();

		// Fetched once so the traffic and Bluetooth headers share the same labels, location and
		// destination folder.
		EMUInstationExternalData externalData = getEMUInstationExternalData(session);

		toRawTrafficData(session, externalData, trafficdata);

		RawTrafficData bluetoothdata = new RawTrafficData();
		// A failed Bluetooth conversion does not stop the vehicle data from being written.
		try {
			toBluetoothData(session, externalData, bluetoothdata);
		} catch (Exception e) {
		}

		// Daily files are labelled with the external station ID when one is known, while the
		// recent-packet file name always uses the session's station number.
		String Daily_StationID = (externalData.stationID != null) ? externalData.stationID : conversation_stationNumber;
		rawtrafficdata_toGCDirectory(session.sessionID, trafficdata, bluetoothdata, conversation_stationNumber, Daily_StationID, externalData.destinationFolder);
		return trafficdata;
	}

	private EMUInstationExternalData getEMUInstationExternalData(EMUSessionData session) {
		EMUInstationExternalData result = null;
		if (this.helper != null) {
			result = helper.getExternalData(this.ipAddress, session.connect, session.extra_configuration);
		}
		// The empty object lets later reads such as stationID, groupName and errorMessage return
		// null instead of failing.
		if (result == null) result = new EMUInstationExternalData(); // empty data to prevent NPE
		return result;
	}

	/** converts the EMU station data into the Geocounts RawTrafficData format
	 * 
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public RawTrafficData toRawTrafficData(EMUSessionData session) throws Exception {
		RawTrafficData result = new RawTrafficData();
		EMUInstationExternalData externalData = getEMUInstationExternalData(session);
		toRawTrafficData(session, externalData, result);
		return result;
	}
	
	public void toRawTrafficData(EMUSessionData session, EMUInstationExternalData externalData, RawTrafficData result) throws Exception {
		// The header must be set first because vehicle records are created from header.VV.
		setupDataHeader(result, true, session, externalData);
		
		addRawTrafficData(session, result);
		
		result.sortObservations();
		// Start and stop are derived from observations only when there is at least one.
		if (result.numberOfObservations() >0) result.setStationStartStopFromObservations();
	}

	
	/**
	 * Fills and returns the object passed in.
	 */
	public RawTrafficData toBluetoothData(EMUSessionData session, EMUInstationExternalData externalData, RawTrafficData result) throws Exception {
		setupDataHeader(result, false, session, externalData);

		addBluetoothData(session, result);
		
		result.sortObservations();
		if (result.numberOfObservations() >0) result.setStationStartStopFromObservations();

		return result;
	}

	private void addRawTrafficData(EMUSessionData session, RawTrafficData result) throws Exception {
		// One calendar is reused for every vehicle; toCalendar overwrites it before each timestamp
		// is read.
		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar();
		int numVeh=0;
		for (VehicleOther tdc : session.vehicleother) {
			numVeh ++;
			tdc.toCalendar(gc);
			// The lane number is mapped to the same compact channel number setStationHeader
			// declared for that lane.
			VehicleRec veh = toVehicleRec(result.header.VV, tdc, gc.getTimeInMillis(), tdc.getVehClassID(session.configuration, 0), laneToChannel(session.configuration, tdc.Lane_number));
			result.addObservation(veh);
		}
		
		// add Monitoring Events for diagnostic code, battery 
		long time = session.connect.Current_time.getTime();
		// A qcflag event is added only when the diagnostic code reports an error; the battery
		// event below is added every time. Both use the connect packet's current time.
		if (session.connect.Diagnostic_code.hasError()) {
			MonitoringEventRec mer = MonitoringEventRec.createNoTZ(time);
			mer.setEventType(MonitoringEventType.qcflag);
			mer.text = session.connect.Diagnostic_code.toString();
			result.addMonitoringEvent(mer);
		}
		{
			// always output
			MonitoringEventRec mer = MonitoringEventRec.createNoTZ(time);
			mer.setEventType(MonitoringEventType.battery);
			mer.text = Double.toString(session.connect.getVolts());
			result.addMonitoringEvent(mer);
		}
	}

	private void addBluetoothData(EMUSessionData session, RawTrafficData result) throws Exception {
		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar();

		// Each Bluetooth packet may hold several MAC sightings, and each one becomes its own
		// observation with its own timestamp.
		for (Bluetooth tdc : session.blueteeth) {
			for (Bluetooth.MAC_address mac : tdc.MAC) {
				mac.toCalendar(gc);
				VehicleRec veh = toBluetoothRec(result.header.VV, mac, gc.getTimeInMillis());
				result.addObservation(veh);
			}
		}
	}

	/** writes the new vehicle data to the recent-packet file and/or merges it into the daily files
	 * 
	 * @param sessionID
	 * @param newtrafficdata
	 * @param newbtdata
	 * @param RT_StationID
	 * @param Daily_StationID
	 * @param dsDir
	 * @throws Exception
	 */
	private void rawtrafficdata_toGCDirectory(long sessionID, RawTrafficData newtrafficdata, RawTrafficData newbtdata, String RT_StationID, String Daily_StationID, File dsDir) throws Exception {
		// A missing station number falls back to "UNKNOWN" for both the recent-packet file name
		// and the aggregator.
		if (RT_StationID == null) RT_StationID = "UNKNOWN";

		if (newtrafficdata != null) {
			if (addFileRTTraffic) {
				newtrafficdata.setStationStartStopFromObservations();
				// These tally fields exist only while the recent-packet file is written and are
				// removed afterwards.
				newtrafficdata.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
				newtrafficdata.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);
				newtrafficdata.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeds);
				
				Rebuild15mTalliesFromVehicles op = new Rebuild15mTalliesFromVehicles();
				op.options.trimLastTally = true;
				// Tallies are rebuilt from this session's vehicles only, not merged with any
				// earlier file.
				op.operate(newtrafficdata);

				// The timeless name depends only on the station ID, so each session of a station
				// writes to the same recent-packet file.
				File saveToRT = new File(this.gcBoundDir, RawTrafficDataFilename.createTimeless(RT_StationID, WKTimelessFileID.recentpacket).toString());
	
				// save data to GC Directory
				RawTrafficDataFileTXTEncoder.writeData(saveToRT, newtrafficdata);
				
				// Removal keeps the header handed to the daily aggregator free of the fields added
				// for the recent-packet file.
				newtrafficdata.header.T.TF.removeField(TrafficMonitoringTallyFieldNamespace.motorized);
				newtrafficdata.header.T.TF.removeField(TrafficMonitoringTallyFieldNamespace.speeda);
				newtrafficdata.header.T.TF.removeField(TrafficMonitoringTallyFieldNamespace.speeds);
			}
			if (addFileDailyTraffic) {
				SaveVehiclePacketToGCFormat_Aggregator aggregator = new SaveVehiclePacketToGCFormat_Aggregator(RT_StationID, Daily_StationID, this.gcBoundDir, dsDir);
				// The aggregator splits vehicles into days by walking them in time order, so they
				// must be sorted.
				newtrafficdata.sortObservations();
				aggregator.addNewData(newtrafficdata, newtrafficdata.observations(), sessionID);
				
			}
		}
		if (addFileRTBT && (newbtdata != null)) {

		}
		if (addFileDailyBT && (newbtdata != null)) {

		}
	}

	@Override
	public String toString() {
		return "Save GC into " + gcBoundDir;
	}
	
}
