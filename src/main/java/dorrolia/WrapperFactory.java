/*
 * Static entry point over the RXTX library. It reports the library version and the data, stop and
 * parity presets, and lists port identifiers, either all of them or only the serial ones. It also
 * opens ports through SerialPortWrapper with a fixed open timeout. Each listing call makes new
 * wrapper objects, so ownership listeners attached to one wrapper are not tracked by wrappers from
 * another call.
 */
package dorrolia;

import gnu.io.CommPortIdentifier;
import gnu.io.RXTXVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;

/** Factory wrapping the rxtx serial port logic. */
public class WrapperFactory
{
    public static String getVersion()
    {
        return RXTXVersion.getVersion();
    }

    /**
     * Returns a new empty array on each call.
     */
    public static File[] getEssentialFiles()
    {
        return new File[]{};
    }

    public static int[] getDataStopParityBit_7_1_EVEN()
    {
        return SerialPortWrapper.getDataStopParityBit_7_1_EVEN();
    }

    public static int[] getDataStopParityBit_8_1_NONE()
    {
        return SerialPortWrapper.getDataStopParityBit_8_1_NONE();
    }

    public static SerialPortWrapper newCommSerialPort( String commPortName,
                                                       String ID,
                                                       SerialPortEventDataAvailableListener eventListener,
                                                       CommPortOwnershipListenerImpl ownerListener ) throws Exception
    {

        // Passed to CommPortIdentifier.open as milliseconds, so opening waits up to one second for
        // the port to become free.
        final int TIMEOUT_OPEN = 1000;
        return SerialPortWrapper.createSerialPort(commPortName, ID, TIMEOUT_OPEN, eventListener, ownerListener );
    }

    public static CommPortIdentifierWrapper getPortIdentifier(String commPortName) throws Exception
    {
        final CommPortIdentifier result = CommPortIdentifier.getPortIdentifier(commPortName);
        // A null result from the library is passed back as null instead of an empty wrapper.
        return result != null ? new CommPortIdentifierWrapper(result) : null;
    }

    /**
     * Builds on getAllPortIdentifiers and keeps only entries whose isCommPort is true; with no
     * serial ports the result is an empty list.
     */
    public static Iterable<CommPortIdentifierWrapper> getCommPortIdentifiers()
    {
        final ArrayList<CommPortIdentifierWrapper> result = new ArrayList<>();
        for(CommPortIdentifierWrapper c : getAllPortIdentifiers())
        {
            if(c.isCommPort())
            {
                result.add(c);
            }
        }
        return result;
    }

    public static Iterable<CommPortIdentifierWrapper> getAllPortIdentifiers()
    {
        final ArrayList<CommPortIdentifierWrapper> result = new ArrayList<>();
        // The library returns a raw Enumeration, so the cast to a typed one is unchecked.
        @SuppressWarnings("unchecked")
        Enumeration<CommPortIdentifier> pList = CommPortIdentifier.getPortIdentifiers();
        while(pList.hasMoreElements())
        {
            result.add(new CommPortIdentifierWrapper(pList.nextElement()));
        }
        return result;
    }
}
