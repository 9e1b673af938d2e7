/*
 * Stand-in for a Hitrac 100 roadside unit as WIMShot's hitrac100 device (com.bravetro.hitrac)
 * reads it: two serial lines, each one end of a socat pty pair whose other end WIMShot opens.
 * For each vehicle it is given (a vehicle XML file) it sends, on the camera-trigger line, one byte
 * with bit lane-1 set, and then, on the ANPR line, the vehicle's 87-byte record: byte 0 = 0x02,
 * byte 2 = axle count, bytes 4-10 = day, month, year-2000, hour, minute, second, tenths (UTC),
 * bytes 18-21 = serial (high byte first), byte 30 = lane, bytes 32-33 = speed in km/h, bytes
 * 34+2n = mass of axle n in kg, bytes 54-55 = length in cm (two-byte fields low byte first).
 *   socat pty,raw,echo=0,link=/tmp/ttyI17a pty,raw,echo=0,link=/tmp/ttyI17b &   (ANPR)
 *   socat pty,raw,echo=0,link=/tmp/ttyI17c pty,raw,echo=0,link=/tmp/ttyI17d &   (camera trigger)
 *   java -cp ... standins.Hitrac100Unit /tmp/ttyI17d /tmp/ttyI17b vehicle.xml...
 * It prints each vehicle it sends, a second apart, and ends. In tests:
 * Hitrac100Unit.send(cameraLine, anprLine, gapMillis, vehicles).
 */
package standins;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleXMLParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class Hitrac100Unit {

    /** Sends each vehicle's trigger byte, then after gapMillis its record, then waits gapMillis. */
    public static void send(File cameraLine, File anprLine, long gapMillis, List<Vehicle> vehicles) throws IOException, InterruptedException {
        try (OutputStream camera = new FileOutputStream(cameraLine); OutputStream anpr = new FileOutputStream(anprLine)) {
            for (Vehicle veh : vehicles) {
                camera.write(1 << (veh.getLane() - 1));
                camera.flush();
                Thread.sleep(gapMillis);
                anpr.write(record(veh));
                anpr.flush();
                Thread.sleep(gapMillis);
            }
        }
    }

    /** The vehicle's 87-byte ANPR record. */
    public static byte[] record(Vehicle veh) {
        byte[] result = new byte[87];
        GregorianCalendar time = TimeUtils.newCalendar(veh.getTime());
        result[0] = 0x02;
        result[2] = (byte) veh.numberOfAxles();
        result[4] = (byte) time.get(Calendar.DAY_OF_MONTH);
        result[5] = (byte) (time.get(Calendar.MONTH) + 1);
        result[6] = (byte) (time.get(Calendar.YEAR) - 2000);
        result[7] = (byte) time.get(Calendar.HOUR_OF_DAY);
        result[8] = (byte) time.get(Calendar.MINUTE);
        result[9] = (byte) time.get(Calendar.SECOND);
        result[10] = (byte) (time.get(Calendar.MILLISECOND) / 100);
        for (int i = 0; i < 4; i++)
            result[18 + i] = (byte) (veh.getId() >> (24 - 8 * i));
        result[30] = (byte) veh.getLane();
        lowFirst(result, 32, (int) Math.round(veh.getSpeed()));
        for (int n = 0; n < veh.numberOfAxles(); n++)
            lowFirst(result, 34 + 2 * n, (int) Math.round(veh.getAxle(n).getMass() * 1000));
        lowFirst(result, 54, (int) Math.round(veh.getLength() * 100));
        return result;
    }

    private static void lowFirst(byte[] record, int at, int value) {
        record[at] = (byte) value;
        record[at + 1] = (byte) (value >> 8);
    }

    public static void main(String[] args) throws Exception {
        VehicleXMLParser parser = new VehicleXMLParser();
        List<Vehicle> vehicles = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            Vehicle veh = parser.parseVehicle(new File(args[i]));
            System.out.println("Hitrac 100: lane " + veh.getLane() + " vehicle " + veh.getId() + ", " + veh.numberOfAxles() + " axles");
            vehicles.add(veh);
        }
        send(new File(args[0]), new File(args[1]), 1000, vehicles);
    }
}
