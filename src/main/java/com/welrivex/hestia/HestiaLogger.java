package com.welrivex.hestia;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleTextGraphics;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.wimshot.ConnectionDetails;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * Reads vehicle records from a TCP socket on its own thread, prints each one and passes it to the
 * filter.
 */
public class HestiaLogger implements Runnable, IHestiaLogger {
	
	private boolean running;
	private Socket s;
	
	private BufferedReader br;
	private PrintWriter pw;

	private VehicleFilter observer;
	
	private boolean useMetric = true;
	
	/**
	 * running is cleared first, so the read loop stops at its next check once the closed socket
	 * ends or fails the pending read.
	 */
	public void close() throws Exception {
		running = false;
		
		if (s != null) s.close();
		if (br != null) br.close();
		if (pw != null) pw.close();
	}

	public boolean connected() {
		if(s != null) return s.isConnected() && !s.isClosed();
		else return false;
	}
		
	/**
	 * Drops startFrom characters at the front and three at the end, then expects 38
	 * comma-separated integers. In order they are lane, one ignored field, month, day, year, hour,
	 * minute, second, hundredths, vehicle number, axle count, class, total weight, length, speed,
	 * 11 spacings and 12 axle weights. Too few tokens throws NoSuchElementException; a non-integer
	 * throws NumberFormatException.
	 */
	protected static HestiaRecord decode(String line, int startFrom) {
		line = line.substring(startFrom, line.length()-3); //3 from end for ">\r\n"
		StringTokenizer st = new StringTokenizer(line, ",");
		
		HestiaRecord result = new HestiaRecord();
		result.lane = Integer.parseInt(st.nextToken());
		st.nextToken(); //this field is skipped
		result.month = Integer.parseInt(st.nextToken());
		result.day = Integer.parseInt(st.nextToken());
		result.year = Integer.parseInt(st.nextToken());
		result.hour = Integer.parseInt(st.nextToken());
		result.minute = Integer.parseInt(st.nextToken());
		result.second = Integer.parseInt(st.nextToken());
		result.hundreds = Integer.parseInt(st.nextToken());
		result.vehNum = Integer.parseInt(st.nextToken());
		result.numAxles = Integer.parseInt(st.nextToken());
		result.vehClass = Integer.parseInt(st.nextToken());
		result.totalWeight = Integer.parseInt(st.nextToken());
		result.length = Integer.parseInt(st.nextToken());
		result.speed = Integer.parseInt(st.nextToken());
	
		for (int i=0;i<11;i++) {
			result.axleSpacing[i] = Integer.parseInt(st.nextToken());
		}
	
		for (int i=0;i<12;i++) {
			result.axleWeight[i] = Integer.parseInt(st.nextToken());
		}
		
		return result;
	}	
	
	@Override
	public void run() {
		VehicleTextGraphics vtg = new VehicleTextGraphics();
		vtg.options.setShowOptions(true, false, true, true);
		vtg.options.showVehDate = true;
		vtg.options.showVehTime = true;
		vtg.options.showWeight = true;
		vtg.options.showLength = true;
		
		running = true;
		while (running) {
			try {
				StringBuilder sb = new StringBuilder();
				char c;
				// Of the first four characters, only the second and fourth are kept. If the fourth
				// is not '<', input is skipped to the next '<' and "<2" is appended, so decode(sb,
				// 3) starts at that '2'. Otherwise it starts after the character following '<'.
				c = read();
				c = read();
				sb.append(c);
				c = read();
				c = read();
				sb.append(c);
				boolean startedMidVehicle = false;
				while(c != '<') {
					c = read();
					startedMidVehicle = true;
				}
				if (startedMidVehicle) {
					sb.append(c);
					sb.append('2');
				}
				while(c != '>') {
					c = read();
					sb.append(c);
				}
				// The two characters after '>' are kept because decode strips the last three.
				c = read();
				sb.append(c);
				c = read();
				sb.append(c);
				HestiaRecord h = decode(sb.toString(), 3);
				Vehicle v = h.toVehicle(useMetric);
				vtg.setVehicle(v);
				System.out.println(vtg.toString());
				observer.consume(v);
			} catch(Exception ex){
				// a stop closes the socket, which is no error; a closed or failed line ends the loop
				if (running) handleError(ex);
				if (ex instanceof IOException) running = false;
			}
		}
	}

	private char read() throws IOException {
		int c = br.read();
		if (c < 0) throw new EOFException("Connection closed by the station");
		return (char)c;
	}

	@Override
	public void connect(ConnectionDetails conn, VehicleFilter filter, boolean useMetricOrUSCustomary)
			throws Exception {
		this.useMetric = useMetricOrUSCustomary; 
		this.observer = filter;
		openSocket(conn.IPAddress, conn.port);
		runThreaded();
	}

	private void openSocket(String inputIPAddress, int inputPort) throws Exception{
		s = new Socket(inputIPAddress, inputPort);
		InputStream is = s.getInputStream();
		OutputStream os = s.getOutputStream();
		pw = new PrintWriter(os);	
		br = new BufferedReader(new InputStreamReader(is));
	}
	
	public void runThreaded(){
		new Thread(this, "ECM Hestia Logger").start();
	}
	
	private void handleError(Exception ex) {
		try {
			observer.consume(ex);
		}
		catch(Exception e) { //nothing we can do, we already know there was a problem that we are trying to report via the observer, unfortunately we are now in the situation where that's throwing exceptions instead of executing normally
		}
		
	}
	
	public static class HestiaRecord {
		public int year;		/* 	year of vehicle record */
		public int month;		/*	month of vehicle record	*/ 
		public int day;			/*	day of vehicle record */ 
		public int hour;		/*	hour of vehicle record */ 
		public int minute; 		/*	minute of vehicle record */ 
		public int second; 		/* 	second of vehicle record */ 
		public int hundreds;
		public int lane;
		public int dir;			/* 	direction of vehicle */ 
		public int vehNum;		/*	vehicle number */ 
		public int numAxles;	/*	number of axles of vehicle */ 
		public int vehClass;	/*	vehicle type */
		public int totalWeight;	/*	total weight of vehicle (GVW) */ 
		public int length;		/*	length of vehicle */ 
		public int speed;		/* 	speed of vehicle */ 
		public int violation;	/* 	vendor status */ 
		public int[] axleSpacing = new int[100];
		public int[] axleWeight = new int[100]; 
		
		/**
		 * Converts this record into a vehicle object, of the appropriate units
		 * 
		 * 
		 * @param useMetric if true, creates a vehicle record in metric units, else converts to US customary units
		 * @return this record but in Vehicle form
		 */
		public Vehicle toVehicle(boolean useMetric) {
			Vehicle result = new Vehicle(this.numAxles);
			result.setId(this.vehNum);
			result.setLane(this.lane);
			result.setTime(this.getTime());
			result.setVehicleClass(this.vehClass);
			result.setVendorstatus(this.violation);
			result.setSpeed(convertSpeed(useMetric, this.speed));
			// Metric example: a length of 1234 gives 1234 / 10 / 10 = 12.34.
			result.setLength(convertLength(useMetric, this.length) / 10.0d);
			
			if(this.numAxles > 0) result.getAxle(0).setMass(convertWeight(useMetric, axleWeight[0] / 10.0d));
			for(int i=1; i<this.numAxles; i++) {
				// Axle i takes its spacing from entry i-1, and axle 0 gets none.
				result.getAxle(i).setSpacing(convertLength(useMetric, axleSpacing[i - 1] / 10.0d));
				result.getAxle(i).setMass(convertWeight(useMetric, axleWeight[i] / 10.0d));
			}
			return result;
		}
		
		private double convertSpeed(boolean useMetric, double kphOrMph) {
			return useMetric ? kphOrMph : kphOrMph * 1.609344;
		}
		
		private double convertLength(boolean useMetric, double decimetersOrFeet) {
			return useMetric ? decimetersOrFeet / 10 : decimetersOrFeet * 0.0254 * 12;			
		}
		
		private double convertWeight(boolean useMetric, double kipsOrTonnes) {
			return useMetric ? kipsOrTonnes : kipsOrTonnes / 2.205;
		}
		
		private long getTime() {
			// Month is stored 1-based and hundredths become milliseconds, e.g. 47 gives 470 ms.
			GregorianCalendar gc = TimeUtils.newCalendar(TimeUtils.fixY2K(year), month - 1, day, 
					hour, minute, second, hundreds * 10);
			return gc.getTimeInMillis();
		}
	}
}
