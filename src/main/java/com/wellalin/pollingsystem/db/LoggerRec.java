/*
 * Holds one polling logger's record. Connection and device data sit in typed public fields, and
 * most optional settings are kept as strings in a Properties bag under keys taken from
 * AllOtherPropsEnum. Each typed getter reads its key through a getOther* helper, which falls back
 * to a default when the key is absent (and, for the int and double helpers, when the text won't
 * parse). Each enum-keyed setter writes through setOtherProp, which removes the key on null or
 * empty input. Status, poll action and last check live in fields whose setters replace null with a
 * fallback, and getCounterComponent turns the record into a DeviceComponentRec.
 */
package com.wellalin.pollingsystem.db;

import geocounts.formats.io.RawTrafficDataFileTXTDecoder;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.CoordinateObject;
import geocounts.traffic.formats.IdDesc;
import geocounts.traffic.formats.LatLongCoordinate;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficDataHeader;
import geocounts.traffic.formats.RawTrafficDataStation;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

public class LoggerRec extends TPSDataRecord implements CoordinateObject {

	@Override
	public long getPrimaryKey() {
		return logger_id;
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Backing store for every AllOtherPropsEnum setting; the keys are each constant's toString(),
	 * so the three modem constants use dotted keys rather than their names.
	 */
	protected final Properties props = new Properties();

	public Map<String,Object> transientProps;

	public long logger_id;

	/**
	 * Raw key access: unlike setOtherProp, only null removes the key, so an empty string is stored
	 * as it is.
	 */
	public void _setOtherProp(String name, String value) {
		if (value == null) {
			props.remove(name);
		} else {
			props.setProperty(name, value);
		}
	}

	/**
	 * Returns the props object itself, so changes made through it are seen by every getter here.
	 */
	public Properties _allOtherProps() {
		return props;
	}

	public String timeZone;

	/**
	 * Returns defaultValue only when the key is absent; a stored value, even an empty one, is
	 * returned unchanged.
	 */
	private String getOtherProp(AllOtherPropsEnum prop, String defaultValue) {
		String result = props.getProperty(prop.toString());
		if (result == null) {
			return defaultValue;
		}
		return result;
	}

	/**
	 * Falls back to defaultValue both for a missing key and for text Double.parseDouble rejects,
	 * so "abc" gives the default.
	 */
	private double getOtherDoubleProp(AllOtherPropsEnum prop, double defaultValue) {
		String result = props.getProperty(prop.toString());
		if (result == null) {
			return defaultValue;
		}
		try {
			return Double.parseDouble(result);
		}
		catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Same fallback as the double variant: "12" gives 12, while "12.5" or a missing key gives
	 * defaultValue.
	 */
	private int getOtherIntProp(AllOtherPropsEnum prop, int defaultValue) {
		String result = props.getProperty(prop.toString());
		if (result == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(result);
		}
		catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Boolean.parseBoolean does not throw, so defaultValue applies only to a missing key; any
	 * stored text other than "true" in any letter case reads as false, even where the default is
	 * true.
	 */
	private boolean getOtherBooleanProp(AllOtherPropsEnum prop, boolean defaultValue) {
		String result = props.getProperty(prop.toString());
		if (result == null) {
			return defaultValue;
		}
		try {
			return Boolean.parseBoolean(result);
		}
		catch (Exception e) {
			return defaultValue;
		}
	}

	private void setOtherProp(AllOtherPropsEnum name, boolean value) {
		setOtherProp(name, Boolean.toString(value));
	}

	/**
	 * Null or empty removes the key, so later reads return their default instead of an empty
	 * string.
	 */
	private void setOtherProp(AllOtherPropsEnum name, String value) {
		if (value == null || value.length() == 0) {
			props.remove(name.toString());
		}
		else {
			props.setProperty(name.toString(), value);
		}
	}

	private void setOtherProp(AllOtherPropsEnum name, int value) {
		setOtherProp(name, Integer.toString(value));
	}

	public boolean downloadRecursive() {
		return getOtherBooleanProp(AllOtherPropsEnum.recursivedownload, false);
	}

	public String getDSName() {
		return getOtherProp(AllOtherPropsEnum.dsname, null);
	}

	public void setDSName(String value) {
		setOtherProp(AllOtherPropsEnum.dsname, value);
	}

	public String getService() {
		return getOtherProp(AllOtherPropsEnum.service, null);
	}

	public void setService(String value) {
		setOtherProp(AllOtherPropsEnum.service, value);
	}

	public String getSupplyChain() {
		return getOtherProp(AllOtherPropsEnum.supplychain, null);
	}

	public void setSupplyChain(String value) {
		setOtherProp(AllOtherPropsEnum.supplychain, value);
	}

	public String getRelayServer() {
		return getOtherProp(AllOtherPropsEnum.relayserver, null);
	}

	public void setRelayServer(String value) {
		setOtherProp(AllOtherPropsEnum.relayserver, value);
	}

	/**
	 * Returns null when no path is stored; otherwise it returns a File built from the path,
	 * without checking that the file exists.
	 */
	public File getPrivateKeyFile() {
		String keyFilePath = getOtherProp(AllOtherPropsEnum.privatekeyfile, null);
		return keyFilePath != null ? new File(keyFilePath) : null;
	}

	public void setPrivateKeyFile(String privateKeyFile) {
		setOtherProp(AllOtherPropsEnum.privatekeyfile, privateKeyFile);
	}

	public boolean shouldFlattenDirectories() {
		return getOtherBooleanProp(LoggerRec.AllOtherPropsEnum.flatten, false);
	}

	public void setFlattenDirectories(boolean value) {
		setOtherProp(LoggerRec.AllOtherPropsEnum.flatten, value);
	}

	public boolean isBinaryTransferMode() {
		return getOtherBooleanProp(LoggerRec.AllOtherPropsEnum.binarytransfer, false);
	}

	public void setBinaryTransferMode(boolean value) {
		setOtherProp(AllOtherPropsEnum.binarytransfer, value);
	}

	/**
	 * Defaults to the normal priority's ID; setPriority stores the enum's ID, so reading it back
	 * yields that int rather than the enum.
	 */
	public int getPriority() {
		return getOtherIntProp(AllOtherPropsEnum.priority, LoggerPriorityEnum.normal.ID);
	}

	public void setPriority(LoggerPriorityEnum priority) {
		setOtherProp(AllOtherPropsEnum.priority, priority.ID);
	}

	/**
	 * Defaults to true, so a record with no stored setting reports true until false is explicitly
	 * set.
	 */
	public boolean deleteAfterAutopollDownload() {
		return getOtherBooleanProp(AllOtherPropsEnum.delafterdl, true);
	}

	public void setDeleteAfterAutopollDownload(boolean val) {
		setOtherProp(AllOtherPropsEnum.delafterdl, val);
	}

	public String getSerialNumber() {
		return getOtherProp(AllOtherPropsEnum.serial_number, null);
	}

	public void setSerialNumber(String value) {
		setOtherProp(AllOtherPropsEnum.serial_number, value);
	}

	/**
	 * Builds a new DeviceComponentRec on each call, so later changes to this record don't reach
	 * it. The serial number is the logger_id, the attachment points back to this record's primary
	 * key, and the position is filled from this record's coordinate via setFrom.
	 */
	public DeviceComponentRec getCounterComponent() {
		DeviceComponentRec result = new DeviceComponentRec();

		result.setAssetClassID("counter");
		result.clientID = client_id;
		result.lastScan.attachmentType = "countstation";
		result.lastScan.attachmentID = Long.toString(getPrimaryKey());
		result.lastScan.getCoordinate().setFrom(getCoordinate());
		result.setSerialNumber(Long.toString(logger_id));
		result.ownerAssetID = device_id;
		result.operator = getOperator();
		result.lotNumber = site_ownerid;
		result.componentType = device_type;

		// Each FAIL or FAILED status gives faulty, each SUCCESS status gives working and NO_STATUS
		// gives unknown; any other status leaves the condition as the new record set it.
		switch (getStatus()) {
		case DOWNLOAD_FAIL: {
			result.condition = DeviceComponentCondition.faulty;
			break;
		}
		case DOWNLOAD_SUCCESS: {
			result.condition = DeviceComponentCondition.working;
			break;
		}
		case MODEM_RESET_FAILED: {
			result.condition = DeviceComponentCondition.faulty;
			break;
		}
		case MODEM_RESET_SUCCESS: {
			result.condition = DeviceComponentCondition.working;
			break;
		}
		case NO_STATUS: {
			result.condition = DeviceComponentCondition.unknown;
			break;
		}
		case PING_FAIL: {
			result.condition = DeviceComponentCondition.faulty;
			break;
		}
		case PING_SUCCESS: {
			result.condition = DeviceComponentCondition.working;
			break;
		}
		default:
			break;}

		// Checked after the switch so that inactivity wins: an inactive logger with PING_SUCCESS
		// still ends up retired.
		if (!active) {
			result.condition = DeviceComponentCondition.retired;
		}

		return result;
	}

	public String getAssetNumber() {
		return getOtherProp(AllOtherPropsEnum.asset_number, null);
	}

	public void setAssetNumber(String value) {
		setOtherProp(AllOtherPropsEnum.asset_number, value);
	}

	/**
	 * Stored as text under the dotted modem port key; getModemPort returns -1 when that key is
	 * absent or its value is not an integer.
	 */
	public void setModemPort(int port) {
		setOtherProp(AllOtherPropsEnum.modem_port, port);
	}

	public int getModemPort() {
		return getOtherIntProp(AllOtherPropsEnum.modem_port, -1);
	}

	public void setModemUsername(String username) {
		setOtherProp(AllOtherPropsEnum.modem_username, username);
	}

	public String getModemUsername() {
		return getOtherProp(AllOtherPropsEnum.modem_username, null);
	}

	public void setModemPassword(String value) {
		setOtherProp(AllOtherPropsEnum.modem_password, value);
	}

	public String getModemPassword() {
		return getOtherProp(AllOtherPropsEnum.modem_password, null);
	}

	public void setFirmwareVersion(String value) {
		setOtherProp(AllOtherPropsEnum.firmwarevn, value);
	}

	public String getFirmwareVersion() {
		return getOtherProp(AllOtherPropsEnum.firmwarevn, null);
	}

	public void setOperator(String value) {
		setOtherProp(AllOtherPropsEnum.operator, value);
	}

	public String getAltIPAddress() {
		return getOtherProp(AllOtherPropsEnum.alt_ip_address, null);
	}

	public void setAltIPAddress(String value) {
		setOtherProp(AllOtherPropsEnum.alt_ip_address, value);
	}

	/**
	 * Defaults to 0 when absent or unparseable, unlike the modem port's -1.
	 */
	public int getAltIPPort() {
		return getOtherIntProp(AllOtherPropsEnum.alt_ip_port, 0);
	}

	public void setAltIPPort(int value) {
		setOtherProp(AllOtherPropsEnum.alt_ip_port, value);
	}

	public String getOperator() {
		return getOtherProp(AllOtherPropsEnum.operator, null);
	}

	//the station layout is stored as a serialized header in the properties
	public RawTrafficDataStation getStationLayout() throws Exception {
		// A value shorter than three characters, or no value at all, counts as no layout and gives
		// an empty station. Otherwise the stored header text is decoded and only its station part
		// is returned, and decoding exceptions pass to the caller.
		String gcstationData = getOtherProp(AllOtherPropsEnum.gcstation, null);
		if (gcstationData != null && gcstationData.length() >= 3) {
			return RawTrafficDataFileTXTDecoder.loadFromString(
					gcstationData, false, false).header.S;
		}
		return new RawTrafficDataStation();
	}

	/**
	 * Decodes the text as a full header and keeps only its station, so any other header content is
	 * dropped and the re-encoded form is what gets stored.
	 */
	public void setStationLayout(String gcstationData) throws Exception {
		RawTrafficDataStation S = RawTrafficDataFileTXTDecoder.loadFromString(
				gcstationData, false, false).header.S;
		setStationLayout(S);
	}

	/**
	 * Copies the station into a fresh header so the stored text holds only station data. The
	 * property is set only after writeHeader succeeds, and the writer is closed in finally even
	 * when encoding throws.
	 */
	public void setStationLayout(RawTrafficDataStation S) throws Exception {
		RawTrafficDataHeader header = new RawTrafficDataHeader();
		header.S.copyFrom(S);			
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		try {
			RawTrafficDataFileTXTEncoder.writeHeader(writer, null, header);
			setOtherProp(AllOtherPropsEnum.gcstation, out.toString());			
		} finally {
			writer.close();
		}
	}

	public void clearStationLayout() {
		// Uses name(), which for gcstation equals its toString() key because that constant has no
		// override.
		props.remove(AllOtherPropsEnum.gcstation.name());
	}

	/**
	 * Kept in memory only, not in props; being a set, adding the same type twice counts once in
	 * numberOfAlarms.
	 */
	private final HashSet<AlarmTypeEnum> alarms = new HashSet<>();

	//convenience for accessing common alarms
	public boolean hasAlarm(AlarmTypeEnum type) {
		return alarms.contains(type);
	}

	//convenience for accessing common alarms
	public void addAlarm(AlarmTypeEnum type) {
		alarms.add(type);
	}

	//convenience for accessing common alarms
	public int numberOfAlarms() {
		return alarms.size();
	}

	public long pg_id;
	public String site_ownerid;

	public String connection_type;
	
	public String device_type;
	public String download_folder;
	public String device_id;
	public String phone_number;
	public String ip_address;
	public int ip_port_number;
	public int number_of_retries = 1;
	public String userName;

	public boolean active;
	public String password;
	public String serverpath;
	public String namingconvention;
	public String comPort;
	public int baudRate;
	public int resource_lock_id;

	//geolocation
	public final LatLongCoordinate coordinate = new LatLongCoordinate();

	public void setLatLng(double lat, double lng) {
		coordinate.setLatLng(lat, lng);
	}

	/**
	 * Swaps the argument order before delegating, so setLngLat(174.7, -36.8) stores latitude -36.8
	 * and longitude 174.7.
	 */
	public void setLngLat(double lng, double lat) {
		coordinate.setLatLng(lat, lng);
	}

	/**
	 * Returns the field itself, so callers can change the record's position through it.
	 */
	public LatLongCoordinate getCoordinate() {
		return coordinate;
	}

	/**
	 * Never null: it starts as download, and setPollAction turns null into download.
	 */
	private EnumAutoPollAction pollAction = EnumAutoPollAction.download;

	public EnumAutoPollAction getPollAction() {
		return pollAction;
	}

	public void setPollAction(EnumAutoPollAction value) {
		if (value == null) {
			value = EnumAutoPollAction.download;
		}
		this.pollAction = value;		
	}

	/**
	 * Defaults to 0 when absent or unparseable; the setter stores Double.toString text such as
	 * "2.5".
	 */
	public double getEstimatedFillRate() {
		return getOtherDoubleProp(AllOtherPropsEnum.estfillrate, 0);
	}

	public void setEstimatedFillRate(double value) {
		setOtherProp(AllOtherPropsEnum.estfillrate, Double.toString(value));
	}

	public enum PostDestination {
		trafficserver,
		geocounts_relay,
		ts_and_relay
	}

	/**
	 * Defaults to trafficserver when unset; a stored string that matches no constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	public PostDestination getPostDestination() {
		return PostDestination.valueOf(getOtherProp(
				AllOtherPropsEnum.postdestination,
				PostDestination.trafficserver.name()));
	}

	/**
	 * Stores name() so that getPostDestination can read it back with valueOf; a null argument
	 * throws NullPointerException here.
	 */
	public void setPostDestination(PostDestination postdestination) {
		setOtherProp(AllOtherPropsEnum.postdestination, postdestination.name());
	}

	/**
	 * Never null: setStatus maps null to NO_STATUS, which getCounterComponent reports as unknown.
	 */
	private EnumLoggerStatus status = EnumLoggerStatus.NO_STATUS;

	public EnumLoggerStatus getStatus() {
		return status;
	}

	public void setStatus(EnumLoggerStatus value) {
		if (value == null) {
			value = EnumLoggerStatus.NO_STATUS;
		}
		this.status = value;
	}

	/**
	 * Sets all three status parts together. A null value and a null date are replaced as in the
	 * single setters, but msg is stored as given, null included.
	 */
	public void setStatus(EnumLoggerStatus value, String msg, Date lastCheck) {
		setStatus(value);
		status_message = msg;
		setLastStatusCheck(lastCheck);
	}

	/**
	 * Set to construction time and never null afterwards, since setLastStatusCheck replaces null
	 * with the current time.
	 */
	private Date last_status_check = new Date();
	public String status_message;

	public Date getLastStatusCheck() {
		return last_status_check;
	}

	public void setLastStatusCheck(Date value) {
		this.last_status_check = value != null ? value : new Date();		
	}

	/**
	 * Read by LoggerRecFieldEnum, whose statusvol and statusclass take the first and second
	 * characters of this value.
	 */
	public String getDataQCRating() {
		return getOtherProp(AllOtherPropsEnum.dataqcrating, null);
	}

	public void setDataQCRating(String value) {
		setOtherProp(AllOtherPropsEnum.dataqcrating, value);
	}

	/**
	 * Constants name the property keys, and toString() is the key actually used; renaming a
	 * constant therefore changes its stored key, unless it overrides toString() as the three modem
	 * constants do.
	 */
	public enum AllOtherPropsEnum {
		dsname,
		service,
		supplychain,
		relayserver,
		flatten,
		privatekeyfile,
		daystodownload,
		binarytransfer,
		priority,
		delafterdl,
		serial_number,
		asset_number,		
		operator,		
		firmwarevn,
		recursivedownload,
		estfillrate, //estimated fill rate

		gcstation,
		alt_ip_address,
		alt_ip_port,
		postdestination,
		dataqcrating,
		modem_port {
			@Override
			public String toString() {
				return "modem.port";
			}
		},
		modem_username{
			@Override
			public String toString() {
				return "modem.username";
			}
		},
		modem_password {
			@Override
			public String toString() {
				return "modem.password";
			}
		},
		device_specific;// Place for device specific attributes		
	}

	/**
	 * toString returns the constant name, except for unknown, which overrides it.
	 */
	public enum ConnectionTypeEnum {
		unknown {
			@Override
			public String toString() {
				return "";
			}
		},
		modem;

		@Override
		public String toString() {
			return this.name();
		}
	}

	/**
	 * Download ranges identified by short codes. numDays computes a day count at call time; WEEK
	 * and DAY return the fixed values -7 and -1.
	 */
	public enum DaysToGet implements IdDesc {
		CURRENT_YEAR("YTD", "Year to Date") {
			/**
			 * YTD (from first of January to today)
			 */
			@Override
			public int numDays() {
				return RawFmtUtils.daysDifference(RawFmtUtils.newGregorianCalendar()
						.getTimeInMillis(), RawFmtUtils.resetYear(RawFmtUtils.newGregorianCalendar()));
			}
		},
		THREE_MONTHS("M3", "Last three months") {
			/**
			 * From the first of the month three months back until now
			 */
			@Override
			public int numDays() {
				// Starts from the first of the current month and steps back three months, so on 15
				// May the range begins on 1 February.
				long fristOfThisMonth = RawFmtUtils.resetMonth(RawFmtUtils
						.newGregorianCalendar());
				GregorianCalendar gc = RawFmtUtils
						.newGregorianCalendar(fristOfThisMonth);
				gc.add(Calendar.MONTH, -3);
				return RawFmtUtils.daysDifference(RawFmtUtils
						.newGregorianCalendar().getTimeInMillis(), gc
								.getTimeInMillis());
			}
		},
		WEEK("W1", "One Week") {
			@Override
			public int numDays() {
				return -7;
			}
		},
		DAY("D1", "One Day") {
			@Override
			public int numDays() {
				return -1;
			}
		};
		private final String id;
		private final String desc;

		DaysToGet(String id, String desc) {
			this.id = id;
			this.desc = desc;
		}

		public abstract int numDays();

		public String getDescription() {
			return desc;
		}

		public String getId() {
			return id;
		}

		/**
		 * Matches the short code against each constant in turn; an unknown code, or null, falls
		 * back to CURRENT_YEAR instead of failing.
		 */
		public static DaysToGet fromId(String id) {
			for (DaysToGet wtg : values()) {
				if (wtg.getId().equals(id)) {
					return wtg;
				}
			}
			return CURRENT_YEAR;
		}
	}
}
